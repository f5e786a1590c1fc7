// Stand-in for Minecraft's ParticleOptions (what a spawned particle is).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
