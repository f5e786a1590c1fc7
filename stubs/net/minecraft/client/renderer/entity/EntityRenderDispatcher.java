// Stand-in for Minecraft's EntityRenderDispatcher: decides which entities are drawn (drawn by nobody here).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /** An entity is drawn when its box is in the view. */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        return frustum.isVisible(entity.getBoundingBox());
    }
}
