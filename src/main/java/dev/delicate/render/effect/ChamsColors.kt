package dev.delicate.render.effect

/**
 * One chams look: the packed ARGB fill (primary) and line (secondary) colours, each with its
 * see-through variant, and which of the two passes are drawn.
 */
class ChamsColors(
    val fillArgb: Int,
    val hiddenFillArgb: Int,
    val lineArgb: Int = 0,
    val hiddenLineArgb: Int = 0,
    val hasFill: Boolean = false,
    val hasLine: Boolean = false,
) {
    fun primaryEnabled(): Boolean = hasFill

    fun secondaryEnabled(): Boolean = hasLine

    fun visiblePrimary(): Int = fillArgb

    fun hiddenPrimary(): Int = hiddenFillArgb

    fun visibleSecondary(): Int = lineArgb

    fun hiddenSecondary(): Int = hiddenLineArgb
}
