/*
 * Declares two members: one takes a WorkTag, and one maps a String to a raw List.
 */
package d2;

import androidx.work.impl.model.WorkTag;

import java.util.List;

public interface WorkTagDao {
    void a(WorkTag p0);

    List b(String p0);
}
