package d2;

/**
 * Declares three void operations: one takes a String, one takes an f0_2, and one takes nothing.
 */
public interface g0_2 {
    void a(String p0);

    void b();

    void c(f0_2 p0);
}
