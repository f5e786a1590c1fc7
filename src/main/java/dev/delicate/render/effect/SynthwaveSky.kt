/*
 * Draws a synthwave sky backdrop through its own render pipeline, with uniforms taken from the
 * SkyboxModule settings. The pipeline is built and registered with PostProcessor lazily, on the
 * first read of isSupported or the first call to render. After that, render packs the elapsed time
 * and the module values into a two-vec4 uniform block. It then hands the pipeline, the two given
 * arguments and that block to QuadDrawer.drawQuad.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.buffers.Std140Builder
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
import dev.delicate.render.gpu.FrameTicker
import dev.delicate.render.gpu.PostProcessor
import dev.delicate.render.gpu.UniformBuffer
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.resources.Identifier

/**
 * Synthwave sky backdrop drawn with its own pipeline, styled by the
 * [SkyboxModule] settings.
 */
object SynthwaveSky {
    /**
     * One identifier serves as both the vertex and the fragment shader location in createPipeline.
     */
    private val shaderLocation = Identifier.fromNamespaceAndPath("delicate", "core/synthwave_sky")
    /**
     * lazy defers building until first use, and createPipeline registers the pipeline with
     * PostProcessor, so registration happens once when the build succeeds.
     */
    private val pipeline: RenderPipeline by lazy { createPipeline() }
    /**
     * Layout of the SynthwaveStyle block is two std140 vec4s, 32 bytes in all; writeUniforms must
     * write values in this same order and count.
     */
    private val uniformLayout =
        UniformBuffer("Delicate synthwave style") { builder ->
            builder
                .putVec4() // time, sun, brightness, horizon glow
                .putVec4() // speed
        }

    /**
     * Reading this forces the lazy pipeline build, so the first check also registers the pipeline.
     */
    val isSupported: Boolean
        get() = PostProcessor.isUsable(pipeline)

    fun render(
        skyBuffer: GpuBuffer,
        skyIndexBuffer: RenderPass,
    ): Boolean {
        // Returns false without uploading anything when the module isn't registered or the
        // pipeline is unusable; the module lookup runs first.
        val module = ModuleRegistry.findModuleByClass(SkyboxModule::class.java) ?: return false
        if (!isSupported) return false
        // Uniforms are written again on every call, so changes to the time and the settings take
        // effect on the next render.
        val slice = uniformLayout.upload { builder -> writeUniforms(module, builder) }

        // The uniform name passed here must match the one declared in the bind group layout of
        // createPipeline.
        return QuadDrawer.drawQuad(pipeline, skyBuffer, skyIndexBuffer, "SynthwaveStyle", slice)
    }

    private fun createPipeline(): RenderPipeline {
        val created =
            RenderPipeline
                .builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/synthwave_sky"))
                .withVertexShader(shaderLocation)
                .withFragmentShader(shaderLocation)
                .withBindGroupLayout(
                    BindGroupLayout
                        .builder()
                        .withUniform("SynthwaveStyle", UniformType.UNIFORM_BUFFER)
                        .build(),
                ).withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        // The pipeline that PostProcessor.register returns is the one cached by the lazy property,
        // not the raw built one.
        return PostProcessor.register(created)
    }

    private fun writeUniforms(
        module: SkyboxModule,
        builder: Std140Builder,
    ) {
        // Example: time 12.5 s, sun 0.8, brightness 1.0, glow 0.3 and speed 2 give (12.5, 0.8,
        // 1.0, 0.3) and (2, 0, 0, 0); the three zeros fill out the second vec4.
        builder
            .putVec4(
                FrameTicker.getTimeSeconds(),
                module.sun.value.toFloat(),
                module.brightness.value.toFloat(),
                module.horizonGlow.value.toFloat(),
            )
            .putVec4(module.speed.value.toFloat(), 0f, 0f, 0f)
    }
}
