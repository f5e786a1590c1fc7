// Stand-in for Minecraft's EntityRenderState (an entity as captured for drawing), with its leash and shadow parts.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    /** A leash drawn from the entity. */
    public static class LeashState {
    }

    /** One piece of the entity's ground shadow. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
