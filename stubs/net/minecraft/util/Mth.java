// Stand-in for Minecraft's Mth (small math helpers).
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    /** Whole steps from start toward end: start + floor(delta * (end - start)). */
    public static int lerpDiscrete(float delta, int start, int end) {
        return start + floor(delta * (end - start));
    }

    public static int ceil(double value) { return (int) Math.ceil(value); }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.min(Math.max(value, min), max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0f;
        if (wrapped >= 180.0f) wrapped -= 360.0f;
        if (wrapped < -180.0f) wrapped += 360.0f;
        return wrapped;
    }

    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) wrapped -= 360.0;
        if (wrapped < -180.0) wrapped += 360.0;
        return wrapped;
    }

    /**
     * Uses Math.sin directly, as cos below uses Math.cos, where Minecraft reads both from a
     * 65536-entry lookup table, so values can differ slightly.
     */
    public static float sin(float radians) {
        return (float) Math.sin(radians);
    }

    public static float cos(float radians) {
        return (float) Math.cos(radians);
    }

    /** The length of the vector ([x], [z]). */
    public static double length(double x, double z) {
        return Math.sqrt(x * x + z * z);
    }

    public static double square(double value) {
        return value * value;
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
