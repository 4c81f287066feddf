/*
 * Backs RandomAdapter with one SecureRandom, made per instance, which javaRandom returns on every
 * call.
 */
package randomsource;

import app.random.RandomAdapter;

import java.security.SecureRandom;

public final class SecureRandomSource extends RandomAdapter {
    private final SecureRandom random = new SecureRandom();

    @Override
    public java.util.Random javaRandom() {
        return this.random;
    }
}
