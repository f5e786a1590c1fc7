// Stand-in for Minecraft's TerrainParticle (a particle kind).
package net.minecraft.client.particle;

public class TerrainParticle extends Particle {
}
