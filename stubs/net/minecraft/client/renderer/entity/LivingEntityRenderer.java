// Stand-in for Minecraft's LivingEntityRenderer: adds a living entity's turn and walk to its render state.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

/**
 * Copies the entity's turn and walk into the state.
 */
public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M> extends EntityRenderer<T, S> {
    protected final M model;
    private final Supplier<S> stateFactory;

    public LivingEntityRenderer(M model, Supplier<S> stateFactory) {
        this.model = model;
        this.stateFactory = stateFactory;
    }

    public M getModel() {
        return model;
    }

    @Override
    public S createRenderState() {
        return stateFactory.get();
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // Body and head yaw are taken as they stand at the tick. Minecraft blends them with the
        // previous tick by partialTick.
        state.bodyRot = entity.yBodyRot;
        state.yRot = entity.yHeadRot - entity.yBodyRot;
        state.xRot = entity.getViewXRot(partialTick);
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.isAutoSpinAttack = entity.isAutoSpinAttack();
    }
}
