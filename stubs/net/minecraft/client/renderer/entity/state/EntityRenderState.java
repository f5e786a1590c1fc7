// Stand-in for Minecraft's EntityRenderState (an entity as captured for drawing), with its leash and shadow parts.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float ageInTicks;
    public int lightCoords;
    /** Where the entity is drawn this frame, and the size of its box. */
    public double x;
    public double y;
    public double z;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    /** The glow outline's colour; 0 draws no outline. */
    public int outlineColor;
    /** The name shown over the entity, or null for none. */
    public net.minecraft.network.chat.Component nameTag;

    /** Extra data set on the state, by key (Fabric API's render-state data). */
    private final java.util.Map<net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey<?>, Object> data = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getData(net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey<T> key) { return (T) data.get(key); }

    public <T> void setData(net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey<T> key, T value) { data.put(key, value); }
    /** A leash drawn from the entity. */
    public static class LeashState {
    }

    /** One piece of the entity's ground shadow. */
    public record ShadowPiece(float relativeX, float relativeY, float relativeZ, float alpha) {
    }
}
