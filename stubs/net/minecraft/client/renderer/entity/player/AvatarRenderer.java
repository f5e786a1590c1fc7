// Stand-in for Minecraft's AvatarRenderer: a player's render state, posed by the player model.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/**
 * Copies the player's pose, name and skin into the state.
 */
public class AvatarRenderer<T extends Avatar> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    /** How far down a crouching player is drawn. */
    private static final Vec3 CROUCH_OFFSET = new Vec3(0.0, -0.125, 0.0);

    public AvatarRenderer(boolean slim) {
        super(new PlayerModel(HumanoidModel.createMesh(), slim), AvatarRenderState::new);
    }

    @Override
    public void extractRenderState(T entity, AvatarRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.pose = entity.getPose();
        state.isCrouching = entity.isCrouching();
        state.isFallFlying = entity.isFallFlying();
        state.isVisuallySwimming = entity.getPose() == Pose.SWIMMING;
        // Swimming gives 0 or 1 here. Minecraft blends the swim amount over ticks.
        state.swimAmount = state.isVisuallySwimming ? 1f : 0f;
        state.isInWater = entity.isInWater();
        state.nameTag = entity.getName();
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) state.skin = player.getSkin();
        state.showCape = state.skin != null && state.skin.cape() != null;
    }

    @Override
    public Vec3 getRenderOffset(AvatarRenderState state) {
        // The drop is fixed at 0.125. Minecraft scales it by the state's scale.
        return state.isCrouching ? CROUCH_OFFSET : Vec3.ZERO;
    }
}
