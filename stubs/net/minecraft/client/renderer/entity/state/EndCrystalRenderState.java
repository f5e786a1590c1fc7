// Stand-in for Minecraft's EndCrystalRenderState: an end crystal as captured for drawing.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.phys.Vec3;

public class EndCrystalRenderState extends EntityRenderState {
    /** Where the crystal's beam points, or null when it has none. */
    public Vec3 beamOffset;
}
