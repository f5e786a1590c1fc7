package dev.delicate.render

/**
 * Colour-space conversions for packed 0xRRGGBB colours.
 */
object ColorUtils {

    /**
     * Hue wraps, so 1.25 and -0.75 both give the colour at 0.25. Saturation and value are clamped
     * to 0..1. The result has no alpha.
     */
    fun hsvToRgb(hue: Float, saturation: Float, value: Float): Int {
        val h = ((hue % 1f) + 1f) % 1f * 6f
        val s = saturation.coerceIn(0f, 1f)
        val v = value.coerceIn(0f, 1f)
        val sector = h.toInt().coerceAtMost(5)
        val f = h - sector
        val p = v * (1f - s)
        val q = v * (1f - s * f)
        val t = v * (1f - s * (1f - f))
        val (r, g, b) = when (sector) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        return (Math.round(r * 255f) shl 16) or (Math.round(g * 255f) shl 8) or Math.round(b * 255f)
    }

    /**
     * Channels 0..255 to hue, saturation and value, each 0..1. Greys have no hue and give 0, and
     * black has no saturation either.
     */
    fun rgbToHsv(red: Int, green: Int, blue: Int): FloatArray {
        val r = red / 255f
        val g = green / 255f
        val b = blue / 255f
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        val hue = when {
            delta == 0f -> 0f
            max == r -> ((g - b) / delta / 6f + 1f) % 1f
            max == g -> ((b - r) / delta + 2f) / 6f
            else -> ((r - g) / delta + 4f) / 6f
        }
        return floatArrayOf(hue, if (max == 0f) 0f else delta / max, max)
    }

    /** One 0..255 channel between [from] and [to]; [fraction] is clamped to 0..1. */
    fun lerpColor(from: Int, to: Int, fraction: Float): Int =
        (from + (to - from) * fraction.coerceIn(0f, 1f)).toInt().coerceIn(0, 255)
}
