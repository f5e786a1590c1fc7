// Stand-in for Minecraft's VoxelShape (a block's shape as boxes in block-local 0..1 coordinates).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() { return boxes.isEmpty(); }

    public List<AABB> toAabbs() { return boxes; }

    /** Where the segment from [from] to [to] first meets this shape placed at [pos], or null if it misses. */
    public net.minecraft.world.phys.BlockHitResult clip(net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : boxes) {
            AABB box = local.move(pos);
            // Starting inside, the face here follows the offset from the box centre; Minecraft
            // takes the face opposite the ray.
            net.minecraft.world.phys.Vec3 point = box.contains(from) ? from : box.clip(from, to).orElse(null);
            if (point == null || point.distanceToSqr(from) >= bestDist) continue;
            bestDist = point.distanceToSqr(from);
            net.minecraft.core.Direction face = net.minecraft.core.Direction.getApproximateNearest(
                (point.x - (box.minX + box.maxX) / 2) / (box.maxX - box.minX), (point.y - (box.minY + box.maxY) / 2) / (box.maxY - box.minY),
                (point.z - (box.minZ + box.maxZ) / 2) / (box.maxZ - box.minZ));
            best = new net.minecraft.world.phys.BlockHitResult(point, face, pos.immutable(), point == from);
        }
        return best;
    }

    /** The lowest coordinate of the shape along [axis]. */
    public double min(net.minecraft.core.Direction.Axis axis) {
        // Throws when empty; Minecraft returns positive infinity.
        AABB b = bounds();
        return switch (axis) { case X -> b.minX; case Y -> b.minY; case Z -> b.minZ; };
    }

    /** The highest coordinate of the shape along [axis]. */
    public double max(net.minecraft.core.Direction.Axis axis) {
        AABB b = bounds();
        return switch (axis) { case X -> b.maxX; case Y -> b.maxY; case Z -> b.maxZ; };
    }

    /** The smallest box around all parts; throws on an empty shape as there is none. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB b : boxes) {
            minX = Math.min(minX, b.minX); minY = Math.min(minY, b.minY); minZ = Math.min(minZ, b.minZ);
            maxX = Math.max(maxX, b.maxX); maxY = Math.max(maxY, b.maxY); maxZ = Math.max(maxZ, b.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
