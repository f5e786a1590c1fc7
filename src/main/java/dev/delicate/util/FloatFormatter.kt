/*
 * Formats floats as text with fixed or trimmed decimal places.
 */
package dev.delicate.util

import java.util.Locale
import kotlin.math.roundToInt

object FloatFormatter {

fun formatTenths(value: Float): String {
    // Negatives clamp to zero, and 2.46 rounds to 25 tenths, printed as 2.5.
    val tenths = (value.coerceAtLeast(0f) * 10).roundToInt()
    return "${tenths / 10}.${tenths % 10}"
}

fun formatHundredths(value: Float): String {
    val hundredths = (value.coerceAtLeast(0f) * 100).roundToInt()
    val fraction = hundredths % 100
    return "${hundredths / 100}." + if (fraction < 10) "0$fraction" else "$fraction"
}

fun formatTrimmedHundredths(value: Float): String =
    String.format(Locale.ROOT, "%.2f", value)
        .trimEnd('0')
        .let { if (it.endsWith('.')) it.dropLast(1) else it }
}
