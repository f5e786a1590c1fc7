// Stand-in for Minecraft's HumanoidRenderState: the pose fields of a humanoid for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class HumanoidRenderState extends LivingEntityRenderState {
    public Pose pose = Pose.STANDING;
    public boolean isFallFlying;
    public boolean isCrouching;
    public float elytraRotX;
    public float elytraRotY;
    public float elytraRotZ;
    /** How far the body has leant into a swim (0 to 1). */
    public float swimAmount;
    public boolean isVisuallySwimming;
    public boolean isInWater;

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }
}
