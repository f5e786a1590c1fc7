package dev.delicate.gui.kit

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ColorsModule
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ColorMode

/**
 * The built-in colour presets for the ClickGui theme. A preset carries its [ThemePreset.primary]
 * accent colour, from which [applyPreset] derives every other accent tone at a fixed shade, the
 * [ThemePreset.secondary] backdrop colour behind panel text, and a [ThemePreset.text] colour
 * picked for that backdrop. [applyPreset] pushes the chosen colours into [GlobalSettings].
 */
object ThemePresets {
    /**
     * Colours are packed 0xRRGGBB with no alpha byte. A preset given no text colour gets white
     * text.
     */
    private val PRESETS = listOf(
        ThemePreset("Delicate", 0x7744FF, 0x080812),
        ThemePreset("Amethyst", 0xB07CFF, 0x0C0915),
        ThemePreset("Midnight", 0x4F7BFF, 0x070A14),
        ThemePreset("Ocean", 0x1FB5CC, 0x061013),
        ThemePreset("Emerald", 0x2FD98E, 0x06100B),
        ThemePreset("Sunset", 0xFF8A3D, 0x110A06),
        ThemePreset("Rose", 0xFF4F8E, 0x11070C),
        ThemePreset("Crimson", 0xFF3F52, 0x110607),
        ThemePreset("Mono", 0xE8E8F0, 0x0A0A0D),
        // A light backdrop with dark text.
        ThemePreset("Paper", 0x6A4BFF, 0xF3F3F7, 0x1A1A22),
    )

    /** The presets, in display order. */
    fun getPresets(): List<ThemePreset> = PRESETS

    /**
     * The preset the current theme matches, or `null` for a hand-tuned theme. A preset
     * matches only when BOTH the accent colour currently in effect (see [activeColorMode])
     * equals its [ThemePreset.primary] and [GlobalSettings.backgroundColor] equals its
     * [ThemePreset.secondary]. The text colour is not compared.
     */
    fun getCurrentPreset(): ThemePreset? {
        val primary = activeColorMode()
        val backdrop = GlobalSettings.backgroundColor.rgb
        // This is an exact integer comparison, so one changed channel in either colour reports a
        // hand-tuned theme. If two presets shared both colours, the earlier one would win.
        return PRESETS.firstOrNull { it.primary == primary && it.secondary == backdrop }
    }

    /**
     * The accent colour currently in effect: while [ColorsModule]'s theme owns the ClickGui
     * its colour wins, otherwise the menu's own [GlobalSettings.accentColor].
     */
    private fun activeColorMode(): Int {
        val colors = ModuleRegistry.findModuleByClass(ColorsModule::class.java)
        return (if (colors != null && colors.themeClickGui.value) {
            colors.primary.color
        } else {
            GlobalSettings.accentColor
        }).rgb
    }

    /**
     * Applies [preset] to the menu theme. The accent, header, enabled-module mark, hover and
     * border slots each take the preset primary at their own shade; on a light backdrop the
     * enabled, hover and border tones are then blended toward the backdrop colour. The backdrop
     * and text slots take the preset's colours. While [ColorsModule]'s theme owns the ClickGui,
     * its mode is switched to CUSTOM and its colour set to the preset primary. Finally the config
     * is marked dirty so the change is saved.
     */
    fun applyPreset(preset: ThemePreset) {
        applyShade(GlobalSettings.accentColor, preset.primary, 1f) // the accent, full tone
        applyShade(GlobalSettings.headerColor, preset.primary, LIGHT_FACTOR) // header tone
        applyShade(GlobalSettings.enabledColor, preset.primary, MID_FACTOR) // enabled-module mark tone
        applyShade(GlobalSettings.hoverColor, preset.primary, DIM_FACTOR) // hover tone
        applyShade(GlobalSettings.borderColor, preset.primary, FAINT_FACTOR) // border tone
        // On a light backdrop the dark derived tones are lerped most of the way toward the backdrop colour.
        if (ColorPalette.getLuminance(preset.secondary) > 0.5F) {
            // These blends run after the shading above and read the already shaded channels. For
            // Paper's enabled red, 0x6A is 106, which times 0.48 gives 50; then 50 + (243 - 50) *
            // 0.72 = 188.96, stored as 188.
            blendShade(GlobalSettings.enabledColor, preset.secondary, 0.72f)
            blendShade(GlobalSettings.hoverColor, preset.secondary, 0.82f)
            blendShade(GlobalSettings.borderColor, preset.secondary, 0.7f)
        }
        // The backdrop keeps its existing alpha. Only the text slot is pinned opaque below.
        val bg = GlobalSettings.backgroundColor
        bg.red = (preset.secondary shr 16) and 0xFF
        bg.green = (preset.secondary shr 8) and 0xFF
        bg.blue = preset.secondary and 0xFF
        val text = GlobalSettings.textColor
        text.red = (preset.text shr 16) and 0xFF
        text.green = (preset.text shr 8) and 0xFF
        text.blue = preset.text and 0xFF
        text.alpha = 255
        // While ColorsModule's theme drives the ClickGui, switch it to CUSTOM and give it the
        // preset primary as well, so the picked accent really shows.
        val colors = ModuleRegistry.findModuleByClass(ColorsModule::class.java)
        if (colors != null && colors.themeClickGui.value) {
            colors.primary.mode = ColorMode.CUSTOM
            // The colour is set here as well because getCurrentPreset reads it while the module
            // owns the ClickGui. Without it, the preset just applied would not be recognised.
            applyShade(colors.primary.color, preset.primary, 1f)
        }
        ConfigManager.markDirty()
    }

    /**
     * Fills [target] with [base] scaled by [factor] (0..1) and pins alpha to
     * opaque, overwriting every channel so the slot is left at the exact shade
     * rather than accumulating on whatever it held before.
     */
    private fun applyShade(target: ModColor, base: Int, factor: Float) {
        // toInt truncates, so 0x77 (119) at 0.48 is 57.12, stored as 57. coerceIn only matters for
        // a factor outside 0..1.
        target.red = (((base shr 16) and 0xFF) * factor).toInt().coerceIn(0, 255)
        target.green = (((base shr 8) and 0xFF) * factor).toInt().coerceIn(0, 255)
        target.blue = ((base and 0xFF) * factor).toInt().coerceIn(0, 255)
        target.alpha = 255
    }

    /**
     * Lerps [target] a [fraction] (0..1) of the way toward [toward] on each channel, leaving alpha
     * untouched.
     */
    private fun blendShade(target: ModColor, toward: Int, fraction: Float) {
        // Each result truncates toward zero. For a fraction in 0..1, every channel ends between
        // its old value and the target.
        target.red = (target.red + (((toward shr 16) and 0xFF) - target.red) * fraction).toInt()
        target.green = (target.green + (((toward shr 8) and 0xFF) - target.green) * fraction).toInt()
        target.blue = (target.blue + ((toward and 0xFF) - target.blue) * fraction).toInt()
    }

    /** Shade of the preset primary used for the header. */
    private const val LIGHT_FACTOR = 0.90f

    /** Shades applied to the preset primary for the derived accent tones (the accent itself is full). */
    private const val MID_FACTOR = 0.48f
    /**
     * Hover sits slightly darker than the border, at 0.35 against 0.37.
     */
    private const val DIM_FACTOR = 0.35f
    private const val FAINT_FACTOR = 0.37f

    /**
     * This is a plain class, not a data class, so equality is by identity. getCurrentPreset
     * returns one of the PRESETS instances themselves.
     */
    class ThemePreset(
        val name: String,
        val primary: Int,
        val secondary: Int,
        val text: Int = 0xFFFFFF,
    )
}
