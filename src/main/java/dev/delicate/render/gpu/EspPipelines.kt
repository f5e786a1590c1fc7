/*
 * Builds six render pipelines for ESP lines and fills. Each one copies its vertex binding,
 * topology, culling, first color target and bind groups from an engine template, then swaps in the
 * mod's own shader. Line variants use the translucent no-depth-write lines template, and fill
 * variants use the debug quads template. Each comes in a form that reuses the template's
 * depth-stencil state and a form that uses alwaysPassState. All six are lazy and go through
 * PostProcessor.register, and initAll forces them so they are registered up front.
 */
package dev.delicate.render.gpu

import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.CompareOp
import com.mojang.renderpearl.api.pipeline.DepthStencilState
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.UniformType
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier

object EspPipelines {

    private val espLinesShader =
        Identifier.fromNamespaceAndPath("delicate", "core/esp_lines")
    private val espFillShader =
        Identifier.fromNamespaceAndPath("delicate", "core/esp_fill")

    /**
     * The ALWAYS_PASS compare lets geometry draw whatever the depth buffer already holds; all
     * three no-depth variants share this instance.
     */
    val alwaysPassState: DepthStencilState = DepthStencilState(CompareOp.ALWAYS_PASS, false)

    /**
     * One shared layout holding a single uniform buffer named EspFade, appended only to the four
     * fade variants.
     */
    private val fadeLayout: BindGroupLayout = BindGroupLayout.builder()
        .withUniform("EspFade", UniformType.UNIFORM_BUFFER)
        .build()

    /**
     * Returns the same engine constant on every call; it is the template for all four line
     * variants.
     */
    private fun basePipeline(): RenderPipeline = RenderPipelines.LINES_TRANSLUCENT_NO_DEPTH_WRITE

    /**
     * Builds an ESP line or fill pipeline from [template]'s vertex binding, topology, culling,
     * first color target and bind groups, using [shader] for both stages. With [fade] the
     * `EspFade` uniform layout and the `FADE` shader define are added. The result is registered
     * with [PostProcessor.register].
     */
    private fun buildPipeline(
        template: RenderPipeline,
        name: String,
        shader: Identifier,
        depthState: DepthStencilState?,
        fade: Boolean,
    ): RenderPipeline {
        // The location comes from name, so "esp_lines_depth" becomes
        // delicate:pipeline/esp_lines_depth. PostProcessor tracks compile failures by location, so
        // each name must differ. The !! throws if the template has no binding at index 0.
        val builder: RenderPipeline.Builder = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/$name"))
            .withVertexShader(shader)
            .withFragmentShader(shader)
            .withVertexBinding(0, template.getVertexFormatBinding(0)!!)
            .withPrimitiveTopology(template.primitiveTopology)
            .withCull(template.isCull)
        // Only the template's first color target is copied; if it has none, the builder's default
        // stays.
        template.colorTargetStates.firstOrNull()?.let { builder.withColorTargetState(it) }
        // The template's layouts keep their own order, so the fade layout, when added, follows
        // them.
        template.bindGroupLayouts.forEach(builder::withBindGroupLayout)
        if (fade) {
            // Append the fade uniform layout after the template's own layouts.
            builder.withBindGroupLayout(fadeLayout)
                .withShaderDefine("FADE")
        }
        // A null depthState leaves the builder's default depth-stencil state.
        depthState?.let(builder::withDepthStencilState)
        // register hands back the same pipeline, compiling it at once only if enableAndCompileAll
        // has already run.
        return PostProcessor.register(builder.build())
    }

    /**
     * Each property builds and registers its pipeline on first read, then keeps returning the
     * cached value.
     */
    val espLinesNoDepth: RenderPipeline by lazy { createEspLinesNoDepth() }
    val espLinesDepth: RenderPipeline by lazy { createEspLinesDepth() }
    val espLinesFadeNoDepth: RenderPipeline by lazy { createEspLinesFadeNoDepth() }
    val espLinesFadeDepth: RenderPipeline by lazy { createEspLinesFadeDepth() }
    val espFillFadeNoDepth: RenderPipeline by lazy { createEspFillFadeNoDepth() }
    val espFillFadeDepth: RenderPipeline by lazy { createEspFillFadeDepth() }

    /** Eagerly initializes all ESP pipelines. */
    fun initAll() {
        // Reading a property is enough to run its lazy initializer; later calls change nothing.
        espLinesNoDepth
        espLinesDepth
        espLinesFadeNoDepth
        espLinesFadeDepth
        espFillFadeNoDepth
        espFillFadeDepth
    }

    private fun createEspLinesNoDepth(): RenderPipeline =
        buildPipeline(basePipeline(), "esp_lines_no_depth", espLinesShader, alwaysPassState, fade = false)

    /**
     * Taking the template's own depth-stencil state lets nearer geometry hide these lines, as it
     * would for the template.
     */
    private fun createEspLinesDepth(): RenderPipeline =
        buildPipeline(basePipeline(), "esp_lines_depth", espLinesShader, basePipeline().depthStencilState, fade = false)

    private fun createEspLinesFadeNoDepth(): RenderPipeline =
        buildPipeline(basePipeline(), "esp_lines_fade_no_depth", espLinesShader, alwaysPassState, fade = true)

    private fun createEspLinesFadeDepth(): RenderPipeline =
        buildPipeline(
            basePipeline(),
            "esp_lines_fade_depth",
            espLinesShader,
            basePipeline().depthStencilState,
            fade = true,
        )

    /**
     * Fills exist only in fade form, and their topology and vertex binding come from DEBUG_QUADS.
     */
    private fun createEspFillFadeNoDepth(): RenderPipeline =
        buildPipeline(RenderPipelines.DEBUG_QUADS, "esp_fill_fade_no_depth", espFillShader, alwaysPassState, fade = true)

    private fun createEspFillFadeDepth(): RenderPipeline =
        buildPipeline(
            RenderPipelines.DEBUG_QUADS,
            "esp_fill_fade_depth",
            espFillShader,
            RenderPipelines.DEBUG_QUADS.depthStencilState,
            fade = true,
        )
}
