/*
 * Interface of twenty-nine methods, most taking a String argument. Results are raw Lists with
 * unspecified element type, ints, a WorkInfo.State, a WorkSpec or a kotlinx.coroutines Flow; the
 * remaining methods return void and take a WorkSpec, a Data with a String, or a String with an int
 * or long.
 */
package d2;

import androidx.work.WorkInfo;
import androidx.work.Data;
import androidx.work.impl.model.WorkSpec;

import java.util.List;

public interface WorkSpecDao {
    void A(String p0, int p1);

    List B(int p0);

    int C();

    void a(String p0);

    void b(String p0);

    int c(String p0, long p1);

    List d(String p0);

    kotlinx.coroutines.flow.Flow e();

    List f(long p0);

    void g(WorkSpec p0);

    List h(int p0);

    void i(String p0, int p1);

    int j(WorkInfo.State p0, String p1);

    List k();

    void l(String p0, Data p1);

    void m(WorkSpec p0);

    void n(String p0, long p1);

    List o();

    List p();

    List q(String p0);

    List r();

    WorkInfo.State s(String p0);

    WorkSpec t(String p0);

    int u(String p0);

    int v(String p0);

    List w(String p0);

    List x(String p0);

    int y(String p0);

    int z();
}
