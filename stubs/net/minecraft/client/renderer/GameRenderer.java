// Stand-in for Minecraft's GameRenderer: the camera and the main framebuffer; renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        mainRenderTarget = new RenderTarget(width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
    }

    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
