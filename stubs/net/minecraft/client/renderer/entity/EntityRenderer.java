// Stand-in for Minecraft's EntityRenderer: captures an entity into a render state for the frame (submits nothing here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    public abstract S createRenderState();

    /** A fresh state for [entity], as it stands [partialTick] of the way into this tick. */
    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    /**
     * lightCoords is never set here and stays 0; Minecraft fills it from the light at the entity.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 position = entity.getPosition(partialTick);
        state.x = position.x;
        state.y = position.y;
        state.z = position.z;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.ageInTicks = entity.tickCount + partialTick;
        state.outlineColor = 0;
        state.nameTag = null;
    }

    /** How far from its position the entity is drawn. */
    public Vec3 getRenderOffset(S state) {
        return Vec3.ZERO;
    }

    /** Hands the entity's model to [collector]; nothing is drawn here. */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
    }
}
