/*
 * An integer setting bounded by min and max that maps to a 0..1 fraction and parses typed text.
 */
package dev.delicate.module.setting

class IntSetting(
    name: String,
    description: String,
    defaultValue: Int,
    val min: Int,
    val max: Int,
) : Setting<Int>(name, description, defaultValue) {

    fun cycleFraction(): Float = (value - min).toFloat() / (max - min)

    /**
     * toInt truncates, so with min 0, max 10 and fraction 0.99 the result is 9.9, stored as 9.
     */
    fun setFraction(fraction: Float) {
        set((min + (max - min) * fraction.coerceIn(0f, 1f)).toInt())
    }

    override fun toDisplayString(): String = value.toString()

    override fun applyText(text: String): String? {
        // Out-of-range input is rejected with a message rather than clamped.
        val n = text.trim().toIntOrNull() ?: return "$text is not a whole number"
        if (n < min || n > max) return "$name goes from $min to $max"
        set(n)
        return null
    }
}
