// Stand-in for Minecraft's CameraRenderState: the camera's position and matrices for the frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
    /** The view volume the frame culls against, in world coordinates. */
    public net.minecraft.client.renderer.culling.Frustum cullFrustum;
}
