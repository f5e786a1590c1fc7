// Stand-in for Minecraft's Camera: where the view is and which way it faces, as plain state.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    // The view's yaw and pitch in degrees, as the host sets them.
    private float yRot;
    private float xRot;

    public float yRot() { return yRot; }

    public float xRot() { return xRot; }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    private boolean detached;

    /** Whether the camera is away from the player's eyes (third person). */
    public boolean isDetached() { return detached; }

    public void setDetached(boolean detached) { this.detached = detached; }

    /** The view's forward (-Z), left (-X) and up (+Y) directions turned into the world by [rotation]. */
    public org.joml.Vector3f forwardVector() { return rotation.transform(new org.joml.Vector3f(0f, 0f, -1f)); }

    public org.joml.Vector3f leftVector() { return rotation.transform(new org.joml.Vector3f(-1f, 0f, 0f)); }

    public org.joml.Vector3f upVector() { return rotation.transform(new org.joml.Vector3f(0f, 1f, 0f)); }

    /** The live rotation: view space to world space. */
    public Quaternionf rotation() {
        return rotation;
    }
}
