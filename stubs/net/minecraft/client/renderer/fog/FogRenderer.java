// Stand-in for Minecraft's FogRenderer: the colour of the distance fog (drawn by nobody here).
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Vector4f;

public class FogRenderer {
    /** The fog takes the sky's pale blue, darkening with the day. */
    public Vector4f computeFogColor(Camera camera, float partialTick, ClientLevel level) {
        float day = level.getSkyDarken(partialTick);
        return new Vector4f(0.7f * day, 0.8f * day, day, 1.0f);
    }
}
