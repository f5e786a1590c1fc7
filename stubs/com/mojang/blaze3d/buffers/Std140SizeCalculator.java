// Stand-in for Blaze3D's Std140SizeCalculator (byte size of a std140 uniform block, with its alignment rules).
package com.mojang.blaze3d.buffers;

public class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator align(int alignment, int bytes) {
        size = (size + alignment - 1) / alignment * alignment + bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() { return align(4, 4); }
    public Std140SizeCalculator putInt() { return align(4, 4); }
    public Std140SizeCalculator putVec2() { return align(8, 8); }
    public Std140SizeCalculator putVec4() { return align(16, 16); }

    /** The block size, rounded up to a whole vec4 as std140 asks. */
    public int get() {
        return (size + 15) / 16 * 16;
    }
}
