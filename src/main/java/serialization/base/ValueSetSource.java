package serialization.base;

import java.util.Set;

/**
 * Interface that has a set of values.
 */
public interface ValueSetSource {
    /**
     * Raw Set; element type is left to each implementer.
     */
    Set getValues();
}
