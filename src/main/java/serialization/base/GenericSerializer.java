package serialization.base;

import kotlinx.serialization.KSerializer;

/**
 * {@link KSerializer} that exposes its child and type parameter serializers
 */
public interface GenericSerializer extends KSerializer {

    /**
     * Child serializers
     */
    KSerializer[] childSerializers();

    /**
     * Serializers for the type parameters of the serialized type.
     */
    KSerializer[] typeParametersSerializers();

    abstract class SerializerDefaults {
        /**
         * The argument is ignored; every call returns the same shared EMPTY array.
         */
        public static KSerializer[] emptySerializers(GenericSerializer serializerBase) {
            return EmptyArrays.EMPTY;
        }
    }
}
