// Stand-in for Minecraft's CampfireSmokeParticle (a particle kind).
package net.minecraft.client.particle;

public class CampfireSmokeParticle extends Particle {
}
