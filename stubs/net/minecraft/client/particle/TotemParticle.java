// Stand-in for Minecraft's TotemParticle (a particle kind).
package net.minecraft.client.particle;

public class TotemParticle extends Particle {
}
