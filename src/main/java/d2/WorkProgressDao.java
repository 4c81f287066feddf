package d2;

import androidx.work.impl.model.WorkProgress;

/**
 * Declares three void operations: one takes a String, one takes a WorkProgress, and one takes nothing.
 */
public interface WorkProgressDao {
    void a(String p0);

    void b();

    void c(WorkProgress p0);
}
