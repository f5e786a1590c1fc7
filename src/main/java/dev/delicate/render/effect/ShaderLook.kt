/*
 * Builds one block of module settings that describe how a target's silhouette is drawn, and copies
 * their values onto a SilhouetteStyle. Each setting goes through the add helper, which appends it
 * to the module's settings and places it on the given page and section. Its visibility combines
 * the shared shown gate with a per-setting condition, so dependent sliders only appear when their
 * parent toggle or mode calls for them. The enum settings store ordinals of SilhouetteStyle's Fill
 * and ColorMode entries. applyTo turns those ordinals back into entries, scales opacities to 0..1
 * and zeroes the radii or width of disabled effects.
 */
package dev.delicate.render.effect

import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.on

/**
 * The settings for one target's silhouette - fill, outline, glow,
 * inner glow, and the glint style - registered as a block of module settings on
 * any [Module].
 *
 * [applyTo] maps the current values onto a [SilhouetteStyle].
 */
class ShaderLook(
    module: Module,
    page: EnumSetting,
    section: String,
    colorSection: String = section,
    prefix: String = "",
    defaults: Defaults = Defaults(),
    secondaryName: String = "Secondary",
    shown: () -> Boolean = { true },
) {
    private val page = page
    private val shown = shown
    private val settings = module.settings
    // Appends the setting to the module's list, then registers it on the page under section with
    // visibility shown() && extra(). Returning S lets each field keep its concrete type, such as
    // IntSetting.
    private fun <S : Setting<*>> add(
        setting: S,
        section: String,
        extra: () -> Boolean = { true },
    ): S {
        settings += setting
        return setting.on(page, section) { shown() && extra() }
    }

    // The stored value is an index into FILLS, which follows SilhouetteStyle.Fill order, so
    // applyTo can map it straight back. It starts at the FLAT entry.
    val fill =
        add(
            EnumSetting(
                prefix + "Fill",
                "What covers the inside; Glint is the enchantment shimmer",
                FILLS,
                FILL_FLAT,
            ),
            section,
        )

    val fillOpacity =
        add(IntSetting(prefix + "Fill Opacity", "How strongly the inside is tinted", defaults.fillOpacity, 0, 255), section, {
            // Opacity is hidden only while the fill is the NONE entry.
            fill.value != FILL_NONE
        })

    val outline = add(BooleanSetting(prefix + "Outline", "A crisp line around the edge", true), section)

    val outlineWidth =
        add(
            FloatSetting(prefix + "Outline Width", "Width of the line, in pixels", 1.5f, 0.5f, 8f),
            section,
        ) { outline.value }

    val outlineOpacity =
        add(IntSetting(prefix + "Outline Opacity", "Opacity of the line", 255, 20, 255), section) {
            outline.value
        }

    val glow = add(BooleanSetting(prefix + "Glow", "A soft glow spreading out from the edge", true), section)

    val glowRadius =
        add(
            FloatSetting(prefix + "Glow Radius", "How far the glow reaches, in pixels", defaults.glowRadius, 1f, MAX_RADIUS),
            section,
        ) { glow.value }

    val glowStrength =
        add(
            FloatSetting(prefix + "Glow Strength", "How bright the glow is", defaults.glowStrength, 0.05f, 2f),
            section,
        ) { glow.value }

    val innerGlow =
        add(BooleanSetting(prefix + "Inner Glow", "Glow running inward from the edge too", defaults.innerGlow), section)

    val innerRadius =
        add(
            FloatSetting(prefix + "Inner Radius", "How far the inner glow reaches, in pixels", defaults.innerRadius, 1f, MAX_RADIUS),
            section,
        ) { innerGlow.value }

    val innerStrength =
        add(
            FloatSetting(prefix + "Inner Strength", "How bright the inner glow is", defaults.innerStrength, 0.05f, 2f),
            section,
        ) { innerGlow.value }

    // The starting index 0 is the first ColorMode entry, which the speed condition below treats as
    // the only mode needing no animation.
    val colorMode =
        add(
            EnumSetting(
                prefix + "Color Mode",
                "Static, rainbow, or a wave or pulse into the secondary colour",
                COLOR_MODES,
                0,
            ),
            colorSection,
        )

    val secondary =
        add(
            ColorSetting(prefix + secondaryName, "Colour the wave and pulse modes blend into", defaults.secondary),
            colorSection,
        ) { colorMode.value >= COLOR_WAVE }

    val speed =
        add(FloatSetting(prefix + "Speed", "Animation speed", 1f, 0.1f, 5f), colorSection) {
            // Speed is shown for any colour mode past the first entry, or for any fill whose
            // ordinal is at or after GRADIENT.
            colorMode.value != 0 || fill.value >= FILL_GRADIENT
        }

    val glint =
        add(
            ColorSetting(prefix + "Glint Color", "Colour of the shimmer; its alpha sets how bright", ModColor(170, 90, 255, 255)),
            colorSection,
        ) {
            fill.value == FILL_GLINT
        }

    /** Writes the current values onto [style] for the silhouette pass to read. */
    fun applyTo(style: SilhouetteStyle) {
        // Indexing entries by the stored ordinal is valid because FILLS was built from the same
        // entries list in the same order.
        style.fill = SilhouetteStyle.Fill.entries[fill.value]
        // The 0..255 integer becomes a 0..1 fraction, for example the default 50 gives about
        // 0.196.
        style.fillAlpha = fillOpacity.value / 255f
        // A disabled outline is sent as width 0 rather than a flag. Its alpha is still written, so
        // the style always holds the slider value.
        style.outlineWidth = if (outline.value) outlineWidth.value else 0f
        style.outlineAlpha = outlineOpacity.value / 255f
        // As with the outline, glow and inner glow are switched off by a zero radius, while their
        // strengths are copied unchanged.
        style.glowRadius = if (glow.value) glowRadius.value else 0f
        style.glowStrength = glowStrength.value
        style.innerRadius = if (innerGlow.value) innerRadius.value else 0f
        style.innerStrength = innerStrength.value
        style.colorMode = SilhouetteStyle.ColorMode.entries[colorMode.value]
        style.secondary = secondary.value
        style.speed = speed.value
        style.glint = glint.value
    }

    /** Starting values for the settings that differ between looks. */
    class Defaults(
        val fillOpacity: Int = 50,
        val glowRadius: Float = 8f,
        val glowStrength: Float = 0.6f,
        val innerGlow: Boolean = true,
        val innerRadius: Float = 5f,
        val innerStrength: Float = 0.45f,
        val secondary: ModColor = ModColor(85, 200, 255, 255),
    )

    private companion object {
        /**
         * Display labels turn each enum name into capitalised lowercase, so NONE becomes None,
         * with one label for each entry in entry order.
         */
        val FILLS =
            SilhouetteStyle.Fill.entries
                .map { it.name.lowercase().replaceFirstChar { c -> c.uppercase() } }
                .toTypedArray()
        val FILL_NONE = SilhouetteStyle.Fill.NONE.ordinal
        val FILL_FLAT = SilhouetteStyle.Fill.FLAT.ordinal
        val FILL_GRADIENT = SilhouetteStyle.Fill.GRADIENT.ordinal
        val FILL_GLINT = SilhouetteStyle.Fill.GLINT.ordinal

        val COLOR_MODES =
            SilhouetteStyle.ColorMode.entries
                .map { it.name.lowercase().replaceFirstChar { c -> c.uppercase() } }
                .toTypedArray()
        val COLOR_WAVE = SilhouetteStyle.ColorMode.WAVE.ordinal

        /**
         * Upper bound shared by both the glow and inner glow radius sliders, in pixels.
         */
        val MAX_RADIUS = 32f
    }
}
