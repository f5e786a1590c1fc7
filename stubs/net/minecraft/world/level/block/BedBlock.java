// Stand-in for Minecraft's BedBlock (a bed).
package net.minecraft.world.level.block;

/**
 * Has only the PART property, defaulting to FOOT.
 */
public class BedBlock extends Block {
    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.BedPart> PART =
        new net.minecraft.world.level.block.state.properties.EnumProperty<>("part", net.minecraft.world.level.block.state.properties.BedPart.class, net.minecraft.world.level.block.state.properties.BedPart.FOOT);
}
