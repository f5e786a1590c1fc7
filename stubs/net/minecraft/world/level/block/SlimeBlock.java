// Stand-in for Minecraft's SlimeBlock: bounces what lands on it and slows what walks on it.
package net.minecraft.world.level.block;

public class SlimeBlock extends Block {
    public SlimeBlock() {
        super(0.0f, net.minecraft.world.phys.shapes.Shapes.block());
        friction(0.8f);
    }

    /** Walking on slime without going up or down much (and not sneaking) keeps 0.4 to 0.42 of the sideways speed. */
    @Override
    public void stepOn(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
                       net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.entity.Entity entity) {
        double vertical = Math.abs(entity.getDeltaMovement().y);
        if (vertical < 0.1 && !entity.isShiftKeyDown()) {
            double keep = 0.4 + vertical * 0.2;
            entity.setDeltaMovement(entity.getDeltaMovement().multiply(keep, 1.0, keep));
        }
        super.stepOn(level, pos, state, entity);
    }
}
