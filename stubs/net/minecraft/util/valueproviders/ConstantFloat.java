// Stand-in for Minecraft's ConstantFloat (a float setting that always samples the same value).
package net.minecraft.util.valueproviders;

public record ConstantFloat(float value) {
    public static ConstantFloat of(float value) { return new ConstantFloat(value); }

    public float sample(net.minecraft.util.RandomSource random) { return value; }
}
