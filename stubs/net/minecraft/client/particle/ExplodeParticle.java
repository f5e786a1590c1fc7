// Stand-in for Minecraft's ExplodeParticle (a particle kind).
package net.minecraft.client.particle;

public class ExplodeParticle extends Particle {
}
