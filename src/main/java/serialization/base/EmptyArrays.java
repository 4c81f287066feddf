package serialization.base;

import serializer.Serializer;

/**
 * Empty arrays Definition
 */
public abstract class EmptyArrays {
    /**
     * Zero-length, so one shared instance serves every caller without copying.
     */
    public static final Serializer[] EMPTY = new Serializer[0];
}
