// Stand-in for RenderPearl's GpuDevice: makes buffers of the size asked and command encoders that do nothing.
package com.mojang.renderpearl.api;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(data.remaining());
    }

    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }
}
