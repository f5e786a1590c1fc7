// Stand-in for Minecraft's Frustum: the view volume as a projection-view matrix, tested with JOML.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4fc projectionView) {
        this.intersection = new FrustumIntersection(new Matrix4f(projectionView));
    }

    public boolean isVisible(AABB box) {
        // The box is tested in world coordinates; Minecraft's frustum first subtracts the camera
        // position.
        return intersection.testAab((float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
    }
}
