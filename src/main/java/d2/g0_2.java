package d2;

import androidx.work.impl.model.WorkProgress;

/**
 * Declares three void operations: one takes a String, one takes an f0_2, and one takes nothing.
 */
public interface g0_2 {
    void a(String p0);

    void b();

    void c(WorkProgress p0);
}
