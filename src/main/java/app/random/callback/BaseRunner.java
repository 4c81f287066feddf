package app.random.callback;

import app.random.RandomAdapter;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/** Draws from a SecureRandom of the given algorithm when secure, else from a plain Random. */
public abstract class BaseRunner extends RandomAdapter {
    private final java.util.Random random;

    protected BaseRunner(final String randomType, final boolean secure) {
        try {
            this.random = secure ? SecureRandom.getInstance(randomType) : new java.util.Random();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public java.util.Random javaRandom() {
        return this.random;
    }
}
