/*
 * Draws the nebula sky as one quad through a pipeline whose shader reads a uniform block of four
 * vec4s and one sampled image. `updateTextures` has to run before `render` can draw. It creates
 * the blank fallback texture once and chooses the current sky image, and `render` returns false
 * until that fallback exists. `render` reads the `SkyboxModule` settings and uploads them in the
 * order that `declareUniformSize` reserves. It then hands the pipeline, the uniform slice and the
 * image binding to `QuadDrawer`.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.buffers.Std140SizeCalculator
import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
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
import dev.delicate.util.SkyboxManager
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier

object NebulaSkyRenderer {
    private val shaderId = Identifier.fromNamespaceAndPath("delicate", "core/nebula_sky")

    /**
     * Lazy, so the pipeline is built and registered with `PostProcessor` on the first call to
     * `isAvailable` or `render`.
     */
    private val pipeline by lazy { buildPipeline() }

    /**
     * The size lambda has to match `writeUniforms`: four vec4s on each side, which is 64 bytes in
     * std140.
     */
    private val uniformBuffer = UniformBuffer("Delicate nebula sky") { calc -> declareUniformSize(calc) }

    /**
     * Created once by the first `updateTextures` call and kept for the object's lifetime.
     */
    private var blankTexture: DynamicTexture? = null
    /**
     * Replaced on every `updateTextures` call, and null whenever the skybox is not showing an
     * image.
     */
    private var skyTexture: DynamicTexture? = null

    fun isAvailable(): Boolean = PostProcessor.isUsable(pipeline)

    fun updateTextures(skybox: SkyboxModule) {
        if (blankTexture == null) {
            val image = NativeImage(1, 1, false)
            image.setPixel(0, 0, -0x1)
            blankTexture = DynamicTexture(::blankTextureName, image)
        }

        skyTexture = if (skybox.isImageSkyActive()) SkyboxManager.loadSkybox(skybox.image.selected) else null
    }

    /**
     * Returns false without drawing if the module is missing, the pipeline is unusable or
     * `updateTextures` has never run. Otherwise it returns whatever `QuadDrawer` reports.
     */
    fun render(target: GpuBuffer, pass: RenderPass): Boolean {
        val skybox = ModuleRegistry.findModuleByClass<SkyboxModule>(SkyboxModule::class.java) ?: return false

        if (!isAvailable()) {
            return false
        }

        val fallback = blankTexture ?: return false
        val skyTexture = this.skyTexture
        // 0 = no image, 1 = regular image, 2 = wide image
        val selectedStyle = if (skyTexture == null) 0f else if (SkyboxManager.isWide) 2f else 1f
        val style = skybox.getSelectedStyle()

        // `SkyImage` is always bound, so with no loaded sky image the blank texture fills the slot
        // while `selectedStyle` stays 0.
        val sampleTexture = skyTexture ?: fallback
        // The block is uploaded again on every draw so the time and the module values stay
        // current.
        val uniforms: GpuBufferSlice = uniformBuffer.upload { builder -> writeUniforms(skybox, selectedStyle, style, builder) }

        // `"NebulaStyle"` must match the uniform name declared in the bind group layout.
        return QuadDrawer.drawQuad(pipeline, target, pass, "NebulaStyle", uniforms) { draw -> bindSkyImage(sampleTexture, draw) }
    }

    private fun buildPipeline(): RenderPipeline {
        return PostProcessor.register(
            RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/nebula_sky"))
                .withVertexShader(shaderId)
                .withFragmentShader(shaderId)
                .withBindGroupLayout(
                    BindGroupLayout.builder()
                        .withUniform("NebulaStyle", UniformType.UNIFORM_BUFFER)
                        .withUniform("SkyImage", UniformType.COMBINED_IMAGE_SAMPLER)
                        .build()
                )
                .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build()
        )
    }

    /**
     * Any value added to or removed from `writeUniforms` needs a matching put here, or the upload
     * no longer fits the reserved size.
     */
    private fun declareUniformSize(calculator: Std140SizeCalculator) {
        calculator
            .putVec4()
            .putVec4()
            .putVec4()
            .putVec4()
    }

    private fun blankTextureName(): String = "delicate skybox blank"

    private fun writeUniforms(
        skybox: SkyboxModule,
        selectedStyle: Float,
        style: SkyboxModule.SkyStyle,
        builder: Std140Builder
    ) {
        // In order: time, scale, brightness and image mode; colour and intensity; pulse, drift,
        // spin and sky speed; then animation and style index, with two zeros padding the last
        // vec4.
        builder
            .putVec4(
                FrameTicker.getTimeSeconds(),
                skybox.scale.value,
                skybox.skyBrightness.value,
                selectedStyle
            )
            .putVec4(
                style.red,
                style.green,
                style.blue,
                style.intensity
            )
            .putVec4(
                style.pulseRate,
                style.driftSpeed,
                style.spinSpeed,
                skybox.skySpeed.value
            )
            .putVec4(
                skybox.animation.value.toFloat(),
                style.index.toFloat(),
                0f,
                0f
            )
    }

    /**
     * `"SkyImage"` must match the sampler name declared in the bind group layout.
     */
    private fun bindSkyImage(texture: DynamicTexture, draw: RenderPass) {
        draw.setUniform("SkyImage", texture.textureView, texture.sampler)
    }
}
