// Stand-in for Minecraft's SpellParticle (a particle kind).
package net.minecraft.client.particle;

public class SpellParticle extends Particle {
}
