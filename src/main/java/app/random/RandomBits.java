package app.random;

public abstract class RandomBits {
    /** Keeps the low bitCount bits of value (0 to 32) and clears the rest. */
    public static int boundedBits(int value, int bitCount) {
        return bitCount == 0 ? 0 : value & (-1 >>> (32 - bitCount));
    }
}
