// Stand-in for Minecraft's ParticleEngine: the live particles, kept in a list and never drawn.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();

    /** A new particle joins the live ones. */
    public void add(Particle particle) {
        // There is no cap here, unlike Minecraft, which drops the oldest particles past a fixed
        // limit.
        particles.add(particle);
    }

    public int countParticles() {
        return particles.size();
    }
}
