package dev.delicate.render.gpu

import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.GpuFormat
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.BlendFactor
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.UniformType
import com.mojang.renderpearl.api.textures.FilterMode
import com.mojang.renderpearl.api.textures.GpuSampler
import dev.delicate.DelicateMod
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier
import org.joml.Vector4fc
import java.util.Optional

/**
 * Shared plumbing for the effects that run as fullscreen post-processing passes: pipeline
 * creation, registration and deferred compilation.
 */
object PostProcessor {

    /** Standard "over" blend used to composite an effect's color onto the game framebuffer. */
    val standardBlend: BlendFunction = BlendFunction(
        BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA,
        BlendFactor.ZERO, BlendFactor.ONE,
    )

    /**
     * Vertex shader shared by every fullscreen pass made by createPipeline.
     */
    private val screenQuadShader: Identifier = Identifier.withDefaultNamespace("core/screenquad")

    /**
     * Registry of all generated pipelines, for batch compilation via [enableAndCompileAll].
     * Populated by [register].
     */
    private val registeredPipelines = LinkedHashSet<RenderPipeline>()

    /** Locations of pipelines that failed to compile; [compileIfReady] skips them. */
    private val compileFailurePipelines = HashSet<Identifier>()

    /** Set by [enableAndCompileAll]; until then pipelines are only registered, not compiled. */
    private var compileEnabled: Boolean = false

    /**
     * The order of names in each list sets the binding order, with samplers ahead of uniform
     * buffers.
     */
    fun createPipeline(
        name: String,
        fragmentName: String,
        samplers: List<String>,
        uniformBuffers: List<String>,
        blend: BlendFunction? = null,
    ): RenderPipeline {
        // One bind group: the samplers first, then the uniform buffers.
        val layout: BindGroupLayout = BindGroupLayout.builder().also { builder ->
            samplers.forEach { builder.withUniform(it, UniformType.COMBINED_IMAGE_SAMPLER) }
            uniformBuffers.forEach { builder.withUniform(it, UniformType.UNIFORM_BUFFER) }
        }.build()
        val colorTarget = if (blend == null) {
            ColorTargetState.DEFAULT
        } else {
            // An explicit blend also fixes the target format to RGBA8_UNORM.
            ColorTargetState(
                Optional.of(blend),
                GpuFormat.RGBA8_UNORM,
                7,
            )
        }
        // Starts from the post-processing snippet, then overrides shaders, layout and color
        // target.
        val pipeline = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/$name"))
            .withVertexShader(screenQuadShader)
            .withFragmentShader(Identifier.fromNamespaceAndPath("delicate", fragmentName))
            .withBindGroupLayout(layout)
            .withColorTargetState(colorTarget)
            .build()
        // Registered so enableAndCompileAll can compile it later if compilation is still off.
        return register(pipeline)
    }

    /**
     * Registers a custom pipeline and compiles it right away once compilation is enabled.
     * Returns the pipeline unchanged so it can drop straight into a `by lazy` definition.
     */
    fun register(pipeline: RenderPipeline): RenderPipeline {
        // As a set, a pipeline registered twice is stored once; compile order follows first
        // registration.
        registeredPipelines += pipeline
        if (compileEnabled) {
            // A failure here is only recorded; the pipeline is still returned, and isUsable
            // reports it.
            compile(pipeline)
        }
        return pipeline
    }

    /** Whether compilation is enabled and [pipeline] has not failed to compile. */
    fun isUsable(pipeline: RenderPipeline): Boolean =
        compileEnabled && pipeline.location !in compileFailurePipelines

    /**
     * Returns [pipeline]'s compiled form, or null when it is not usable.
     */
    fun compileIfReady(pipeline: RenderPipeline): CompiledRenderPipeline? {
        // A pipeline that already failed returns null without another attempt; only
        // enableAndCompileAll retries it.
        if (!isUsable(pipeline)) return null
        return compile(pipeline)
    }

    /**
     * Enables pipeline compilation, forgets earlier failures and compiles all registered
     * pipelines.
     */
    fun enableAndCompileAll() {
        compileEnabled = true
        // Clearing before the loop lets each pipeline that fails again be logged once more.
        compileFailurePipelines.clear()
        for (p in registeredPipelines) {
            compile(p)
        }
    }

    private fun compile(pipeline: RenderPipeline): CompiledRenderPipeline? {
        val compiled = try {
            // A thrown exception is handled the same way as a null result.
            RenderSystem.getCompiledPipelineNullable(pipeline)
        } catch (e: Exception) {
            DelicateMod.logger.error("Pipeline {} threw while compiling", pipeline.location, e)
            null
        }
        // Warn only once per failed pipeline. Later calls skip it via the `isUsable` check.
        if (compiled == null && pipeline.location !in compileFailurePipelines) {
            compileFailurePipelines += pipeline.location
            DelicateMod.logger.error("Pipeline {} failed to compile; effects using it are disabled", pipeline.location)
        }
        return compiled
    }

    fun getNearestClampSampler(): GpuSampler = RenderSystem.getSamplerCache()
        .getClampToEdge(FilterMode.NEAREST)

    /**
     * Runs a fullscreen-triangle pass with [pipeline] into [target]. When [fade] is set the target
     * is cleared to transparent black first; [scissor] (`[left, top, right, bottom]`) limits the
     * drawn area. Returns false if the pipeline is not usable or the target has no color view.
     */
    fun drawFullscreen(
        name: String,
        pipeline: RenderPipeline,
        target: RenderTarget,
        fade: Boolean,
        scissor: IntArray? = null,
        body: (RenderPass) -> Unit,
    ): Boolean {
        val compiled = compileIfReady(pipeline) ?: return false
        val targetView = target.colorTextureView ?: return false
        val encoder = RenderSystem.getDevice().createCommandEncoder()
        // Without fade no clear is passed, so the target's existing contents stay under the new
        // draw.
        val clear = if (fade) Optional.of<Vector4fc>(RenderTargetHolder.clearColor) else Optional.empty<Vector4fc>()
        encoder.createRenderPass({ name }, targetView, clear).use { pass ->
            pass.setPipeline(compiled)
            RenderSystem.bindDefaultUniforms(pass)
            // Scissor y is bottom-left origin; the rect is [l, t, r, b] with top-left origin.
            if (scissor != null) {
                // Each upper edge is clamped to at least its lower edge, so an inverted rect
                // becomes empty. Example: 1920x1080 target, [100, 50, 300, 250] gives
                // enableScissor(100, 830, 200, 200).
                val sx0 = scissor[0].coerceIn(0, target.width)
                val sx1 = scissor[2].coerceIn(sx0, target.width)
                val sy0 = scissor[1].coerceIn(0, target.height)
                val sy1 = scissor[3].coerceIn(sy0, target.height)
                // An empty rect skips body and draw but still reports success.
                if (sx1 <= sx0 || sy1 <= sy0) return true
                pass.enableScissor(sx0, target.height - sy1, sx1 - sx0, sy1 - sy0)
            }
            body(pass)
            // Three vertices: one fullscreen triangle.
            pass.draw(3, 1, 0, 0)
        }
        return true
    }

}
