package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.effect.EffectSettings2
import dev.delicate.render.effect.RenderEffects
import dev.delicate.render.effect.SilhouetteRenderer
import dev.delicate.render.effect.SilhouetteSettings

/**
 * Shader glow, outline and colour tint over the first-person hands and held items,
 * drawn with the [SilhouetteRenderer].
 */
class HandChamsModule : Module(
    name = "HandChams",
    description = "Shader glow, outline and tint over your first-person hands and held items",
    category = ModuleCategory.RENDER,
    0,
) {

    val modeSetting = pageSetting("Look", "Colors")

    val colorSetting: ColorSetting = colorSetting("Color", default = ModColor(0xBE, 0x96, 0xFF, 0xFF))
        .visibleIfSetting(modeSetting, "Colors")

    private val glowEffect = EffectSettings2(
        module = this,
        parent = modeSetting,
        page = "Look",
        colorPage = "Colors",
        style = EffectSettings2.Style2(fillOpacity = 70, glowRadius = 10f, glowStrength = 0.7f, innerRadius = 6f, innerStrength = 0.5f),
    )

    /**
     * Scratch copy of the glow settings, filled at draw time with animation turned off,
     * so the user's [glowEffect] is never modified.
     */
    private val effectBuffer = SilhouetteSettings()

    val glowDrawFunction: EffectSettings2 get() = glowEffect

    /**
     * The opaque ARGB tint for the hands and held items, or `null` when the module is
     * off or the silhouette renderer is unsupported.
     */
    fun getOutlineArgb(): Int? {
        // Returns null when the renderer is unsupported, as well as when off, so callers get no
        // tint.
        if (!isEnabled || !SilhouetteRenderer.isSupported()) return null
        // The alpha byte is forced to 0xFF whatever the chosen colour's alpha is.
        return 0xFF000000.toInt() or colorSetting.computeColor().rgb
    }

    /**
     * Draws the glow and outline over the hand render target using the module's glow
     * settings.
     */
    fun renderOutline() {
        // A missing hand target ends the call before the enabled check.
        val target = RenderEffects.handTarget() ?: return
        if (!isEnabled) return
        // The buffer is refilled on every call. animated is set after copying so it overrides the
        // copied value.
        glowEffect.applyTo(effectBuffer)
        effectBuffer.animated = false
        SilhouetteRenderer.render(effectBuffer, target)
    }

    private companion object {
        const val LOOK_GROUP = "Look"
        const val COLORS_GROUP = "Colors"
    }
}
