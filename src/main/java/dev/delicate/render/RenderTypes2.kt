/*
 * Supplies the render types and lines pipeline for delicate's depth-tested and see-through
 * geometry. It prefers the EspPipelines variants whenever PostProcessor reports them usable.
 * Otherwise it falls back to vanilla pipelines, or to registered copies of them with depth turned
 * off. Pipelines and types are built lazily on first access, so each registration and creation
 * happens once, when a getter first needs it.
 */
package dev.delicate.render

import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import dev.delicate.render.gpu.EspPipelines
import dev.delicate.render.gpu.PostProcessor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.rendertype.LayeringTransform
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * RenderPearl wrappers for delicate-spawned rendering.
 */
object RenderTypes2 {

    /**
     * Depth compare always passes and the second flag is false; NoDepthPipeline copies use this
     * instead of their source pipeline's depth state.
     */
    private val NO_DEPTH_STATE = DepthStencilState(CompareOp.ALWAYS_PASS, false)

    /**
     * Registered under the delicate namespace on first use only, since lazy runs its initializer
     * once.
     */
    private val linesNoDepthPipeline by lazy {
        registerPipeline(RenderPipelines.LINES_TRANSLUCENT_NO_DEPTH_WRITE, "rendertype_lines_no_depth")
    }
    private val smoothLinesNoDepthType by lazy {
        RenderType.create("delicate_smooth_lines_no_depth", createSetup(EspPipelines.espLinesNoDepth))
    }
    private val linesNoDepthType by lazy {
        RenderType.create("delicate_lines_no_depth", createSetup(linesNoDepthPipeline))
    }
    private val quadsNoDepthPipeline by lazy {
        registerPipeline(RenderPipelines.DEBUG_QUADS, "rendertype_quads_no_depth")
    }
    private val quadsNoDepthType by lazy {
        RenderType.create("delicate_quads_no_depth", createSetup(quadsNoDepthPipeline))
    }

    private val smoothLinesDepthType by lazy {
        RenderType.create("delicate_smooth_lines_depth", createSetup(EspPipelines.espLinesDepth))
    }
    /**
     * Depth variants use the vanilla pipelines directly, keeping those pipelines' own depth state.
     */
    private val linesDepthType by lazy {
        RenderType.create("delicate_lines_depth", createSetup(RenderPipelines.LINES_TRANSLUCENT_NO_DEPTH_WRITE))
    }
    private val quadsDepthType by lazy {
        RenderType.create("delicate_quads_depth", createSetup(RenderPipelines.DEBUG_QUADS))
    }

    private fun registerPipeline(pipeline: RenderPipeline, name: String): RenderPipeline =
        RenderPipelines.register(
            NoDepthPipeline(Identifier.fromNamespaceAndPath("delicate", name), pipeline)
        )

    /**
     * Every render type built here shares the view-offset Z layering transform.
     */
    private fun createSetup(pipeline: RenderPipeline): RenderSetup =
        RenderSetup.builder(pipeline)
            .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
            .createRenderSetup()

    /**
     * Usability is checked on each access, so the chosen pipeline can switch between calls if
     * PostProcessor's answer changes.
     */
    val linesPipeline: RenderPipeline get() = if (PostProcessor.isUsable(EspPipelines.espLinesNoDepth))
        EspPipelines.espLinesNoDepth
    else linesNoDepthPipeline

    fun getLinesNoDepthRenderType(): RenderType = if (PostProcessor.isUsable(EspPipelines.espLinesNoDepth))
        smoothLinesNoDepthType
    else linesNoDepthType
    /**
     * Quads have no smooth variant, so both quad getters return a fixed type.
     */
    fun getQuadsNoDepthRenderType(): RenderType = quadsNoDepthType

    fun getLinesDepthRenderType(): RenderType = if (PostProcessor.isUsable(EspPipelines.espLinesDepth))
        smoothLinesDepthType
    else linesDepthType
    fun getQuadsDepthRenderType(): RenderType = quadsDepthType

    // Copy of the given pipeline with depth testing and depth writes disabled
    private class NoDepthPipeline(
        identifier: Identifier,
        pipeline: RenderPipeline
    ) : RenderPipeline(
        identifier,
        pipeline.shaders,
        pipeline.shaderDefines,
        pipeline.bindGroupLayouts,
        pipeline.colorTargetStates.toTypedArray(),
        NO_DEPTH_STATE,
        pipeline.polygonMode,
        pipeline.isCull,
        pipeline.vertexFormatBindings.toTypedArray(),
        pipeline.primitiveTopology,
        pipeline.pushConstantSize(),
        pipeline.sortKey
    )
}
