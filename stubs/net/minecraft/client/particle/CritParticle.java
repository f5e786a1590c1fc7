// Stand-in for Minecraft's CritParticle (a particle kind).
package net.minecraft.client.particle;

public class CritParticle extends Particle {
}
