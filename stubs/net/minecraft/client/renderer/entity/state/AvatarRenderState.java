// Stand-in for Minecraft's AvatarRenderState: a player's render state.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState extends HumanoidRenderState {
    public float fallFlyingTimeInTicks;
    public net.minecraft.world.entity.player.PlayerSkin skin;
    public boolean showCape;
}
