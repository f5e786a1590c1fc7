// Stand-in for Minecraft's ARGB: packed colour ints to float vectors.
package net.minecraft.util;

import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ARGB {
    private ARGB() {
    }

    public static Vector3f vector3fFromRGB24(int rgb) {
        return new Vector3f((rgb >> 16 & 0xFF) / 255.0f, (rgb >> 8 & 0xFF) / 255.0f, (rgb & 0xFF) / 255.0f);
    }

    public static Vector4f vector4fFromARGB32(int argb) {
        return new Vector4f((argb >> 16 & 0xFF) / 255.0f, (argb >> 8 & 0xFF) / 255.0f, (argb & 0xFF) / 255.0f,
                (argb >>> 24) / 255.0f);
    }
}
