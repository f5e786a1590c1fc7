// Stand-in for Minecraft's BlockGetter (reads block states; ray casts against their shapes).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /**
     * Walks the blocks the segment from [from] to [to] passes through, in order, asking [hitter]
     * of each; returns its first non-null answer, else [missFactory]'s.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, java.util.function.BiFunction<C, BlockPos, T> hitter,
                                   java.util.function.Function<C, T> missFactory) {
        // Unlike Minecraft, which returns the miss at once when from equals to, this stub still
        // asks hitter about the start block.
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int steps = Math.abs(Mth.floor(to.x) - x) + Math.abs(Mth.floor(to.y) - y) + Math.abs(Mth.floor(to.z) - z);
        int stepX = dx > 0 ? 1 : -1, stepY = dy > 0 ? 1 : -1, stepZ = dz > 0 ? 1 : -1;
        double deltaX = dx == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dx);
        double deltaY = dy == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dy);
        double deltaZ = dz == 0 ? Double.MAX_VALUE : Math.abs(1.0 / dz);
        double maxX = dx == 0 ? Double.MAX_VALUE : deltaX * (dx > 0 ? x + 1 - from.x : from.x - x);
        double maxY = dy == 0 ? Double.MAX_VALUE : deltaY * (dy > 0 ? y + 1 - from.y : from.y - y);
        double maxZ = dz == 0 ? Double.MAX_VALUE : deltaZ * (dz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i <= steps; i++) {
            T hit = hitter.apply(context, pos.set(x, y, z));
            if (hit != null) return hit;
            if (maxX < maxY && maxX < maxZ) { x += stepX; maxX += deltaX; }
            else if (maxY < maxZ) { y += stepY; maxY += deltaY; }
            else { z += stepZ; maxZ += deltaZ; }
        }
        return missFactory.apply(context);
    }

    /**
     * Walks the blocks the segment passes through in order and returns the first face hit on a
     * block's shape, or a miss at the end point.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        // Always tests each block's collision shape and never fluids, ignoring the context's Block
        // and Fluid modes, which Minecraft's clip honours.
        return traverseBlocks(from, to, context, (c, pos) -> clipShape(getBlockState(pos), pos, from, to), c -> {
            Vec3 dir = to.subtract(from);
            // The miss faces the nearest direction of to minus from, whereas Minecraft's clip uses
            // from minus to, the opposite face.
            return BlockHitResult.miss(to, nearest(dir.x, dir.y, dir.z), BlockPos.containing(to));
        });
    }

    private BlockHitResult clipShape(BlockState state, BlockPos pos, Vec3 from, Vec3 to) {
        if (state.isAir()) return null;
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB local : state.getCollisionShape(this, pos).toAabbs()) {
            AABB box = local.move(pos.getX(), pos.getY(), pos.getZ());
            if (box.contains(from)) {
                return new BlockHitResult(from, nearest(from.x - to.x, from.y - to.y, from.z - to.z), pos.immutable(), true);
            }
            Vec3 point = box.clip(from, to).orElse(null);
            if (point == null) continue;
            double dist = point.distanceToSqr(from);
            if (dist < bestDist) {
                bestDist = dist;
                best = new BlockHitResult(point, face(box, point), pos.immutable(), false);
            }
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 p) {
        double eps = 1.0E-7;
        if (Math.abs(p.x - box.minX) < eps) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < eps) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < eps) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < eps) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < eps) return Direction.NORTH;
        return Direction.SOUTH;
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
