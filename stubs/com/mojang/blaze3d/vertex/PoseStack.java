// Stand-in for Blaze3D's PoseStack: a stack of pose matrices, computed for real with JOML.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

/**
 * A deque of pose and normal matrices; each change touches only the top pair.
 */
public class PoseStack {
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }

    private final ArrayDeque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() {
        return stack.getLast();
    }

    public void pushPose() {
        stack.addLast(last().copy());
    }

    public void popPose() {
        stack.removeLast();
    }

    public void translate(double x, double y, double z) {
        last().pose.translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose.translate(x, y, z);
    }

    /** Rotates by [rotation] about the point x/y/z of the current pose. */
    public void rotateAround(Quaternionfc rotation, float x, float y, float z) {
        last().pose.rotateAround(rotation, x, y, z);
        last().normal.rotate(rotation);
    }

    /**
     * Here and in mulPose(Matrix4fc) the normal matrix is left as is, unlike Minecraft's, which
     * updates it.
     */
    public void scale(float x, float y, float z) {
        last().pose.scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().pose.rotate(rotation);
        last().normal.rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().pose.mul(matrix);
    }
}
