/*
 * Draws a sky gradient by filling a five-vec4 uniform block each call and passing it, with a
 * lazily built pipeline, to `QuadDrawer`. `render` finds the sky module, checks that the pipeline
 * is usable, and uploads three colors, the frame time and the module's settings. It then draws one
 * quad with that data bound as `GradientStyle`. The pipeline is registered with `PostProcessor`
 * only the first time `pipeline` is read, through `isAvailable` or `render`. The writes in
 * `render` must follow the layout declared for `styleBuffer`.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.UniformType

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.module.setting.ModColor
import dev.delicate.render.gpu.FrameTicker
import dev.delicate.render.gpu.PostProcessor
import dev.delicate.render.gpu.UniformBuffer

import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier

/**
 * A gradient sky drawn by the `core/gradient_sky` shader, styled by the sky module's colors and
 * settings and animated over the frame clock.
 */
internal object GradientSky {
    private val shaderId: Identifier = Identifier.fromNamespaceAndPath("delicate", "core/gradient_sky")

    /**
     * Lazy, so `PostProcessor.register` runs on first use of `pipeline` and not when the object
     * itself is initialized.
     */
    private val pipelineLazy: Lazy<RenderPipeline> = lazy {
        PostProcessor.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/gradient_sky"))
                .withVertexShader(shaderId)
                .withFragmentShader(shaderId)
                .withBindGroupLayout(
                    BindGroupLayout.builder()
                        .withUniform("GradientStyle", UniformType.UNIFORM_BUFFER)
                        .build(),
                )
                .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build(),
        )
    }
    private val pipeline: RenderPipeline get() = pipelineLazy.value

    /** The `GradientStyle` uniform block: five `vec4`s (three colors, then time and style values). */
    private val styleBuffer = UniformBuffer("Delicate gradient sky") { builder ->
        builder.putVec4().putVec4().putVec4().putVec4()
        // The fifth vec4 carries speed; the count and order of vectors here must match the
        // `putVec4` calls in `render`'s upload.
        builder.putVec4()
    }

    /** Whether the pipeline is usable. */
    val isAvailable: Boolean get() =
        PostProcessor.isUsable(pipeline)

    /**
     * Draws the gradient into [pass]. Returns false when the sky module is missing or the pipeline
     * is unusable; otherwise the draw's result.
     */
    fun render(buffer: GpuBuffer, pass: RenderPass): Boolean {
        // The lookup comes before `isAvailable`, so a missing module returns false without the
        // pipeline ever being built.
        val module = ModuleRegistry.findModuleByClass(SkyboxModule::class.java) ?: return false

        if (!isAvailable) return false

        val top = module.topColor.color
        val horizon = module.horizonTint.color
        val bottom = module.bottomColor.color

        // `upload` writes the vectors in order and returns the slice that `drawQuad` binds under
        // the `GradientStyle` name.
        val slice =
            styleBuffer.upload { builder ->
                builder.putVec4(redOf(top), greenOf(top), blueOf(top), 1F)
                // Alpha is always written as 1; only the red, green and blue channels are read
                // from each color setting.
                builder.putVec4(redOf(horizon), greenOf(horizon), blueOf(horizon), 1F)
                builder.putVec4(redOf(bottom), greenOf(bottom), blueOf(bottom), 1F)
                // x is the frame clock in seconds; y, z and w carry the starfield, aurora and
                // brightness settings as floats.
                builder.putVec4(
                    FrameTicker.getTimeSeconds(),
                    module.starfield.value.toFloat(),
                    module.aurora.value.toFloat(),
                    module.brightness.value.toFloat(),
                )
                // Only x holds a value (speed); the other three components are written as zero.
                builder.putVec4(module.speed.value.toFloat(), 0f, 0f, 0f)
            }

        return QuadDrawer.drawQuad(pipeline, buffer, pass, "GradientStyle", slice)
    }

    /**
     * Divides the channel by 255, so 255 gives 1.0 and 128 gives about 0.502.
     */
    private fun redOf(color: ModColor): Float = color.red / 255f

    private fun greenOf(color: ModColor): Float = color.green / 255f

    private fun blueOf(color: ModColor): Float = color.blue / 255f
}
