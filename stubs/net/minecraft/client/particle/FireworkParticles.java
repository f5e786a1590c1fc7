// Stand-in for Minecraft's FireworkParticles, whose nested classes are the firework spark particles.
package net.minecraft.client.particle;

public class FireworkParticles {
    public static class SparkParticle extends Particle {
    }
}
