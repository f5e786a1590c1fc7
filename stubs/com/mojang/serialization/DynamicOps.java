// Stand-in for DataFixerUpper's DynamicOps: a data format a codec reads (here only as a marker of the format).
package com.mojang.serialization;

public interface DynamicOps<T> {
    /**
     * These writes throw here, unlike DataFixerUpper's formats.
     */
    default T createString(String value) { throw new UnsupportedOperationException(getClass().getSimpleName() + " writes no strings"); }

    default T createInt(int value) { throw new UnsupportedOperationException(getClass().getSimpleName() + " writes no numbers"); }

    default T createMap(java.util.Map<String, T> entries) { throw new UnsupportedOperationException(getClass().getSimpleName() + " writes no maps"); }
}
