/*
 * Holds the effect's tunable values and packs them into two 32-bit ints. Each field is clamped or
 * masked to a fixed bit width, so BaseEffectCollector can carry the whole set through the light
 * and overlay slots.
 */
package dev.delicate.render.effect

import kotlin.ranges.coerceIn

class EffectSettings {

    var shading: Shading = Shading.FLAT

    var hiddenPass: Boolean = true

    var visiblePass: Boolean = true

    var sorted: Boolean = false

    var steps: Int = 1

    var opacity: Float = 0.8f

    var thickness: Int = 3

    var color: Int = 0xFFFFFF

    var glow: Float = 0.5f

    var speed: Float = 0.6f

    var spacing: Float = 0.08f

    var pattern: Pattern = Pattern.NONE

    var animated: Boolean = false

    var scale: Float = 2f

    var flicker: Boolean = false

    var offset: Float = 0.3f

    var fade: Float = 1f

    // Low 16 bits: color as 5 bits per channel; high 16 bits: opacity, thickness, shading, pattern and flags.
    fun packAppearance(): Int {
        // Each channel maps 0..255 to 0..31 with truncation, so the default 0xFFFFFF gives color16
        // 0x7FFF. Bits above 23 of color are ignored.
        val r5 = (color shr 16 and 0xff) * 31 / 255
        val g6 = (color shr 8 and 0xff) * 31 / 255
        val b5 = (color and 0xff) * 31 / 255
        val color16 = (r5 shl 10) or (g6 shl 5) or b5
        // Rounded to the nearest of 16 levels, so the default 0.8 gives 12.
        val op4 = (opacity.coerceIn(0f, 1f) * 15f + 0.5f).toInt()
        // A thickness of 1..16 maps to 0..15, so the default 3 gives 2.
        val th4 = (thickness - 1).coerceIn(0, 15)
        val fd1 = if (fade < 0.999f) 1 else 0
        // Shading takes bits 8-9 and pattern takes bits 10-12, which is room for up to 4 and 8
        // entries.
        val high16 = op4 or
            (th4 shl 4) or
            (shading.ordinal shl 8) or
            (pattern.ordinal shl 10) or
            ((if (animated) 1 else 0) shl 13) or
            ((if (flicker) 1 else 0) shl 14) or
            (fd1 shl 15)
        // The fade flag ends up in the sign bit, so the result is negative whenever fade is below
        // 0.999.
        return color16 or (high16 shl 16)
    }

    // Low 16 bits: glow, speed and spacing; high 16 bits: scale, fade, offset and steps.
    fun packLighting(): Int {
        val gl5 = (glow.coerceIn(0f, 1f) * 31f + 0.5f).toInt()
        val spd5 = (speed.coerceIn(0f, 3.1f) * 10f + 0.5f).toInt()
        // Spacing is stored in 0.02 steps starting from 0.02, so the default 0.08 gives 3.
        val spc5 = (spacing.coerceIn(0.02f, 0.64f) / 0.02f - 1f + 0.5f).toInt().coerceIn(0, 31)
        val func3 = (scale.coerceIn(0.5f, 7.5f) * 2f + 0.5f).toInt() and 0xf
        val fade4 = (fade.coerceIn(0f, 1f) * 15f + 0.5f).toInt() and 0xf
        val offs4 = (offset.coerceIn(0f, 1.5f) * 10f + 0.5f).toInt() and 0xf
        val steps2 = (steps - 1).coerceIn(0, 3)
        val high16 = func3 or (fade4 shl 4) or (offs4 shl 8) or (steps2 shl 12)
        // The defaults give gl5 16, spd5 6, spc5 3 and high16 0x3F4, for a result of 0x03F40CD0.
        // Bit 29 is the highest bit that can be set.
        return gl5 or (spd5 shl 5) or (spc5 shl 10) or (high16 shl 16)
    }

    enum class Shading {

        FLAT,

        SHADED,

        TEXTURED
    }

    enum class Pattern {

        NONE,

        SCANLINES,

        GRID,

        SPARKLE,

        GLASS
    }
}
