// Stand-in for Blaze3D's Std140Builder (writes uniform values into a buffer with std140 alignment).
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.nativeOrder());
    }

    public static Std140Builder intoBuffer(ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(int alignment) {
        int p = buffer.position();
        buffer.position((p + alignment - 1) / alignment * alignment);
    }

    public Std140Builder putFloat(float v) { align(4); buffer.putFloat(v); return this; }
    public Std140Builder putInt(int v) { align(4); buffer.putInt(v); return this; }
    public Std140Builder putVec2(float x, float y) { align(8); buffer.putFloat(x).putFloat(y); return this; }
    public Std140Builder putVec4(float x, float y, float z, float w) { align(16); buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w); return this; }
}
