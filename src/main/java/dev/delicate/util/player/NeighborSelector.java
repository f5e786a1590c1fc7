/*
 * Maps a 2D movement input onto one of eight surrounding grid offsets. The input is normalized,
 * rotated by the difference between two yaw angles, and scored against each offset by dot product,
 * and the highest score wins. Offset is a small immutable pair with sign helpers. The order of
 * NEIGHBORS settles ties, because only a strictly higher score replaces the current best.
 */
package dev.delicate.util.player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NeighborSelector {
    @NotNull
    public static final NeighborSelector INSTANCE = new NeighborSelector();
    private static final double EPSILON = 0.001;

    @NotNull
    private static final Offset[] NEIGHBORS = new Offset[]{
            new Offset(0, 1),
            new Offset(1, 1),
            new Offset(-1, 1),
            new Offset(1, 0),
            new Offset(-1, 0),
            new Offset(0, -1),
            new Offset(1, -1),
            new Offset(-1, -1)
    };
    /**
     * About 0.7071, the reciprocal of the diagonal length sqrt(2), so a scaled diagonal offset
     * scores as a unit vector would.
     */
    private static final double DIAGONAL_FACTOR = Math.sqrt(0.5f);

    private NeighborSelector() {
    }

    public static final class Offset {
        private final int dx;
        private final int dz;

        public Offset(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public final int getDx() {
            return this.dx;
        }

        public final int getDz() {
            return this.dz;
        }

        public final boolean isPositiveX() {
            return this.dx > 0;
        }

        public final boolean isNegativeX() {
            return this.dx < 0;
        }

        public final boolean isPositiveZ() {
            return this.dz > 0;
        }

        public final boolean isNegativeZ() {
            return this.dz < 0;
        }
    }

    /**
     * Rotates the normalized input vector by the yaw difference and returns the
     * neighbor offset pointing closest to it, or {@code null} for a zero-length input.
     */
    @Nullable
    public final Offset nearest(float moveX, float moveZ, float yaw, float referenceYaw) {
        float length = (float) Math.sqrt(moveX * moveX + moveZ * moveZ);
        // An input shorter than 1e-5 has no usable direction, and the normalization below would
        // divide by nearly zero.
        if (length < 1e-05F) {
            return null;
        }
        double angle = Math.toRadians(yaw - referenceYaw);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        float unitX = moveX / length;
        float unitZ = moveZ / length;
        // Standard 2D rotation of the unit vector by the angle; for example, input (0, 1) with yaw
        // 90 above referenceYaw gives cos 0 and sin 1, so the rotated vector is (-1, 0) and offset
        // (-1, 0) scores highest.
        double rotatedX = unitX * cos - unitZ * sin;
        double rotatedZ = unitZ * cos + unitX * sin;
        // bestScore starts at negative infinity, so the first offset always becomes the initial
        // best.
        Offset best = NEIGHBORS[0];
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Offset offset : NEIGHBORS) {
            // diagonal offsets are scaled so every direction is compared at unit length
            double scale = offset.getDx() != 0 && offset.getDz() != 0 ? DIAGONAL_FACTOR : 1.0;
            double score = (offset.getDx() * rotatedX + offset.getDz() * rotatedZ) * scale;
            // small bias towards offsets with a positive z component
            if (offset.getDz() > 0) {
                score += EPSILON;
            }
            if (score > bestScore) {
                bestScore = score;
                best = offset;
            }
        }
        return best;
    }
}
