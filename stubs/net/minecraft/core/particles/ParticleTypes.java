// Stand-in for Minecraft's ParticleTypes: the particle kinds the project spawns.
package net.minecraft.core.particles;

/**
 * Unregistered named values here, unlike Minecraft's registered particle types.
 */
public final class ParticleTypes {
    public static final SimpleParticleType TOTEM_OF_UNDYING = new SimpleParticleType("totem_of_undying");
    public static final SimpleParticleType SOUL_FIRE_FLAME = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark");
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");

    private ParticleTypes() {
    }
}
