// Stand-in for Minecraft's StemBlock (a melon or pumpkin stem still growing).
package net.minecraft.world.level.block;

public class StemBlock extends Block {
    public StemBlock() {
        super(0.0f, net.minecraft.world.phys.shapes.Shapes.empty());
    }
}
