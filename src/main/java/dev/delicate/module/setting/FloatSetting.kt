/*
 * A float setting bounded by min and max that converts to and from a 0..1 fraction and parses
 * typed text.
 */
package dev.delicate.module.setting

import dev.delicate.util.FloatFormatter

class FloatSetting(
    name: String,
    description: String,
    defaultValue: Float,
    val min: Float,
    val max: Float,
) : Setting<Float>(name, description, defaultValue) {

    fun cycleFraction(): Float = (value - min) / (max - min)

    fun setFraction(fraction: Float) {
        set(min + (max - min) * fraction.coerceIn(0f, 1f))
    }

    override fun toDisplayString(): String = FloatFormatter.formatTrimmedHundredths(value)

    override fun applyText(text: String): String? {
        // A comma is read as a decimal point, so "0,5" becomes 0.5.
        val n = text.trim().replace(',', '.').toFloatOrNull()
        // toFloatOrNull accepts "NaN" and "Infinity", so the finiteness check rejects them.
        if (n == null || !n.isFinite()) return "$text is not a number"
        if (n < min || n > max) {
            return "$name goes from ${FloatFormatter.formatTrimmedHundredths(min)} to ${FloatFormatter.formatTrimmedHundredths(max)}"
        }
        set(n)
        // A null return means success, and any string returned is the error message.
        return null
    }
}
