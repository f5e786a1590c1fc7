// Stand-in for Minecraft's DrawableGizmoPrimitives (debug gizmo shapes), grouped for drawing.
package net.minecraft.client.renderer.gizmos;

public class DrawableGizmoPrimitives {
    public static class Group {
    }
}
