// Stand-in for the device's "AndroidKeyStore" JCA provider (absent under Robolectric): in-memory AES keys.
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Offers only KeyStore "AndroidKeyStore" and KeyGenerator "AES" (init with a KeyGenParameterSpec),
 * as androidx.security.crypto's MasterKey and Tink's AndroidKeystoreKmsClient use them. Keys are
 * plain SecretKeySpec("AES"), so the ordinary Cipher "AES/GCM/NoPadding" (JDK or Conscrypt) works
 * with them, and live for the JVM. The provider is appended after the others, so a call without a
 * provider name (KeyGenerator.getInstance("AES")) still gets the ordinary one, as on a device.
 */
public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** alias -> key, and its creation date: static in the installed provider's class. */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    static final Map<String, Date> CREATED = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Host stand-in for the Android keystore (in-memory AES keys)");
        putService(new Service(this, "KeyStore", NAME, KeyStoreImpl.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new KeyStoreImpl(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeyGenerator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new AesKeyGenerator(); }
        });
    }

    /**
     * Registers the provider once per JVM. Security's provider list is JVM-wide while Robolectric
     * loads this class anew in each sandbox class loader, so the check is by name, not by a static
     * flag: the first instance stays, and it reads KeyGenParameterSpec by reflection so that a
     * spec from any sandbox works. Safe to call from every @Before.
     */
    public static void install() {
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(new AndroidKeyStoreStandIn()); // returns -1 if a racer won: fine
        }
    }

    /** KeyGenerator.getInstance("AES", "AndroidKeyStore"): init(KeyGenParameterSpec), then generateKey(). */
    public static final class AesKeyGenerator extends KeyGeneratorSpi {
        private static final String NEEDS_SPEC = "Cannot initialize without a KeyGenParameterSpec parameter";
        private String alias;
        private int bits;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (spec == null) throw new InvalidAlgorithmParameterException(NEEDS_SPEC);
            String a = (String) call(spec, "getKeystoreAlias");
            int size = (Integer) call(spec, "getKeySize");
            if (size == -1) size = 128; // the device's default for AES
            if (size != 128 && size != 192 && size != 256) throw new InvalidAlgorithmParameterException("AES key size " + size);
            if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("empty keystore alias");
            this.alias = a;
            this.bits = size;
            this.random = random != null ? random : new SecureRandom();
        }

        // As on a device: the keystore's generator needs a KeyGenParameterSpec.
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(NEEDS_SPEC); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(NEEDS_SPEC); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialized");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key); // like the device: a new key under an existing alias replaces it
            CREATED.put(alias, new Date());
            return key;
        }

        private static Object call(Object target, String method) throws InvalidAlgorithmParameterException {
            try {
                return target.getClass().getMethod(method).invoke(target);
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException("cannot read " + method + " of " + target, e);
            }
        }
    }

    /** KeyStore.getInstance("AndroidKeyStore"): load(null) and a view of the static key map. */
    public static final class KeyStoreImpl extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey) || key.getEncoded() == null) {
                throw new KeyStoreException("only secret keys with key material are kept");
            }
            KEYS.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
            CREATED.put(alias, new Date());
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("importing encoded keys is not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); CREATED.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }
        @Override public void engineLoad(InputStream stream, char[] password) { } // nothing to read: keys are in memory
        @Override public void engineLoad(KeyStore.LoadStoreParameter param) { }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key); // the device needs no password either
        }
        @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
                throws KeyStoreException {
            if (!(entry instanceof KeyStore.SecretKeyEntry)) throw new KeyStoreException("only SecretKeyEntry");
            engineSetKeyEntry(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey(), null, null);
        }
        @Override public boolean engineEntryInstanceOf(String alias, Class<? extends KeyStore.Entry> type) {
            return KEYS.containsKey(alias) && type == KeyStore.SecretKeyEntry.class;
        }
    }
}
