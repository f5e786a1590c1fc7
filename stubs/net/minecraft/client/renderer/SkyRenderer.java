// Stand-in for Minecraft's SkyRenderer: draws the dimension's sky into a target (nothing here).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;

public class SkyRenderer implements AutoCloseable {
    /** The End sky's quad buffer. */
    private final GpuBuffer endSkyBuffer = new GpuBuffer(0);

    public SkyRenderer(TextureManager textures, AtlasManager atlases, RenderTarget target) {
    }

    public void render(GpuBufferSlice fog, SkyRenderState state) {
    }

    @Override
    public void close() {
        endSkyBuffer.close();
    }

    /** Draws the End's sky: nothing is drawn here. */
    private void renderEndSky(com.mojang.renderpearl.api.commands.RenderPass pass) {
    }

    /** Fills the frame's sky state from the level: the stand-in's sky keeps its defaults. */
    public void extractRenderState(net.minecraft.client.multiplayer.ClientLevel level, float partialTicks, net.minecraft.client.Camera camera, SkyRenderState state) {
    }
}
