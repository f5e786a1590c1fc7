// Stand-in for Minecraft's SkyRenderState: which sky the frame shows.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.OVERWORLD;
    public Vector3f skyColor = new Vector3f();
    public Vector4f sunriseAndSunsetColor = new Vector4f();
    public float starBrightness;
    public boolean shouldRenderDarkDisc = true;
}
