// Stand-in for Minecraft's LevelRenderer: one frame of the level captured and submitted (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector4f;

public class LevelRenderer {
    private FeatureRenderDispatcher featureRenderDispatcher;
    private final CloudRenderer cloudRenderer = new CloudRenderer();

    /**
     * One frame of the level: the entities in view are captured, the frame's storage gets their submits
     * and the block outline, Fabric API's listeners add theirs, then the frame's passes run (and draw nothing).
     */
    public void render(GraphicsResourceAllocator allocator, boolean renderBlockOutline, CameraRenderState cameraState,
                       GpuBufferSlice fogBuffer, Vector4f fogColor, boolean shouldRenderSky, boolean renderEntityOutlines) {
        Minecraft mc = Minecraft.getInstance();
        GameRenderer gameRenderer = mc.gameRenderer;
        LevelRenderState levelState = gameRenderer.gameRenderState().levelRenderState;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camera = cameraState.pos;
        // The camera's own entity is drawn only when the view is outside it.
        Entity viewer = mc.cameraEntity != null ? mc.cameraEntity : mc.player;
        boolean firstPerson = mc.options.getCameraType().isFirstPerson();
        levelState.entityRenderStates.clear();
        for (Entity entity : mc.level.entitiesForRendering()) {
            if (entity == viewer && firstPerson) continue;
            if (mc.entityRenderDispatcher.shouldRender(entity, cameraState.cullFrustum, camera.x, camera.y, camera.z, partialTick)) {
                levelState.entityRenderStates.add(mc.entityRenderDispatcher.extractEntity(entity, partialTick));
            }
        }

        // This stub prepares no terrain, sky, weather or particles, unlike Minecraft's level pass.
        SubmitNodeStorage storage = gameRenderer.getSubmitNodeStorage();
        PoseStack poseStack = new PoseStack();
        submitEntities(poseStack, levelState, storage);
        if (renderBlockOutline) submitBlockOutline(poseStack, storage, levelState);
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new Context(gameRenderer, this, storage, poseStack, levelState));

        if (featureRenderDispatcher == null) {
            featureRenderDispatcher = new FeatureRenderDispatcher(gameRenderer.renderBuffers(), mc.modelManager, mc.atlasManager, mc.font, gameRenderer.gameRenderState());
        }
        // The clouds, in their colour for the time of day, unless the option turns them off.
        net.minecraft.client.CloudStatus clouds = mc.options.getCloudsType();
        if (clouds != net.minecraft.client.CloudStatus.OFF) cloudRenderer.render(mc.level.getCloudColor(partialTick), clouds, camera);

        FeatureRenderDispatcher.PreparedFrame frame = featureRenderDispatcher.prepareFrame(storage);
        frame.executeSolid(null);
        frame.executeTranslucent(null);
        frame.executeSeeThrough(null);
        frame.executeAlwaysOnTop(null);
    }

    /** Each captured entity, relative to the camera, handed to its renderer. */
    private void submitEntities(PoseStack poseStack, LevelRenderState levelState, SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        CameraRenderState camera = levelState.cameraRenderState;
        for (EntityRenderState state : levelState.entityRenderStates) {
            mc.entityRenderDispatcher.submit(state, camera, state.x - camera.pos.x, state.y - camera.pos.y, state.z - camera.pos.z, poseStack, collector);
        }
    }

    /** The outline of the block under the crosshair (drawn by nobody here). */
    private void submitBlockOutline(PoseStack poseStack, SubmitNodeCollector collector, LevelRenderState levelState) {
    }

    /** What Fabric API hands the frame's submit listeners. */
    private record Context(GameRenderer gameRenderer, LevelRenderer levelRenderer, SubmitNodeCollector submitNodeCollector,
                           PoseStack poseStack, LevelRenderState levelState) implements LevelRenderContext {
        /**
         * This stub gives a new, empty set of sections on each call, unlike Minecraft, which hands
         * listeners the frame's visible chunk sections.
         */
        @Override
        public ChunkSectionsToRender sectionsToRender() {
            return new ChunkSectionsToRender();
        }
    }
}
