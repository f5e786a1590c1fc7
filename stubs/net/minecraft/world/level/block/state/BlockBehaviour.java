// Stand-in for Minecraft's BlockBehaviour (the base of every block kind).
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    /** The base of a block state. */
    public abstract static class BlockStateBase {
    }
}
