/*
 * Holds one style resource identifier as a constant set in a static initializer.
 */
package resources.ids;

public abstract class StyleIds {
    public static final int styleId;

    static {
        styleId = 2132017454;
    }
}
