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

    /** The live rotation: view space to world space. */
    public Quaternionf rotation() {
        return rotation;
    }
}
