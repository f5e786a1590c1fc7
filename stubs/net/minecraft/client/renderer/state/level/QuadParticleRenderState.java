// Stand-in for Minecraft's QuadParticleRenderState (a group of particles as drawn).
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
