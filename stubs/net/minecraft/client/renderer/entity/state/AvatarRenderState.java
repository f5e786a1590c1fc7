// Stand-in for Minecraft's AvatarRenderState: a player's render state.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public float fallFlyingTimeInTicks;
    public net.minecraft.world.entity.player.PlayerSkin skin;
    public boolean showCape;
    /** Whether a glider's sideways turn is applied, and that turn in radians. */
    public boolean shouldApplyFlyingYRot;
    public float flyingYRot;

    /** How far the body has tipped into a glide: from 0 as it starts to 1 after ten ticks. */
    public float fallFlyingScale() {
        return Math.min(fallFlyingTimeInTicks / 10f, 1f);
    }
}
