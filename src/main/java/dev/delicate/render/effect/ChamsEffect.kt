package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.RenderPipeline

import dev.delicate.render.gpu.PostProcessor

import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.client.renderer.rendertype.RenderSetup
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.resources.Identifier

/**
 * Chams render types: a model's own render type turned into a flat-coloured one, drawn either
 * depth-tested ([DepthMode.VISIBLE]) or through walls ([DepthMode.HIDDEN]); and the chams pass that
 * submits the frame's marked entities, and the poses left behind, again in their look.
 */
object ChamsEffect {
    enum class DepthMode { HIDDEN, VISIBLE }

    /** The chams look on an entity's render state. */
    val dataKey: RenderStateDataKey<ChamsColors> = RenderStateDataKey.create { "delicate:chams" }

    /** Poses left behind, drawn rising and fading until their time is up. */
    val instances: MutableList<EffectInstance> = ArrayList()

    private var fadeDuration = 1500L

    private val settings = EffectSettings()

    private val collector = EffectCollector()

    /** How long a pose left behind takes to fade away, in milliseconds. */
    fun setFadeDuration(millis: Long) {
        fadeDuration = millis
    }

    /** The shading every chams pass is drawn with. */
    fun getSettings(): EffectSettings = settings

    /**
     * Submits again, through [parent], each entity of the frame that carries a chams look, in that
     * look, then each pose left behind, risen and faded by its age; the ones past their time are
     * dropped.
     */
    fun render(levelState: LevelRenderState, parent: SubmitNodeCollector) {
        val now = System.currentTimeMillis()
        instances.removeIf { now - it.startTime >= fadeDuration }
        collector.attach(parent, settings)
        try {
            for (state in levelState.entityRenderStates) {
                collector.colors = state.getData(dataKey) ?: continue
                submit(state, levelState, 0.0)
            }
            for (ghost in instances) {
                val age = (now - ghost.startTime).toFloat() / fadeDuration
                collector.colors = fade(ghost.look, 1f - age)
                submit(ghost.state, levelState, age * GHOST_RISE)
            }
        } finally {
            collector.detach()
        }
    }

    private fun submit(state: EntityRenderState, levelState: LevelRenderState, rise: Double) {
        val camera = levelState.cameraRenderState.pos
        Minecraft.getInstance().entityRenderDispatcher.submit(
            state, levelState.cameraRenderState, state.x - camera.x, state.y + rise - camera.y, state.z - camera.z, PoseStack(), collector,
        )
    }

    /** [look] with each alpha scaled by [share]. */
    private fun fade(look: ChamsColors, share: Float): ChamsColors {
        fun scaled(argb: Int) = ((argb ushr 24) * share).toInt() shl 24 or (argb and 0xFFFFFF)
        return ChamsColors(
            scaled(look.fillArgb), scaled(look.hiddenFillArgb), scaled(look.lineArgb), scaled(look.hiddenLineArgb),
            look.hasFill, look.hasLine,
        )
    }

    /** How far a pose left behind rises over its time, in blocks. */
    private const val GHOST_RISE = 1.0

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
