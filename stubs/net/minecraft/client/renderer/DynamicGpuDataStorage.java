// Stand-in for Minecraft's DynamicGpuDataStorage (per-frame uniform blocks written by the caller).
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public class DynamicGpuDataStorage {
    /** Writes one block's bytes. */
    public interface DynamicGpuData {
        void write(ByteBuffer buffer);
    }
}
