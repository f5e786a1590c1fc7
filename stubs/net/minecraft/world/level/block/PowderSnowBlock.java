// Stand-in for Minecraft's PowderSnowBlock (the snow block that entities sink into).
package net.minecraft.world.level.block;

public class PowderSnowBlock extends Block {
    public PowderSnowBlock() {
        super(0.25f, net.minecraft.world.phys.shapes.Shapes.empty());
    }

    /** Whether [entity] walks on powder snow rather than sinking in (leather boots do that; the stand-in has none). */
    public static boolean canEntityWalkOnPowderSnow(net.minecraft.world.entity.Entity entity) {
        return false;
    }
}
