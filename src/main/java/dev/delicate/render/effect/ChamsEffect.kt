package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.delicate.render.gpu.PostProcessor

import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * Chams render types: a model's own render type turned into a flat-coloured one, drawn either
 * depth-tested ([DepthMode.VISIBLE]) or through walls ([DepthMode.HIDDEN]).
 */
object ChamsEffect {
    enum class DepthMode { HIDDEN, VISIBLE }

    private val shaderId = Identifier.fromNamespaceAndPath("delicate", "core/chams")

    // One pipeline per depth mode and culling choice, registered on first use.
    private val pipelines = HashMap<Pair<DepthMode, Boolean>, RenderPipeline>()

    // Derived types per base type, depth mode, culling and sorting, so each is created once.
    private val renderTypes = HashMap<RenderTypeKey, RenderType>()

    private data class RenderTypeKey(val base: RenderType, val mode: DepthMode, val cull: Boolean, val sorted: Boolean)

    /** Whether the chams pipelines can draw (compiled, none failed). */
    fun shouldRender(): Boolean = DepthMode.entries.all { PostProcessor.isUsable(pipeline(it, true)) && PostProcessor.isUsable(pipeline(it, false)) }

    /**
     * The chams form of [base] for [mode]; [cull] drops back faces and [sorted] sorts the
     * translucent geometry on upload. Null while its pipeline is not usable.
     */
    fun getRenderType(base: RenderType, mode: DepthMode, cull: Boolean, sorted: Boolean): RenderType? {
        val pipeline = pipeline(mode, cull)
        if (!PostProcessor.isUsable(pipeline)) return null
        return renderTypes.getOrPut(RenderTypeKey(base, mode, cull, sorted)) {
            val setup = RenderSetup.builder(pipeline)
            RenderType.create(
                "delicate_chams_${mode.name.lowercase()}_$base",
                (if (sorted) setup.sortOnUpload() else setup).createRenderSetup(),
            )
        }
    }

    private fun pipeline(mode: DepthMode, cull: Boolean): RenderPipeline = pipelines.getOrPut(mode to cull) {
        // Visible parts pass the (reversed) depth test; hidden ones are drawn whatever is in front.
        val compare = if (mode == DepthMode.VISIBLE) CompareOp.GREATER_THAN_OR_EQUAL else CompareOp.ALWAYS_PASS
        val name = "chams_${mode.name.lowercase()}" + if (cull) "_cull" else ""
        PostProcessor.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/$name"))
                .withVertexShader(shaderId)
                .withFragmentShader(shaderId)
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(DepthStencilState(compare, false))
                .withCull(cull)
                .build()
        )
    }
}
