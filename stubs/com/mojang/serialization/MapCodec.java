// Stand-in for DataFixerUpper's MapCodec: a codec that reads the fields of an object.
package com.mojang.serialization;

public final class MapCodec<A> {
    private final Codec<A> codec;

    public MapCodec(Codec<A> codec) {
        this.codec = codec;
    }

    public Codec<A> codec() {
        return codec;
    }
}
