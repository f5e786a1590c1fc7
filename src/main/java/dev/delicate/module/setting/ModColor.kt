/*
 * Holds a mutable color as four channels and packs them into `Int` values for drawing. Index-based
 * accessors map 0, 1 and 2 to r, g and b, and every other index to alpha. The fraction accessors
 * scale a channel between 0 and 1.
 */
package dev.delicate.module.setting

data class ModColor(
    var r: Int = 0x77,
    var g: Int = 0x44,
    var b: Int = 0xFF,
    var a: Int = 0xFF,
) {
    var red: Int by this::r
    var green: Int by this::g
    var blue: Int by this::b
    var alpha: Int by this::a

    /**
     * Alpha goes in the top byte. With the defaults, rgb is 0x7744FF and argb is 0xFF7744FF, which
     * is negative as a signed `Int`.
     */
    val argb: Int get() = (a shl 24) or rgb
    val rgb: Int get() = (r shl 16) or (g shl 8) or b

    /**
     * Only the passed alpha is clamped to 0..255. The stored channels are packed exactly as they
     * are.
     */
    fun withAlpha(alpha: Int): Int = (alpha.coerceIn(0, 255) shl 24) or (r shl 16) or (g shl 8) or b

    fun getChannel(index: Int): Int =
        when (index) {
            0 -> r
            1 -> g
            2 -> b
            else -> a
        }

    fun setChannel(index: Int, value: Int) {
        when (index) {
            0 -> r = value
            1 -> g = value
            2 -> b = value
            else -> a = value
        }
    }

    fun getChannelFraction(index: Int): Float {
        return getChannel(index) / 255f
    }

    fun setChannelFraction(index: Int, fraction: Float) {
        // The fraction is clamped first, and `toInt` truncates: 0.5 gives 127, not 128.
        setChannel(index, (fraction.coerceIn(0f, 1f) * 255f).toInt())
    }
}
