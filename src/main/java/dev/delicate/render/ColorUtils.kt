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
}
