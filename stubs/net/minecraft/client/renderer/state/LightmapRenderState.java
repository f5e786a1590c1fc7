// Stand-in for Minecraft's LightmapRenderState: the lightmap's colours for the frame.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class LightmapRenderState {
    public Vector3fc skyLightColor = new Vector3f(1f, 1f, 1f);
    public Vector3fc blockLightTint = new Vector3f(1f, 1f, 1f);
    public Vector3fc ambientColor = new Vector3f(0f, 0f, 0f);
}
