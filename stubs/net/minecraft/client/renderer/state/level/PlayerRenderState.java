// Stand-in for Minecraft's PlayerRenderState: what the frame draws of the local player's view.
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
    /** The underwater overlay the frame draws. */
    public static class WaterOverlay {
    }
}
