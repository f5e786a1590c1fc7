// Stand-in for Minecraft's GameRenderer: the camera, the main framebuffer and the frame path through the level and the hands; renders nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.GpuFormat;
import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        mainRenderTarget = new RenderTarget(width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
    }

    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** The field of view of the frame's projection, in degrees. */
    private static final float FIELD_OF_VIEW = 70f;
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer();
    private final net.minecraft.client.renderer.state.level.PlayerRenderState playerRenderState = new net.minecraft.client.renderer.state.level.PlayerRenderState();
    private final net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState handsRenderState = new net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState();
    private final LightTexture lightTexture = new LightTexture();
    private final net.minecraft.client.renderer.fog.FogRenderer fogRenderer = new net.minecraft.client.renderer.fog.FogRenderer();
    // The fog uniforms the level pass is handed (nothing reads them here).
    private final com.mojang.renderpearl.api.buffers.GpuBufferSlice fogBuffer = new com.mojang.renderpearl.api.buffers.GpuBuffer(64).slice();

    /** What the last frame submitted; the next frame starts it empty. */
    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }

    /**
     * One frame: the level and the hands in it and the HUD, while a level is open, then the open screen
     * (its background, then the screen, at the cursor in GUI units), then the overlay over all (nothing is drawn).
     */
    public void render(net.minecraft.client.DeltaTracker deltaTracker, boolean advanceGameTime) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level != null && mc.player != null) {
            renderLevel(deltaTracker);
            mc.gui.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor(), deltaTracker);
        }
        net.minecraft.client.gui.screens.Screen screen = mc.gui.screen();
        if (screen != null) {
            net.minecraft.client.gui.GuiGraphicsExtractor graphics = new net.minecraft.client.gui.GuiGraphicsExtractor();
            int mouseX = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
            int mouseY = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
            float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        net.minecraft.client.gui.screens.Overlay overlay = mc.gui.overlay();
        if (overlay != null) overlay.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor(), 0, 0, deltaTracker.getGameTimeDeltaPartialTick(true));
    }

    /** The level seen from the main camera: what the crosshair points at, the camera placed at the viewer, its matrices and view volume, the level, then the hands. */
    public void renderLevel(net.minecraft.client.DeltaTracker deltaTracker) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        pick(partialTick);
        mainCamera.setup(mc.level, mc.cameraEntity != null ? mc.cameraEntity : mc.player,
            !mc.options.getCameraType().isFirstPerson(), mc.options.getCameraType().isMirrored(), partialTick);
        net.minecraft.client.renderer.state.level.CameraRenderState camera = gameRenderState.levelRenderState.cameraRenderState;
        camera.pos = mainCamera.position();
        camera.viewRotationMatrix.rotation(new org.joml.Quaternionf(mainCamera.rotation()).conjugate());
        // The far plane is fixed at 1024 here, unlike Minecraft, which derives it from the render
        // distance.
        camera.projectionMatrix.setPerspective((float) Math.toRadians(getFov(mainCamera, partialTick, true)),
            (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05f, 1024f);
        camera.cullFrustum = new net.minecraft.client.renderer.culling.Frustum(new org.joml.Matrix4f(camera.projectionMatrix)
            .mul(camera.viewRotationMatrix).translate((float) -camera.pos.x, (float) -camera.pos.y, (float) -camera.pos.z));
        com.mojang.blaze3d.vertex.PoseStack bob = new com.mojang.blaze3d.vertex.PoseStack();
        bobHurt(camera, bob);
        if (mc.options.bobView().get()) bobView(camera, bob);

        lightTexture.extractRenderState(mc.level, partialTick, gameRenderState.lightmapRenderState);
        handsRenderer.extractRenderState(mc.player, partialTick, handsRenderState);

        submitNodeStorage.clear();
        mc.levelRenderer.render(com.mojang.blaze3d.resource.GraphicsResourceAllocator.UNPOOLED, true, camera, fogBuffer,
            fogRenderer.computeFogColor(mainCamera, partialTick, mc.level), true, false);
        renderItemInHand(camera, partialTick, camera.projectionMatrix);
    }

    /** The first-person hands and held items, submitted in first person only, with a projection of their own field of view. */
    private void renderItemInHand(net.minecraft.client.renderer.state.level.CameraRenderState camera, float partialTick, org.joml.Matrix4f projection) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!mc.options.getCameraType().isFirstPerson()) return;
        handsRenderState.projectionMatrix.setPerspective((float) Math.toRadians(getFov(mainCamera, partialTick, false)),
            (float) mc.getWindow().getWidth() / mc.getWindow().getHeight(), 0.05f, 1024f);
        handsRenderer.submitHandsWithItems(partialTick, new com.mojang.blaze3d.vertex.PoseStack(), submitNodeStorage, playerRenderState, handsRenderState);
    }

    /** The field of view in degrees: the world's, or (without the setting) the fixed one the hands are drawn with. */
    private float getFov(net.minecraft.client.Camera camera, float partialTick, boolean useFovSetting) {
        // Both branches give 70 in this stub, so the camera and the setting are ignored, unlike
        // Minecraft, which reads the field-of-view option and scales it by the player's
        // field-of-view modifier.
        return useFovSetting ? FIELD_OF_VIEW : 70.0f;
    }

    /** One client tick of the view: the camera's eye height and the held items rising into view. */
    public void tick() {
        mainCamera.tick();
        net.minecraft.client.player.LocalPlayer player = net.minecraft.client.Minecraft.getInstance().player;
        if (player != null) handsRenderer.tick(player);
    }

    public net.minecraft.client.renderer.fog.FogRenderer fogRenderer() {
        return fogRenderer;
    }

    /** The hands of the last frame. */
    public net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState handsRenderState() {
        return handsRenderState;
    }

    /** The view's shake when the player is hurt; the stand-in's entities keep no hurt time, so it never shakes. */
    private void bobHurt(net.minecraft.client.renderer.state.level.CameraRenderState camera, com.mojang.blaze3d.vertex.PoseStack poseStack) {
    }

    /** The view's sway as the player walks: side to side and up and down with each stride. */
    private void bobView(net.minecraft.client.renderer.state.level.CameraRenderState camera, com.mojang.blaze3d.vertex.PoseStack poseStack) {
        net.minecraft.world.entity.LivingEntity walker = net.minecraft.client.Minecraft.getInstance().player;
        if (walker == null) return;
        float partialTick = net.minecraft.client.Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        float stride = walker.walkAnimation.position(partialTick) * (float) Math.PI;
        float amount = walker.walkAnimation.speed(partialTick) * 0.05f;
        poseStack.translate(Math.sin(stride) * amount, -Math.abs(Math.cos(stride) * amount), 0.0);
    }

    /** Finds what the crosshair points at from the camera entity and stores it on the client. */
    public void pick(float partialTicks) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.Entity entity = mc.cameraEntity != null ? mc.cameraEntity : mc.player;
        if (entity == null || mc.level == null || mc.player == null) return;
        mc.hitResult = pick(entity, mc.player.blockInteractionRange(), mc.player.entityInteractionRange(), partialTicks);
        mc.crosshairPickEntity = mc.hitResult instanceof net.minecraft.world.phys.EntityHitResult hit ? hit.getEntity() : null;
    }

    /**
     * The nearest pickable entity the look crosses within [entityRange], if no block stands nearer;
     * else the block looked at within [blockRange]; else a miss where the look ends.
     */
    private net.minecraft.world.phys.HitResult pick(net.minecraft.world.entity.Entity entity, double blockRange, double entityRange, float partialTicks) {
        double range = Math.max(blockRange, entityRange);
        net.minecraft.world.phys.Vec3 eye = entity.getEyePosition(partialTicks);
        net.minecraft.world.phys.Vec3 end = eye.add(entity.getViewVector(partialTicks).scale(range));
        net.minecraft.world.phys.HitResult block = entity.pick(range, partialTicks, false);
        double nearest = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? range * range : block.getLocation().distanceToSqr(eye);
        net.minecraft.world.phys.EntityHitResult hitEntity = null;
        for (net.minecraft.world.entity.Entity other : entity.level().getEntities(entity, new net.minecraft.world.phys.AABB(eye, end).inflate(1.0))) {
            if (!other.isPickable()) continue;
            java.util.Optional<net.minecraft.world.phys.Vec3> at = other.getBoundingBox().clip(eye, end);
            if (at.isPresent() && at.get().distanceToSqr(eye) < nearest) {
                nearest = at.get().distanceToSqr(eye);
                hitEntity = new net.minecraft.world.phys.EntityHitResult(other, at.get());
            }
        }
        if (hitEntity != null && nearest <= entityRange * entityRange) return hitEntity;
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS && nearest <= blockRange * blockRange) return block;
        net.minecraft.world.phys.Vec3 look = entity.getViewVector(partialTicks);
        return net.minecraft.world.phys.BlockHitResult.miss(end, net.minecraft.core.Direction.getApproximateNearest(look.x, look.y, look.z), net.minecraft.core.BlockPos.containing(end));
    }
}
