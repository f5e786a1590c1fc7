// Stand-in for Minecraft's WalkAnimationState: how far and how fast a living entity's limbs have swung.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;

    /** Eases the swing speed [factor] of the way toward [targetSpeed]; the limbs move on by the new speed times [scale]. */
    public void update(float targetSpeed, float factor, float scale) {
        speedOld = speed;
        speed += (targetSpeed - speed) * factor;
        position += speed * scale;
    }

    public float speed(float partialTick) {
        return speedOld + (speed - speedOld) * partialTick;
    }

    /** How far the limbs have swung, [partialTick] of a tick back from now. */
    public float position(float partialTick) {
        return position - speed * (1f - partialTick);
    }

    public boolean isMoving() {
        return speed > 1.0E-5f;
    }
}
