// Stand-in for DataFixerUpper's DynamicOps: a data format a codec reads (here only as a marker of the format).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
