package serialization.base;

import serializer.Serializer;

/**
 * {@link Serializer} that exposes its child and type parameter serializers
 */
public interface GenericSerializer extends Serializer {

    /**
     * Child serializers
     */
    Serializer[] childSerializers();

    /**
     * Serializers for the type parameters of the serialized type.
     */
    Serializer[] typeParametersSerializers();

    abstract class SerializerDefaults {
        /**
         * The argument is ignored; every call returns the same shared EMPTY array.
         */
        public static Serializer[] emptySerializers(GenericSerializer serializerBase) {
            return EmptyArrays.EMPTY;
        }
    }
}
