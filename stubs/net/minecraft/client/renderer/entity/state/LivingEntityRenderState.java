// Stand-in for Minecraft's LivingEntityRenderState: a living entity's walk pose and scale for one frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1.0f;
    /** The body's yaw, the head's yaw against the body and the head's pitch, in degrees. */
    public float bodyRot;
    public float yRot;
    public float xRot;
    public boolean isAutoSpinAttack;
}
