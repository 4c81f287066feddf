package d2;

import java.util.List;

import s1.f_2;

/**
 * Maps an f_2 argument to a raw List whose element type is unspecified.
 */
public interface m_2 {
    List a(f_2 p0);
}
