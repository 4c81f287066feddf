/*
 * Holds one layout resource identifier as a constant set in a static initializer.
 */
package resources.ids;

public abstract class LayoutIds {
    public static final int layoutId;

    static {
        layoutId = 2130968749;
    }
}
