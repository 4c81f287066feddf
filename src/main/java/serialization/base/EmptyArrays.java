/*
 * Provides one shared zero-length KSerializer array for callers to reuse.
 */
package serialization.base;

import kotlinx.serialization.KSerializer;

/**
 * Empty arrays Definition
 */
public abstract class EmptyArrays {
    public static final KSerializer[] EMPTY = new KSerializer[0];
}
