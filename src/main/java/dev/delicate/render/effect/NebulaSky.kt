package dev.delicate.render.effect

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.vertex.DefaultVertexFormat
import com.mojang.renderpearl.api.buffers.GpuBuffer
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.pipeline.BindGroupLayout
import com.mojang.renderpearl.api.pipeline.BlendFunction
import com.mojang.renderpearl.api.pipeline.ColorTargetState
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import com.mojang.renderpearl.api.pipeline.UniformType
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.render.Skybox
import dev.delicate.render.gpu.GpuFrame
import dev.delicate.render.gpu.PostPipelines
import dev.delicate.render.gpu.UniformBlock
import dev.delicate.util.SkyboxImages
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.resources.Identifier

/**
 * The procedural nebula skybox, drawn on the [SkyCube] through the `core/nebula_sky` shader.
 * Parameters come from the Skybox module's active Nebula preset and its scale, brightness, speed
 * and animation settings; the module's image, when active, is bound as `SkyImage` — see [prepare].
 */
object NebulaSky {
    /**
     * One identifier names both the vertex and the fragment shader.
     */
    private val SHADER = Identifier.fromNamespaceAndPath("delicate", "core/nebula_sky")

    /**
     * Built on first use, so available and render trigger the pipeline build.
     */
    private val pipeline: RenderPipeline by lazy {
        val snippets = arrayOf<RenderPipeline.Snippet>(RenderPipelines.MATRICES_FOG_SNIPPET)
        PostPipelines.track(
            RenderPipeline.builder(*snippets)
                .withLocation(Identifier.fromNamespaceAndPath("delicate", "pipeline/nebula_sky"))
                .withVertexShader(SHADER)
                .withFragmentShader(SHADER)
                .withBindGroupLayout(
                    BindGroupLayout.builder()
                        .withUniform("NebulaStyle", UniformType.UNIFORM_BUFFER)
                        .withUniform("SkyImage", UniformType.COMBINED_IMAGE_SAMPLER)
                        .build(),
                )
                .withColorTargetState(ColorTargetState(BlendFunction.TRANSLUCENT))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .build(),
        )
    }

    /**
     * Four vec4s, 16 floats in all; render must write them in this same count and order.
     */
    private val styleBlock = UniformBlock("Delicate nebula sky") { builder ->
        builder.putVec4().putVec4().putVec4().putVec4()
    }

    /** White 1x1 fallback bound in place of [picture] so the sampler always has a texture. */
    private var blank: DynamicTexture? = null

    /** Overlay texture for [render], picked by [prepare]; null when no image is active. */
    private var picture: DynamicTexture? = null

    val available: Boolean get() = PostPipelines.usable(pipeline)

    /**
     * Creates the blank fallback texture once and picks the overlay picture for this frame;
     * no picture when the module's image is not active.
     */
    fun prepare(module: Skybox) {
        // The fallback is created on the first call only and kept for later frames.
        if (blank == null) {
            // 0xFFFFFFFF.toInt() is -1, opaque white.
            blank = DynamicTexture({ "delicate skybox blank" }, NativeImage(1, 1, false).apply { setPixel(0, 0, 0xFFFFFFFF.toInt()) })
        }
        // Picked anew on every call, so turning the image off clears it the next frame.
        picture = if (module.imageActive()) SkyboxImages.texture(module.nebulaImage.current) else null
    }

    /** Draws the nebula sky for this frame; false when it can't be drawn. */
    fun render(cube: GpuBuffer, pass: RenderPass): Boolean {
        // Also false when prepare has never run, because blank is still null.
        val module = ModuleManager.getModule(Skybox::class.java) ?: return false
        if (!available) return false
        val blank = this.blank ?: return false

        // Overlay mode: 0 = no image, 1 = image, 2 = panoramic image.
        val picture = this.picture
        // For example, an active image while SkyboxImages.panorama is set gives mode 2.
        val overlayMode = if (picture == null) 0f else if (SkyboxImages.panorama) 2f else 1f

        val preset = module.nebulaPreset()
        // Layout: time, scale, brightness, mode; preset colour and stars; background colour and
        // speed; animation, pattern and two zero pads.
        val slice = styleBlock.write { builder ->
            builder
                .putVec4(GpuFrame.seconds(), module.nebulaScale.value, module.nebulaBrightness.value, overlayMode)
                .putVec4(preset.r, preset.g, preset.b, preset.stars)
                .putVec4(preset.backgroundR, preset.backgroundG, preset.backgroundB, module.nebulaSpeed.value)
                .putVec4(module.nebulaAnimation.value.toFloat(), preset.pattern, 0f, 0f)
        }

        // The sampler is always bound, with the blank texture standing in when no image is active.
        val texture = picture ?: blank
        return SkyCube.draw(pipeline, cube, pass, "NebulaStyle", slice) {
            it.setUniform("SkyImage", texture.textureView, texture.sampler)
        }
    }
}
