// Stand-in for Minecraft's BlockBehaviour (the base of every block kind).
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    /** The base of a block state. */
    public abstract static class BlockStateBase {
        public abstract net.minecraft.world.level.block.Block getBlock();

        /** Drawn as a model. */
        public net.minecraft.world.level.block.RenderShape getRenderShape() { return net.minecraft.world.level.block.RenderShape.MODEL; }

        /** Whether the block is drawn at full light whatever the light around it. */
        public boolean emissiveRendering() { return false; }

        /** The shape an entity collides with: the block's one collision shape. */
        public net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
            // Arguments are ignored here; Minecraft's shape can depend on them.
            return getBlock().collisionShape();
        }
    }
}
