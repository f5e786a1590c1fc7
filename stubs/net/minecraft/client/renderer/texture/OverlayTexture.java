// Stand-in for Minecraft's OverlayTexture: the packed coordinates of the damage/white-flash overlay.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** u 0, v 10: no tint. */
    public static final int NO_OVERLAY = 10 << 16;
}
