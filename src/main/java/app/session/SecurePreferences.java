/*
 * Keeps key-value settings in the encrypted file IG-PREFS-SECURE, opened with an AES256-GCM master
 * key, or in the plain file IG-PREFS when the key or the encrypted file can't be made. getPrefs
 * makes that choice again on every call, and every getter and setter goes through it.
 * migrateLegacyPrefs moves entries from the plain file into the encrypted one and then writes a
 * marker.
 */
package app.session;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

public class SecurePreferences {
    private final Context context;

    public SecurePreferences(Context context) {
        this.context = context;
    }

    private void copyLegacyPrefs(SharedPreferences oldPrefs) {
        Map<String, ?> all = oldPrefs.getAll();
        SharedPreferences.Editor editor = getPrefs().edit();

        // Each entry is committed to the store first and only then removed from the plain file.
        // Types other than Integer, Boolean, Long and Float are written as String.
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Integer) {
                editor.putInt(key, (Integer) value).commit();
                oldPrefs.edit().remove(key).apply();
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value).commit();
                oldPrefs.edit().remove(key).apply();
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value).commit();
                oldPrefs.edit().remove(key).apply();
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value).commit();
                oldPrefs.edit().remove(key).apply();
            } else {
                editor.putString(key, (String) value).commit();
                oldPrefs.edit().remove(key).apply();
            }
        }

        // Writes the value true under the key PREF_MIGRATION_KEY; putString takes the value before
        // the key.
        putString("true", "PREF_MIGRATION_KEY");
    }

    public void clearAll() {
        // Clears every key in the store at once, not only keys written by one caller.
        getPrefs().edit().clear().commit();
    }

    public boolean getBoolean(String key) {
        // A missing key reads as false, while getString gives null instead.
        return getPrefs().getBoolean(key, false);
    }

    MasterKey createMasterKey(Context context) {
        MasterKey masterKey;
        try {
            masterKey = new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        } catch (GeneralSecurityException | IOException e) {
            // null here makes getPrefs keep the plain file.
            masterKey = null;
        }

        return masterKey;
    }

    public String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public void migrateLegacyPrefs() {
        SharedPreferences oldPrefs = context.getSharedPreferences("IG-PREFS", Context.MODE_PRIVATE);
        // Runs only while the legacy file still holds entries, so it does nothing once migration
        // has emptied it, nor while getPrefs falls back to that same file.
        if (oldPrefs != null && !oldPrefs.getAll().isEmpty() && getPrefs() != oldPrefs) {
            copyLegacyPrefs(oldPrefs);
        }
    }

    public SharedPreferences getPrefs() {
        SharedPreferences prefs;

        final String sharedPrefsFile = "IG-PREFS";
        // Opened first so it is what remains when the key or the encrypted file fails.
        prefs = context.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);

        MasterKey masterKey = createMasterKey(context);
        if (masterKey != null) {
            try {
                prefs = EncryptedSharedPreferences.create(context, "IG-PREFS-SECURE", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            } catch (GeneralSecurityException | IOException e) {
                // prefs stays the plain legacy file.
            }
        }

        return prefs;
    }

    public void putBoolean(boolean value, String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        // apply saves in the background, while clearAll commits at once.
        editor.apply();
    }

    public void putString(String value, String key) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }
}
