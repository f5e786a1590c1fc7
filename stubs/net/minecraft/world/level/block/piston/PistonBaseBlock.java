// Stand-in for Minecraft's PistonBaseBlock (a piston or sticky piston; its state faces the way it pushes).
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock extends net.minecraft.world.level.block.Block {
    public PistonBaseBlock() {
        super(1.5f, net.minecraft.world.phys.shapes.Shapes.block());
        strength(1.5f);
    }
}
