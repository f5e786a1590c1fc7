// Stand-in for DataFixerUpper's Codec: decodes a value from data of some format.
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    /** Encodes [input] in the format of [ops]; a codec that only reads gives an error. */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        // Unlike DataFixerUpper's codecs, this never encodes.
        return DataResult.error("This codec only reads");
    }
}
