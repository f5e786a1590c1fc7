// Stand-in for Minecraft's Projection: the perspective matrix of the world view, rebuilt when marked dirty.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
    private boolean isMatrixDirty = true;
    private float width = 854.0f;
    private float height = 480.0f;
    private float fov = 70.0f;
    private final Matrix4f matrix = new Matrix4f();

    /** Copies the perspective (fov, width over height, near 0.05, far 1024) into [out]. */
    public Matrix4f getMatrix(Matrix4f out) {
        if (isMatrixDirty) {
            matrix.setPerspective((float) Math.toRadians(fov), width / height, 0.05f, 1024.0f, false);
            isMatrixDirty = false;
        }
        return out.set(matrix);
    }
}
