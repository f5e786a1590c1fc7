// Stand-in for Minecraft's LightTexture (packs block and sky light into one int for drawing).
package net.minecraft.client.renderer;

public final class LightTexture {
    private LightTexture() {
    }

    /** Block light in bits 4-7, sky light in bits 20-23. */
    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }

    public static final int FULL_BRIGHT = pack(15, 15);
}
