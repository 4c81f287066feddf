package d2;

import java.util.List;

/**
 * The raw List return leaves its element type to implementations.
 */
public interface b0_2 {
    void a(a0_2 p0);

    List b(String p0);
}
