package dev.delicate.gui.kit

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.client.Colors
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ColorSource

/**
 * Curated color schemes applied onto the live GUI palette (accents, surfaces, border,
 * background, text). [current] reports the preset the live values match, if any.
 */
object Themes {
    /** A named swatch: [accent] plus the [background] it is tuned for. */
    class Preset(val name: String, val accent: Int, val background: Int, val text: Int = 0xFFFFFF)

    /**
     * current() returns the first preset whose accent and background both match, so each pair
     * should stay unique. Text is never compared. It defaults to white, so only a light preset
     * needs its own.
     */
    val presets = listOf(
        Preset("Delicate", 0x7744FF, 0x080812),
        Preset("Amethyst", 0xB07CFF, 0x0C0915),
        Preset("Midnight", 0x4F7BFF, 0x070A14),
        Preset("Ocean", 0x1FB5CC, 0x061013),
        Preset("Emerald", 0x2FD98E, 0x06100B),
        Preset("Sunset", 0xFF8A3D, 0x110A06),
        Preset("Rose", 0xFF4F8E, 0x11070C),
        Preset("Crimson", 0xFF3F52, 0x110607),
        Preset("Mono", 0xE8E8F0, 0x0A0A0D),
        Preset("Paper", 0x6A4BFF, 0xF3F3F7, 0x1A1A22)
    )

    /** Shades of the accent used for the surface colors. */
    private const val HEADER = 0.90f
    /**
     * Each accent channel is multiplied by the shade. For accent 0x7744FF at ENABLED 0.48 that
     * gives 57, 32, 122.
     */
    private const val ENABLED = 0.48f
    private const val HOVER = 0.35f
    private const val BORDER = 0.37f

    /** The preset the current theme matches (accent + background), if any. */
    fun current(): Preset? {
        val a = accentRgb()
        val bg = GlobalSettings.backgroundColor.rgb
        return presets.firstOrNull { it.accent == a && it.background == bg }
    }

    private fun accentRgb(): Int {
        val c = ModuleManager.getModule(Colors::class.java)
        // Reads the same source apply() writes, so a preset applied while themeGui is on is still
        // reported by current().
        val src = if (c != null && c.themeGui.value) c.primary.custom else GlobalSettings.accentColor
        return src.rgb
    }

    /**
     * Applies the whole palette from one preset. The surface colors are shades of
     * the preset's accent; on a light background they are lifted toward it.
     */
    fun apply(preset: Preset) {
        set(GlobalSettings.accentColor, preset.accent, 1.0f)
        set(GlobalSettings.headerColor, preset.accent, HEADER)
        set(GlobalSettings.enabledColor, preset.accent, ENABLED)
        set(GlobalSettings.hoverColor, preset.accent, HOVER)
        set(GlobalSettings.borderColor, preset.accent, BORDER)
        // The surface shades above derive from the accent only. On a light
        // background they land too dark, so lighten the surfaces toward the
        // background to keep contrast.
        if (Ui.luminance(preset.background) > 0.5f) {
            // Each channel moves that fraction of the way toward the background: a red of 50
            // toward 243 at 0.72 becomes 188.
            lift(GlobalSettings.enabledColor, preset.background, 0.72f)
            lift(GlobalSettings.hoverColor, preset.background, 0.82f)
            lift(GlobalSettings.borderColor, preset.background, 0.70f)
        }
        val bg = GlobalSettings.backgroundColor
        // Background alpha is left as it was, while text alpha below is forced opaque.
        bg.r = preset.background shr 16 and 0xFF; bg.g = preset.background shr 8 and 0xFF; bg.b = preset.background and 0xFF
        val t = GlobalSettings.textColor
        t.r = preset.text shr 16 and 0xFF; t.g = preset.text shr 8 and 0xFF; t.b = preset.text and 0xFF; t.a = 0xFF
        // Reflect the accent in the Colors module so other custom-color settings
        // follow - but only while the GUI themes itself.
        ModuleManager.getModule(Colors::class.java)?.takeIf { it.themeGui.value }?.primary?.apply {
            // A shade of 1.0 copies the accent exactly, and CUSTOM makes that copy the one in use.
            source = ColorSource.CUSTOM; set(custom, preset.accent, 1.0f)
        }
        // Flags the config as changed so the new palette is picked up.
        ConfigManager.markDirty()
    }

    private fun set(c: ModColor, rgb: Int, shade: Float) {
        // Shades at or below 1 keep channels within 0..255; coerceIn covers larger shades.
        c.r = ((rgb shr 16 and 0xFF) * shade).toInt().coerceIn(0, 255)
        c.g = ((rgb shr 8 and 0xFF) * shade).toInt().coerceIn(0, 255)
        c.b = ((rgb and 0xFF) * shade).toInt().coerceIn(0, 255)
        c.a = 0xFF
    }

    /** Moves a shade part-way toward [toward] (the background) so its contrast holds. */
    private fun lift(c: ModColor, toward: Int, t: Float) {
        c.r = (c.r + ((toward shr 16 and 0xFF) - c.r) * t).toInt()
        c.g = (c.g + ((toward shr 8 and 0xFF) - c.g) * t).toInt()
        c.b = (c.b + ((toward and 0xFF) - c.b) * t).toInt()
    }
}
