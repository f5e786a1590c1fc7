/*
 * Draws a soft outline and optional inner band around whatever is drawn into a mask render target,
 * compositing the result onto the main game target. Each call to render builds a distance field
 * from the mask in two fullscreen passes, first into a rows target and then into a field target; a
 * second field is built only when an inner width is set. A final composite pass samples the field
 * targets, a tiling glint texture and a packed style uniform. When animation is on, the mask is
 * first reduced to its parts that pass a depth test against terrain and scene depth. All targets,
 * uniform buffers and region arrays are single shared objects, so each call overwrites the
 * previous call's results.
 */
package dev.delicate.render.effect

import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
import com.mojang.renderpearl.api.commands.RenderPass
import com.mojang.renderpearl.api.textures.FilterMode
import com.mojang.renderpearl.api.textures.GpuTextureView

import dev.delicate.render.gpu.FrameTicker
import dev.delicate.render.gpu.PostProcessor
import dev.delicate.render.gpu.RenderTargetHolder
import dev.delicate.render.gpu.UniformBuffer

import kotlin.math.ceil

import net.minecraft.client.Minecraft
import net.minecraft.resources.Identifier

object SilhouetteRenderer {
    /**
     * Radius caps in pixels; the larger cap is used only when both extra thickness and extra
     * softness are positive.
     */
    const val BASE_MAX_RADIUS = 32
    const val EXTENDED_MAX_RADIUS = 48
    private val DISTANCE_X_PIPELINE = PostProcessor.createPipeline(
        "silhouette_distance_x",
        "post/silhouette_distance_x",
        listOf("InSampler"),
        listOf("DistanceConfig")
    )
    private val DISTANCE_Y_PIPELINE = PostProcessor.createPipeline(
        "silhouette_distance_y",
        "post/silhouette_distance_y",
        listOf("InSampler"),
        listOf("DistanceConfig")
    )
    private val COMPOSITE_PIPELINE = PostProcessor.createPipeline(
        "silhouette_composite",
        "post/silhouette_composite",
        listOf("InSampler", "InnerSampler", "GlintSampler"),
        listOf("SilhouetteStyle"),
        PostProcessor.standardBlend
    )
    private val VISIBLE_PIPELINE = PostProcessor.createPipeline(
        "silhouette_visible",
        "post/silhouette_visible",
        listOf("MaskSampler", "TerrainDepthSampler", "SceneDepthSampler"),
        emptyList()
    )
    private val GLINT_TEXTURE = Identifier.withDefaultNamespace("textures/misc/enchanted_glint_armor.png")

    private val HORIZONTAL_ROWS_TARGET = RenderTargetHolder("Delicate silhouette rows")
    private val HORIZONTAL_FIELD_TARGET = RenderTargetHolder("Delicate silhouette field")
    private val INNER_ROWS_TARGET = RenderTargetHolder("Delicate silhouette inner rows")
    private val INNER_FIELD_TARGET = RenderTargetHolder("Delicate silhouette inner field")
    private val VISIBLE_TARGET = RenderTargetHolder("Delicate silhouette visible")

    /**
     * Field order (texel size, radius, maximum field distance, direction flag) must match the put
     * calls in fillDistanceUniform.
     */
    private val DISTANCE_UNIFORM = UniformBuffer("Delicate silhouette distance") { layout ->
        layout.putVec2().putFloat().putFloat().putInt()
    }

    /**
     * Seventeen entries whose order and types must match, one for one, the put calls in render's
     * styleSlice upload and the shader's SilhouetteStyle block.
     */
    private val STYLE_UNIFORM = UniformBuffer("Delicate silhouette style") { layout ->
        layout.putVec4().putVec4().putVec2().putFloat()
            .putFloat().putFloat().putFloat().putFloat()
            .putFloat().putFloat().putInt()
            .putInt().putFloat().putFloat().putFloat()
            .putFloat().putFloat()
    }

    // Reused buffers for the padded draw regions.
    private val OUTER_REGION = IntArray(4)
    /**
     * Because these arrays are reused, a region returned by expandBounds stays valid only until
     * the next render call.
     */
    private val INNER_REGION = IntArray(4)

    /**
     * The visible pipeline is not checked here; if it cannot draw, renderVisibleMask returns null
     * and the unfiltered mask is used.
     */
    fun isSupported(): Boolean = PostProcessor.isUsable(DISTANCE_X_PIPELINE) &&
        PostProcessor.isUsable(DISTANCE_Y_PIPELINE) &&
        PostProcessor.isUsable(COMPOSITE_PIPELINE)

    /**
     * Draws nothing when the profile reports itself inactive.
     */
    fun renderFromContext(settings: SilhouetteSettings, profile: RenderEffects.ChamsTargetKind) {
        if (profile.isActive()) {
            render(settings, profile.target(), profile.region())
        }
    }

    /**
     * The mask's own drawn region is used only when the default mask target is passed; any other
     * target gets a null region, and the passes then cover the whole target.
     */
    fun render(settings: SilhouetteSettings,
               maskTarget: RenderTarget = RenderEffects.maskTarget(),
               renderedRegion: IntArray? = if (maskTarget === RenderEffects.maskTarget()) RenderEffects.maskRegion() else null) {
        if (!isSupported()) return

        // Falls back to the raw mask whenever the depth-filtered mask cannot be produced.
        val resolvedMask = if (settings.animated) (renderVisibleMask(maskTarget) ?: maskTarget) else maskTarget
        // Extra thickness widens the outward reach only while extra softness is positive; negative
        // inputs count as zero.
        val outwardSoftness = maxOf(settings.falloff.coerceAtLeast(0f),
            if (settings.extraSoftness > 0f) settings.extraThickness.coerceAtLeast(0f) else 0f)
        val maxExtent = settings.thickness.coerceAtLeast(0f) + outwardSoftness
        val distanceRadius = maxOf(maxExtent, settings.innerWidth.coerceAtLeast(0f))
        val maxRadius = if (settings.extraSoftness > 0f && settings.extraThickness > 0f) EXTENDED_MAX_RADIUS else BASE_MAX_RADIUS
        // Example with defaults: falloff 8 gives outwardSoftness 8, maxExtent 1.5 + 8 = 9.5,
        // distanceRadius 9.5, radius ceil(10.5) = 11 (under the cap of 32), and fieldMaxDistance
        // 12.
        val radius = ceil(distanceRadius + 1f).toInt().coerceIn(0, maxRadius)
        val fieldMaxDistance = radius + 1f
        // The region is treated as [minX, minY, maxX, maxY]; with radius 11, [100, 50, 200, 150]
        // becomes [78, 28, 222, 172] for the distance passes and [89, 39, 211, 161] for the
        // composite.
        val outerRegion = renderedRegion?.let { expandBounds(it, radius * 2, OUTER_REGION) }
        val innerRegion = renderedRegion?.let { expandBounds(it, radius, INNER_REGION) }

        // If either distance pass fails, the whole effect is skipped for this call.
        val horizontal = computeDistanceField(
            resolvedMask, HORIZONTAL_ROWS_TARGET, HORIZONTAL_FIELD_TARGET,
            radius, fieldMaxDistance, vertical = false, outerRegion
        ) ?: return

        // The second field is built with the direction flag set and is clipped to the same outer
        // region as the first.
        val vertical = if (settings.innerWidth > 0f) {
            computeDistanceField(
                resolvedMask, INNER_ROWS_TARGET, INNER_FIELD_TARGET,
                radius, fieldMaxDistance, vertical = true, outerRegion
            ) ?: return
        } else {
            // With no inner width, the one field target is bound to both composite samplers.
            horizontal
        }

        val mc = Minecraft.getInstance()
        val mainTarget = mc.gameRenderer.mainRenderTarget()
        val primaryColor = settings.primaryColor
        val secondaryColor = settings.secondaryColor
        val noiseTexture = mc.textureManager.getTexture(GLINT_TEXTURE).textureView
        // Primary colour alpha is forced to 1 while secondary keeps its own; enums go out as
        // ordinals, so reordering their constants changes what the shader receives.
        val styleSlice = STYLE_UNIFORM.upload { buffer -> buffer
            .putVec4(
                primaryColor.red / 255f,
                primaryColor.green / 255f,
                primaryColor.blue / 255f,
                1f
            )
            .putVec4(
                secondaryColor.red / 255f,
                secondaryColor.green / 255f,
                secondaryColor.blue / 255f,
                secondaryColor.alpha / 255f
            )
            .putVec2(mainTarget.width.toFloat(), mainTarget.height.toFloat())
            .putFloat(FrameTicker.getTimeSeconds())
            .putFloat(fieldMaxDistance)
            .putFloat(settings.thickness.coerceAtLeast(0f))
            .putFloat(settings.softness.coerceIn(0f, 1f))
            .putFloat(settings.falloff.coerceAtLeast(0f))
            .putFloat(settings.opacity.coerceAtLeast(0f))
            .putFloat(settings.patternAlpha.coerceIn(0f, 1f))
            .putInt(settings.pattern.ordinal)
            .putInt(settings.colorMode.ordinal)
            .putFloat(settings.animationSpeed)
            .putFloat(settings.innerWidth.coerceAtLeast(0f))
            .putFloat(if (settings.innerWidth > 0f) settings.innerOpacity.coerceAtLeast(0f) else 0f)
            .putFloat(if (settings.extraSoftness > 0f) settings.extraThickness.coerceAtLeast(0f) else 0f)
            .putFloat(if (settings.extraThickness > 0f) settings.extraSoftness.coerceAtLeast(0f) else 0f)
        }

        // Blends onto the main target without clearing it, limited to the inner region when one is
        // known.
        PostProcessor.drawFullscreen(
            "Delicate silhouette composite",
            COMPOSITE_PIPELINE,
            mainTarget,
            false,
            innerRegion
        ) { pass ->
            setCompositeUniforms(horizontal, vertical, noiseTexture, styleSlice, pass)
        }
    }

    /**
     * Returns the field target only when both passes draw; both passes share the same uploaded
     * config slice, and the second reads the rows target the first wrote.
     */
    private fun computeDistanceField(sourceMask: RenderTarget, rowsHolder: RenderTargetHolder,
                                     fieldHolder: RenderTargetHolder, radius: Int, fieldMaxDistance: Float,
                                     vertical: Boolean, region: IntArray?): RenderTarget? {
        val rows = rowsHolder.getOrCreateTarget()
        val field = fieldHolder.getOrCreateTarget()
        val radiusSlice = DISTANCE_UNIFORM.upload { layout ->
            fillDistanceUniform(sourceMask, radius, fieldMaxDistance, vertical, layout)
        }
        if (!PostProcessor.drawFullscreen(
                "Delicate silhouette distance x",
                DISTANCE_X_PIPELINE,
                rows,
                false,
                region
            ) { pass ->
                setDistanceXUniforms(sourceMask, radiusSlice, pass)
            }
        ) {
            return null
        }
        return if (PostProcessor.drawFullscreen(
                "Delicate silhouette distance y",
                DISTANCE_Y_PIPELINE,
                field,
                false,
                region
            ) { pass ->
                setDistanceYUniforms(rows, radiusSlice, pass)
            }
        ) field else null
    }

    /**
     * Writes into and returns the caller's array; the result is not clamped, so it may reach below
     * zero or past the target's size.
     */
    private fun expandBounds(region: IntArray, padding: Int, out: IntArray): IntArray {
        out[0] = region[0] - padding
        out[1] = region[1] - padding
        out[2] = region[2] + padding
        out[3] = region[3] + padding
        return out
    }

    /**
     * Returns null when terrain depth is unavailable, when either depth view is missing, or when
     * the draw fails.
     */
    private fun renderVisibleMask(mask: RenderTarget): RenderTarget? {
        if (!RenderEffects.hasTerrainDepth()) return null
        val terrainDepth = RenderEffects.terrainTarget().depthTextureView ?: return null
        val sceneDepth = Minecraft.getInstance().gameRenderer.mainRenderTarget().depthTextureView ?: return null
        val visible = VISIBLE_TARGET.getOrCreateTarget()
        return visible.takeIf {
            // Drawn over the whole target, with no region limit.
            PostProcessor.drawFullscreen("Delicate silhouette visible", VISIBLE_PIPELINE, visible, false) { pass ->
                setVisibleUniforms(mask, terrainDepth, sceneDepth, pass)
            }
        }
    }

    private fun fillDistanceUniform(sourceMask: RenderTarget, radius: Int, fieldMaxDistance: Float,
                                    vertical: Boolean, layout: Std140Builder) {
        // Reciprocal size converts pixel steps to texture coordinates; a 1920-wide mask gives
        // about 0.00052 per pixel.
        layout.putVec2(1f / sourceMask.width.toFloat(), 1f / sourceMask.height.toFloat())
            .putFloat(radius.toFloat())
            .putFloat(fieldMaxDistance)
            .putInt(if (vertical) 1 else 0)
    }

    private fun setDistanceXUniforms(sourceMask: RenderTarget, radiusSlice: GpuBufferSlice, pass: RenderPass) {
        // Nearest filtering with clamping, so each mask texel is read exactly and edges do not
        // wrap.
        pass.setUniform("InSampler", sourceMask.colorTextureView, PostProcessor.getNearestClampSampler())
        pass.setUniform("DistanceConfig", radiusSlice)
    }

    private fun setDistanceYUniforms(rows: RenderTarget, radiusSlice: GpuBufferSlice, pass: RenderPass) {
        pass.setUniform("InSampler", rows.colorTextureView, PostProcessor.getNearestClampSampler())
        pass.setUniform("DistanceConfig", radiusSlice)
    }

    private fun setVisibleUniforms(
        sourceMask: RenderTarget,
        terrainDepth: GpuTextureView,
        sceneDepth: GpuTextureView,
        pass: RenderPass,
    ) {
        pass.setUniform("MaskSampler", sourceMask.colorTextureView, PostProcessor.getNearestClampSampler())
        pass.setUniform("TerrainDepthSampler", terrainDepth, PostProcessor.getNearestClampSampler())
        pass.setUniform("SceneDepthSampler", sceneDepth, PostProcessor.getNearestClampSampler())
    }

    private fun setCompositeUniforms(horizontal: RenderTarget, vertical: RenderTarget, noiseTexture: GpuTextureView, styleSlice: GpuBufferSlice, pass: RenderPass) {
        pass.setUniform("InSampler", horizontal.colorTextureView, PostProcessor.getNearestClampSampler())
        pass.setUniform("InnerSampler", vertical.colorTextureView, PostProcessor.getNearestClampSampler())
        // Repeat addressing lets the glint texture tile across the screen, with linear filtering
        // smoothing it.
        pass.setUniform("GlintSampler", noiseTexture, RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR))
        pass.setUniform("SilhouetteStyle", styleSlice)
    }
}
