// Stand-in for Minecraft's Particle (one client-side particle).
package net.minecraft.client.particle;

public class Particle {
}
