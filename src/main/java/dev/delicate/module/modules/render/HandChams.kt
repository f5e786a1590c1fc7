package dev.delicate.module.modules.render

import com.mojang.blaze3d.pipeline.RenderTarget

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.effect.EntityMask
import dev.delicate.render.effect.ShaderLook
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteStyle

/**
 * The first-person hands and the held item, drawn with a Shader Look.
 *
 * Drawn into its own mask, then composited over the scene.
 */
class HandChams :
    Module(
        "HandChams",
        "Shader glow, outline and tint over your first-person hands and held items",
        Category.RENDER,
        0,
    ) {
    val page = pages("Look", "Colors")

    /**
     * Only the RGB part reaches the mask, which always uses full alpha.
     */
    val color = color("Color", default = ModColor(190, 150, 255, 255)).on(page, "Colors")

    val shaderLook =
        ShaderLook(
            parent = this,
            page = page,
            pageName = "Look",
            pageColors = "Colors",
            defaults =
                ShaderLook.Defaults(
                    intensity = 70,
                    width = 10f,
                    fill = 0.7f,
                    radius = 6f,
                    softness = 0.5f,
                ),
        )

    /** The style this module's look is applied to. */
    private val style = SilhouetteStyle()

    /** The colour to draw the hands into the mask with, or null to leave them out of it. */
    fun maskColor(): Int? = if (enabled && SilhouetteRenderer.available) 0xFF000000.toInt() or color.value.rgb else null

    /** Blend the traced hands back into the scene. */
    fun composite() {
        // Nothing is composited when there is no hand mask.
        val mask = EntityMask.takeHand() ?: return
        if (!enabled) return
        // Copies the current Look settings into the style before each composite, so setting
        // changes show on the next frame.
        shaderLook.applyTo(style)

        // Set after applyTo, so it overrides whatever the Look left there and the hands are never
        // hidden behind scene geometry.
        style.visibleOnly = false
        SilhouetteRenderer.composite(style, mask)
    }

    private companion object {
        const val PAGE_LOOK = "Look"
        const val PAGE_COLORS = "Colors"
    }
}
