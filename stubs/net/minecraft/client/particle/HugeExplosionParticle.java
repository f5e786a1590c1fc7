// Stand-in for Minecraft's HugeExplosionParticle (a particle kind).
package net.minecraft.client.particle;

public class HugeExplosionParticle extends Particle {
}
