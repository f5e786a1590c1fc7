// Stand-in for Minecraft's LevelRenderState: the level's state captured for the frame.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public boolean shouldResetSkyRenderer;
    /** The entities the frame draws, as captured for it. */
    public final java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState> entityRenderStates = new java.util.ArrayList<>();
}
