// Stand-in for Minecraft's SkyRenderState: which sky the frame shows.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.level.dimension.DimensionType;

public class SkyRenderState {
    public DimensionType.Skybox skybox = DimensionType.Skybox.OVERWORLD;
}
