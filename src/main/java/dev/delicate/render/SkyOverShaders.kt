/*
 * Draws world geometry and the sky on top of an active Iris shader pack. captureFrame must run
 * first in each frame: it sets `active` and saves the projection, fog and clear color. While
 * `active` is set, wrapContext and wrapCollector send module submissions into the private
 * `submitStorage` and set `collectorUsed`. drawOverShaders later replays those submissions and can
 * render the sky into an offscreen target, then composite it over the main target. runHandPass
 * toggles Iris' hand flag through reflection, and every Iris lookup falls back to plain behaviour
 * when it fails.
 */
package dev.delicate.render

import com.mojang.blaze3d.ProjectionType
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.textures.GpuTextureView
import dev.delicate.DelicateMod
import dev.delicate.module.FaultHandler
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.render.gpu.PostProcessor
import dev.delicate.render.gpu.RenderTargetHolder
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.GameRenderer
import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.SkyRenderer
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher
import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.world.level.dimension.DimensionType
import org.joml.Vector4f
import java.lang.reflect.Field
import java.util.Optional
import java.util.OptionalDouble

/**
 * Draws delicate's collected world geometry and the over-shaders sky on top
 * of an active Iris shader pack.
 */
object SkyOverShaders {

    /**
     * Reflective check whether an Iris shader pack is in use; null when the
     * Iris API can't be found.
     */
    private val shaderPackCheck: (() -> Boolean)? by lazy { findShaderPackCheck() }

    /**
     * Iris' hand renderer instance and its `renderingSolid` field, found
     * reflectively; null when they can't be found.
     */
    private val handRenderingField: Pair<Any?, Field>? by lazy { findHandRenderingField() }

    /**
     * Set only by captureFrame; it gates wrapCollector, wrapContext, runHandPass and
     * drawOverShaders, each of which falls back to a no-op or pass-through when it is false.
     */
    private var active = false

    /** Collects all submissions (geometry modules draw into this). */
    private val submitStorage = SubmitNodeStorage()
    /**
     * Built on the first read of featureDispatcher and then reused for every frame.
     */
    private var dispatcherCache: FeatureRenderDispatcher? = null
    /**
     * Set when a collector was redirected into submitStorage; cleared in drawOverShaders or by the
     * flush at the start of captureFrame.
     */
    private var collectorUsed = false

    /* state captured in captureFrame */

    private var savedProjectionBuffer: GpuBufferSlice? = null
    /**
     * Default used until the first active frame is captured.
     */
    private var savedProjectionType: ProjectionType = ProjectionType.PERSPECTIVE
    private var savedFog: GpuBufferSlice? = null
    /**
     * Reused each frame; captureFrame forces alpha to 1, so the sky target is cleared to an opaque
     * fog color.
     */
    private val clearColor = Vector4f()

    /* sky over shaders */

    private val skyTarget = RenderTargetHolder("Delicate sky over shaders", true)

    /** Own sky renderer, drawing into [skyTarget]. */
    private var skyRenderer: SkyRenderer? = null

    /**
     * Lazy, so initPipeline can force creation at startup instead of on the first sky draw.
     */
    private val skyPipeline: RenderPipeline by lazy { createSkyPipeline() }

    val isActive get() = active

    /**
     * Needs the Minecraft instance and its game renderer to exist on first access, since the
     * dispatcher is built from their buffers, managers, font and render state.
     */
    private val featureDispatcher: FeatureRenderDispatcher
        get() {
            dispatcherCache?.let { return it }
            val minecraft = Minecraft.getInstance()
            val gameRenderer = minecraft.gameRenderer
            val newDispatcher = FeatureRenderDispatcher(
                gameRenderer.renderBuffers(),
                minecraft.modelManager,
                minecraft.atlasManager,
                minecraft.font,
                gameRenderer.gameRenderState()
            )
            dispatcherCache = newDispatcher
            return newDispatcher
        }

    fun initPipeline() {
        skyPipeline
    }

    /**
     * Checks whether a shader pack is active and, if so, captures the world
     * projection, the fog buffer and the fog color for the over-shaders pass.
     */
    fun captureFrame(fogBuffer: GpuBufferSlice, fogColor: Vector4f) {
        // Submissions that drawOverShaders did not consume get prepareFrame run on them and closed
        // unexecuted. Any failure there is swallowed so the frame can continue.
        if (collectorUsed) runCatching { featureDispatcher.prepareFrame(submitStorage).close() }
        collectorUsed = false

        // A missing Iris API (null check) or a throwing query both count as inactive.
        active = shaderPackCheck?.let { runCatching { it() }.getOrDefault(false) } ?: false
        if (!active) return

        // Saved now because drawOverShaders runs later, when the render system's projection and
        // fog may have changed.
        savedProjectionBuffer = RenderSystem.getProjectionMatrixBuffer()
        savedProjectionType = RenderSystem.getProjectionType()
        savedFog = fogBuffer
        clearColor.set(fogColor.x, fogColor.y, fogColor.z, 1f)
    }

    /**
     * Routes submissions into [submitStorage] while active and marks it as
     * used, so the geometry is drawn in [drawOverShaders].
     */
    fun wrapCollector(collector: SubmitNodeCollector): SubmitNodeCollector {
        // When inactive, the caller's own collector is returned unchanged and nothing is marked as
        // used.
        if (!active) return collector
        collectorUsed = true
        return submitStorage
    }

    /** Wraps [context] so its collector goes through [wrapCollector] while active. */
    fun wrapContext(context: LevelRenderContext): LevelRenderContext {
        return if (active) DelegatingRenderContext(context) else context
    }

    /**
     * Runs [render] once with Iris' `renderingSolid` flag set and once with it
     * cleared, then restores the flag.
     */
    fun runHandPass(render: () -> Unit) {
        // When inactive, or when the Iris field could not be found, render runs exactly once.
        if (!active) return render()
        val (holder, field) = handRenderingField ?: return render()
        // The previous flag value is kept so the finally block can restore it, even if either
        // render call throws.
        val previous = field.getBoolean(holder)
        try {
            field.setBoolean(holder, true)
            render()
            field.setBoolean(holder, false)
            render()
        } finally {
            field.setBoolean(holder, previous)
        }
    }

    /**
     * Draws the over-shaders sky and the collected submissions over the
     * pack's output.
     */
    fun drawOverShaders() {
        if (!active) return

        // A failing module getter is reported and counts as off, so it can't
        // take the rest of this pass down.
        val skyboxModule = ModuleRegistry.findModuleByClass(SkyboxModule::class.java)
        // A null module yields false without calling the getter.
        val overShaders = skyboxModule != null && try {
            skyboxModule.isOverShadersActive
        } catch (throwable: Throwable) {
            FaultHandler.handleModuleFailure(skyboxModule, throwable)
            false
        }
        // Snapshot taken before the flag is cleared, because drawing below depends on it.
        val drawSubmitted = collectorUsed
        if (!overShaders && !drawSubmitted) return

        // Cleared before drawing, so the next captureFrame will not flush the storage again even
        // if drawing throws.
        collectorUsed = false

        // The current fog and projection are backed up and the view matrix is pushed onto the
        // model-view stack. The finally block undoes all three in reverse.
        val poseStack = RenderSystem.getModelViewStack()
        val shaderFog = RenderSystem.getShaderFog()
        RenderSystem.backupProjectionMatrix()
        poseStack.pushMatrix().mul(ViewState.viewMatrix)
        try {
            savedProjectionBuffer?.let { RenderSystem.setProjectionMatrix(it, savedProjectionType) }
            savedFog?.let { RenderSystem.setShaderFog(it) }

            // Sky goes first, so submitted geometry lands on top of it.
            if (overShaders) drawSky()
            if (drawSubmitted) drawSubmits()
        } catch (throwable: Throwable) {
            DelicateMod.logger.error("Drawing over the shader pack failed", throwable)
        } finally {
            poseStack.popMatrix()
            RenderSystem.restoreProjectionMatrix()
            shaderFog?.let { RenderSystem.setShaderFog(it) }
        }
    }

    private fun drawSubmits() {
        val gameRenderer = Minecraft.getInstance().gameRenderer
        val mainRenderTarget = gameRenderer.mainRenderTarget()
        val colorTexture = mainRenderTarget.colorTextureView
        val depthTexture = mainRenderTarget.depthTextureView

        // `use` closes the prepared frame on every exit, including the early return below.
        featureDispatcher.prepareFrame(submitStorage).use {
            // Nothing is drawn when the main target lacks a color or depth view, or when nothing
            // was submitted.
            if (colorTexture == null || depthTexture == null || it.isEmpty()) {
                return
            }

            val device = RenderSystem.getDevice()
            val commandEncoder = device.createCommandEncoder()
            // Neither clear value is set, so the pass draws straight onto the pack's output and
            // tests against its depth.
            val renderPass = commandEncoder.createRenderPass(
                { targetLabel },
                colorTexture,
                Optional.empty(),
                depthTexture,
                OptionalDouble.empty()
            )

            renderPass.use { pass ->
                RenderSystem.bindDefaultUniforms(pass)
                // Execution order is solid, translucent, see-through, then always-on-top, so later
                // groups draw over earlier ones.
                it.executeSolid(pass)
                it.executeTranslucent(pass)
                it.executeSeeThrough(pass)
                it.executeAlwaysOnTop(pass)
            }
        }
    }

    /**
     * Renders the dimension's sky into [skyTarget] and composites it over the
     * main render target using its depth.
     */
    private fun drawSky() {
        val minecraft = Minecraft.getInstance()
        val levelRenderState = minecraft.gameRenderer.gameRenderState().levelRenderState
        val skyRenderState = levelRenderState.skyRenderState
        // The captured fog slice is what gets passed to the sky renderer; without a captured frame
        // no sky is drawn.
        val projectionBuffer = savedFog ?: return
        // Dimensions whose skybox is NONE get no over-shaders sky.
        if (skyRenderState.skybox == DimensionType.Skybox.NONE) return

        val mainTarget = minecraft.gameRenderer.mainRenderTarget()
        val depthView = mainTarget.depthTextureView ?: return

        val target = skyTarget.getOrCreateTarget()
        val colorTexture = target.colorTexture ?: return
        val depthTexture = target.depthTexture ?: return

        // The sky target is cleared to the fog color and a depth of 0.0 before the sky renderer
        // draws into it.
        RenderSystem.getDevice().createCommandEncoder()
            .clearColorAndDepthTextures(colorTexture, clearColor, depthTexture, 0.0)

        // The renderer is rebuilt on first use or when the level state asks for a reset, and the
        // old one is closed first.
        if (levelRenderState.shouldResetSkyRenderer || skyRenderer == null) {
            skyRenderer?.close()
            skyRenderer = SkyRenderer(minecraft.textureManager, minecraft.atlasManager, target)
        }
        skyRenderer?.render(projectionBuffer, skyRenderState)

        val colorView = target.colorTextureView ?: return
        // The sky color and the main target's depth are both sampled, so the composite pass can
        // decide per pixel where sky shows through.
        PostProcessor.drawFullscreen("Delicate sky over shaders", skyPipeline, mainTarget, false) { setSkyUniforms(colorView, depthView, it) }
    }

    /**
     * Runs once through the lazy property. Each later check is a reflective invocation, and any
     * lookup exception yields null.
     */
    private fun findShaderPackCheck(): (() -> Boolean)? = runCatching {
        val irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi")
        val api = irisApi.getMethod("getInstance").invoke(null)
        val query = irisApi.getMethod("isShaderPackInUse")
        val check: () -> Boolean = { query.invoke(api) as Boolean }
        check
    }.getOrNull()

    /**
     * The declared field is made accessible so runHandPass can read and write it on the INSTANCE
     * object; any failure yields null.
     */
    private fun findHandRenderingField(): Pair<Any?, Field>? = runCatching {
        val handRendererClass = Class.forName("net.irisshaders.iris.pathways.HandRenderer")
        val instance = handRendererClass.getField("INSTANCE").get(null)
        val field = handRendererClass.getDeclaredField("renderingSolid")
        field.isAccessible = true
        instance to field
    }.getOrNull()

    /**
     * Declares the two samplers that setSkyUniforms binds.
     */
    private fun createSkyPipeline(): RenderPipeline = PostProcessor.createPipeline(
        "sky_over_shaders",
        "post/sky_over_shaders",
        listOf("SkySampler", "DepthSampler"),
        emptyList()
    )

    /**
     * Both textures use nearest-clamp sampling, so the composite reads exact texels without
     * filtering across edges.
     */
    private fun setSkyUniforms(sky: GpuTextureView, depth: GpuTextureView, pass: RenderPass) {
        pass.setUniform("SkySampler", sky, PostProcessor.getNearestClampSampler())
        pass.setUniform("DepthSampler", depth, PostProcessor.getNearestClampSampler())
    }

    /**
     * Only the collector is redirected through wrapCollector; every other accessor forwards to the
     * wrapped context.
     */
    private class DelegatingRenderContext(private val delegate: LevelRenderContext) : LevelRenderContext {
        override fun submitNodeCollector(): SubmitNodeCollector = wrapCollector(delegate.submitNodeCollector())

        override fun poseStack(): PoseStack = delegate.poseStack()

        override fun sectionsToRender(): ChunkSectionsToRender? = delegate.sectionsToRender()

        override fun gameRenderer(): GameRenderer = delegate.gameRenderer()

        override fun levelRenderer(): LevelRenderer = delegate.levelRenderer()

        override fun levelState(): LevelRenderState = delegate.levelState()
    }

    /**
     * Label given to the render pass in drawSubmits.
     */
    private const val targetLabel = "Delicate over shaders"
}
