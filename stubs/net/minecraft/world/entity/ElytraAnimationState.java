// Stand-in for Minecraft's ElytraAnimationState: the elytra wing angles of a living entity (folded until something sets them).
package net.minecraft.world.entity;

public class ElytraAnimationState {
    private float rotX = 0.2617994f;
    private float rotY;
    private float rotZ = -0.2617994f;

    public void setRotations(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    /**
     * [partialTick] is ignored here, unlike Minecraft, which blends with last tick's angles.
     */
    public float getRotX(float partialTick) {
        return rotX;
    }

    public float getRotY(float partialTick) {
        return rotY;
    }

    public float getRotZ(float partialTick) {
        return rotZ;
    }
}
