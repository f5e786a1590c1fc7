// Stand-in for Minecraft's LightTexture (the lightmap: packs block and sky light into one int, and gives the frame its light colours).
package net.minecraft.client.renderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.LightmapRenderState;
import org.joml.Vector3f;

public final class LightTexture {
    /** Block light in bits 4-7, sky light in bits 20-23. */
    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }

    public static final int FULL_BRIGHT = pack(15, 15);

    /** The frame's light colours: sky light fades with the day toward a dim blue, block light keeps its warm tint. */
    public void extractRenderState(ClientLevel level, float partialTick, LightmapRenderState state) {
        float day = level.getSkyDarken(partialTick);
        state.skyLightColor = new Vector3f(0.1f + 0.9f * day, 0.1f + 0.9f * day, 0.2f + 0.8f * day);
        state.blockLightTint = new Vector3f(1.0f, 0.9f, 0.75f);
        state.ambientColor = new Vector3f(0.0f, 0.0f, 0.0f);
    }
}
