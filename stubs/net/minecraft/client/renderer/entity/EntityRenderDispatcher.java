// Stand-in for Minecraft's EntityRenderDispatcher: decides which entities are drawn and hands each to its renderer (drawn by nobody here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Supplier;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.ItemEntity;

/**
 * Picks a renderer by the entity's class, or by the state's class when submitting, and uses a
 * no-op renderer for all other kinds.
 */
public class EntityRenderDispatcher {
    private final AvatarRenderer<AbstractClientPlayer> playerRenderer = new AvatarRenderer<>(false);
    private final ItemEntityRenderer itemRenderer = new ItemEntityRenderer();
    private final LivingEntityRenderer<LivingEntity, LivingEntityRenderState, Void> livingRenderer = new LivingEntityRenderer<>(null, LivingEntityRenderState::new);
    private final EndCrystalRenderer crystalRenderer = new EndCrystalRenderer();
    private final PlainRenderer<EntityRenderState> plainRenderer = new PlainRenderer<>(EntityRenderState::new);

    /** The renderer that draws [entity]. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityRenderer<?, ?> renderer;
        if (entity instanceof AbstractClientPlayer) renderer = playerRenderer;
        else if (entity instanceof LivingEntity) renderer = livingRenderer;
        else if (entity instanceof ItemEntity) renderer = itemRenderer;
        else if (entity instanceof EndCrystal) renderer = crystalRenderer;
        else renderer = plainRenderer;
        return (EntityRenderer<? super T, ?>) renderer;
    }

    /** [entity] captured for this frame by its renderer. */
    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        return ((EntityRenderer<E, ?>) getRenderer(entity)).createRenderState(entity, partialTick);
    }

    /** Hands a captured entity, drawn relative to the camera at [x] [y] [z], to the renderer of its kind. */
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, ?> renderer;
        if (state instanceof net.minecraft.client.renderer.entity.state.AvatarRenderState) renderer = playerRenderer;
        else if (state instanceof LivingEntityRenderState) renderer = livingRenderer;
        else if (state instanceof net.minecraft.client.renderer.entity.state.ItemEntityRenderState) renderer = itemRenderer;
        else if (state instanceof EndCrystalRenderState) renderer = crystalRenderer;
        else renderer = plainRenderer;
        poseStack.pushPose();
        // Only x, y and z are applied here. Minecraft also adds the renderer's getRenderOffset
        // (the crouch drop for players) and submits shadows and flames.
        poseStack.translate(x, y, z);
        ((EntityRenderer<?, S>) renderer).submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }

    /** A renderer that keeps only the common part of a state. */
    private static final class PlainRenderer<S extends EntityRenderState> extends EntityRenderer<Entity, S> {
        private final Supplier<S> stateFactory;

        PlainRenderer(Supplier<S> stateFactory) {
            this.stateFactory = stateFactory;
        }

        @Override
        public S createRenderState() {
            return stateFactory.get();
        }
    }

    /** An entity is drawn when its box is in the view. */
    public <E extends Entity> boolean shouldRender(E entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        // The camera position and partialTick are ignored, and only the bounding box is tested. In
        // Minecraft, renderers also check view distance and entities that skip culling.
        return frustum.isVisible(entity.getBoundingBox());
    }
}
