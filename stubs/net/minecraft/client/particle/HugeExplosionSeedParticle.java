// Stand-in for Minecraft's HugeExplosionSeedParticle (a particle kind).
package net.minecraft.client.particle;

public class HugeExplosionSeedParticle extends Particle {
}
