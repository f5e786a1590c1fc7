// Stand-in for Fabric API's FluidRendering (draws water and lava; nothing is drawn here).
package net.fabricmc.fabric.api.client.render.fluid.v1;

public final class FluidRendering {
    private FluidRendering() {
    }

    /** Draws a fluid block: nothing is drawn here. */
    public static void render() {
    }
}
