/*
 * Builds a group of silhouette-effect settings inside a module and copies their values onto a
 * SilhouetteSettings. Each setting is appended to the module's settings list in declaration order
 * through addSetting. Its visibility is tied to the parent option, its page, the shared
 * visibleWhen predicate and an optional per-setting condition. Option indexes line up with enum
 * ordinals, so applyTo can turn them straight back into enum entries.
 */
package dev.delicate.render.effect

import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.visibleIfSetting

/**
 * A set of settings for styling a silhouette effect, added to a module and shown only while
 * the parent option setting is on the given page and [visibleWhen] holds.
 *
 * Covers the fill, outline, glow, bloom, inner glow, colour mode and glint; [applyTo] copies
 * the current values onto a [SilhouetteSettings].
 */
class EffectSettings2(
    module: Module,
    private val parent: OptionSetting,
    page: String,
    colorPage: String = page,
    prefix: String = "",
    style: Style2 = Style2(),
    secondaryName: String = "Secondary",
    private val visibleWhen: () -> Boolean = { true }
) {
    // Must stay above the first addSetting call, because the property initializers run top to
    // bottom and addSetting writes into this list.
    private val settings = module.settings

    // The choice is stored as an index into fillModeNames and starts on the FLAT ordinal; applyTo
    // reads the same index back as a PatternStyle.
    val fillMode = addSetting(
        OptionSetting(
            "${prefix}Fill",
            "What covers the inside; Glint is the enchantment shimmer",
            fillModeNames,
            flatFillMode
        ),
        page
    )

    // Hidden only for the NONE pattern; every other pattern, Glint included, keeps the opacity
    // slider.
    val fill = addSetting(
        IntSetting("${prefix}Fill Opacity", "How strongly the inside is tinted", style.fillOpacity, 0, 255), page
    ) { fillMode.value != noneFillMode }

    val outline = addSetting(
        BooleanSetting("${prefix}Outline", "A crisp line around the edge", true),
        page
    )

    val outlineWidth = addSetting(
        FloatSetting("${prefix}Outline Width", "Width of the line, in pixels", 1.5f, 0.5f, 8.0f),
        page
    ) { outline.value }

    val outlineOpacity = addSetting(
        IntSetting("${prefix}Outline Opacity", "Opacity of the line", 255, 20, 255), page
    ) { outline.value }

    val glow = addSetting(
        BooleanSetting("${prefix}Glow", "A soft glow spreading out from the edge", true),
        page
    )

    val glowRadius = addSetting(
        FloatSetting("${prefix}Glow Radius", "How far the glow reaches, in pixels", style.glowRadius, 1.0f, GLOW_RADIUS_MAX),
        page
    ) { glow.value }

    val glowStrength = addSetting(
        FloatSetting("${prefix}Glow Strength", "How bright the glow is", style.glowStrength, 0.05f, 2.0f),
        page
    ) { glow.value }

    val bloom = addSetting(
        BooleanSetting("${prefix}Bloom", "A wide, soft halo beyond the glow, for a glowier look", false),
        page
    )

    val bloomRadius = addSetting(
        FloatSetting("${prefix}Bloom Radius", "How far the bloom spreads, in pixels", 24.0f, 4.0f, BLOOM_RADIUS_MAX),
        page
    ) { bloom.value }

    val bloomStrength = addSetting(
        FloatSetting("${prefix}Bloom Strength", "How bright the bloom is", 0.5f, 0.05f, 2.0f),
        page
    ) { bloom.value }

    val innerGlow = addSetting(
        BooleanSetting("${prefix}Inner Glow", "Glow running inward from the edge too", style.innerGlow),
        page
    )

    val innerRadius = addSetting(
        FloatSetting("${prefix}Inner Radius", "How far the inner glow reaches, in pixels", style.innerRadius, 1.0f, GLOW_RADIUS_MAX),
        page
    ) { innerGlow.value }

    val innerStrength = addSetting(
        FloatSetting("${prefix}Inner Strength", "How bright the inner glow is", style.innerStrength, 0.05f, 2.0f),
        page
    ) { innerGlow.value }

    val colorMode = addSetting(
        OptionSetting(
            "${prefix}Color Mode",
            "Static, rainbow, or a wave or pulse into the secondary colour",
            colorModeNames,
            0
        ),
        colorPage
    )

    // The ordinal comparison shows this for WAVE and for every colour mode declared after it in
    // the enum, so reordering ColorMode changes when it appears.
    val secondaryColor = addSetting(
        ColorSetting(
            "${prefix}${secondaryName}",
            "Colour the wave and pulse modes blend into",
            style.secondaryColor
        ),
        colorPage
    ) { colorMode.value >= waveColorMode }

    // Shown for any colour mode except the first one, or for any fill pattern at or after GRADIENT
    // in enum order.
    val speed = addSetting(
        FloatSetting("${prefix}Speed", "Animation speed", 1.0f, 0.1f, 5.0f),
        colorPage
    ) { colorMode.value != 0 || fillMode.value >= gradientFillMode }

    // Colour of the enchantment shimmer; its alpha doubles as the shimmer brightness control.
    val glintColor = addSetting(
        ColorSetting(
            "${prefix}Glint Color",
            "Colour of the shimmer; its alpha sets how bright",
            ModColor(170, 90, 255, 255)
        ),
        colorPage
    ) { fillMode.value == glintFillMode }

    /** Pushes the current values to [s][SilhouetteSettings]. */
    fun applyTo(s: SilhouetteSettings) {
        // Valid only while the option list and the enum share the same order, which holds because
        // fillModeNames is built from the same entries list.
        s.pattern = SilhouetteSettings.PatternStyle.entries[fillMode.value]
        // Scales 0..255 to 0..1, so the default fill of 50 becomes about 0.196.
        s.patternAlpha = fill.value.toFloat() / 255f
        // A disabled toggle zeroes the size while the matching strength is still copied unchanged;
        // the same pattern repeats for glow, bloom and inner glow below.
        s.thickness = if (outline.value) outlineWidth.value else 0f
        s.softness = outlineOpacity.value.toFloat() / 255f
        s.falloff = if (glow.value) glowRadius.value else 0f
        s.opacity = glowStrength.value
        s.extraThickness = if (bloom.value) bloomRadius.value else 0f
        s.extraSoftness = bloomStrength.value
        s.innerWidth = if (innerGlow.value) innerRadius.value else 0f
        s.innerOpacity = innerStrength.value
        s.colorMode = SilhouetteSettings.ColorMode.entries[colorMode.value]
        s.primaryColor = secondaryColor.computeColor()
        s.animationSpeed = speed.value
        // The shimmer colour; its alpha drives how much of the shimmer shows.
        s.secondaryColor = glintColor.computeColor()
    }

    // Returns the same typed setting it receives, so each property keeps its concrete type, such
    // as IntSetting or BooleanSetting. The condition is combined with visibleWhen, so both must
    // hold for the setting to show.
    private fun <S : Setting<*>> addSetting(setting: S, page: String, condition: () -> Boolean = { true }): S {
        settings.add(setting)
        return setting.visibleIfSetting(parent, page) {
            visibleWhen() && condition()
        }
    }

    // Carries the defaults that differ between instances; the other settings use fixed defaults
    // written inline above.
    class Style2(
        val fillOpacity: Int = 50,
        val glowRadius: Float = 8f,
        val glowStrength: Float = 0.6f,
        val innerGlow: Boolean = true,
        val innerRadius: Float = 5f,
        val innerStrength: Float = 0.45f,
        val secondaryColor: ModColor = ModColor(85, 200, 255, 255)
    )


    // The lists and ordinals are computed once from the enums, so adding or reordering enum
    // entries updates the menus and visibility checks without further edits.
    private companion object Defaults {
        /**
         * Each enum name is lowercased and then given a capital first letter, so GRADIENT is shown
         * as Gradient.
         */
        val fillModeNames = SilhouetteSettings.PatternStyle.entries.map { s ->
            s.name.lowercase().replaceFirstChar { it.uppercase() }
        }.toTypedArray()
        val noneFillMode = SilhouetteSettings.PatternStyle.NONE.ordinal
        val flatFillMode = SilhouetteSettings.PatternStyle.FLAT.ordinal
        val gradientFillMode = SilhouetteSettings.PatternStyle.GRADIENT.ordinal
        val glintFillMode = SilhouetteSettings.PatternStyle.GLINT.ordinal
        val colorModeNames = SilhouetteSettings.ColorMode.entries.map { m ->
            m.name.lowercase().replaceFirstChar { it.uppercase() }
        }.toTypedArray()
        val waveColorMode = SilhouetteSettings.ColorMode.WAVE.ordinal
        /**
         * Shared by the glow radius and the inner radius sliders as their upper bound.
         */
        val GLOW_RADIUS_MAX = 32f
        val BLOOM_RADIUS_MAX = 48f
    }
}
