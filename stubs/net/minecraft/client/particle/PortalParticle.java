// Stand-in for Minecraft's PortalParticle (a particle kind).
package net.minecraft.client.particle;

public class PortalParticle extends Particle {
}
