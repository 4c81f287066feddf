package android.support.v4.media;

public abstract class a_2 {
    /** Rejects the PDF417 dimensions hint, which the writer does not support. */
    public static void a(Object dimensions) {
        throw new IllegalArgumentException("PDF417 dimensions hint is not supported: " + dimensions);
    }
}
