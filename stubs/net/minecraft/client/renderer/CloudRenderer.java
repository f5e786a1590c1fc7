// Stand-in for Minecraft's CloudRenderer: draws the cloud layer (nothing here).
package net.minecraft.client.renderer;

import net.minecraft.client.CloudStatus;
import net.minecraft.world.phys.Vec3;

public class CloudRenderer {
    /** Draws the clouds in [color], flat or in 3D by [status], around the camera: nothing is drawn here. */
    public void render(int color, CloudStatus status, Vec3 cameraPosition) {
    }
}
