package dev.delicate.hud

/**
 * Styling shared by every HUD element in one frame. HudModule copies its settings in before
 * the elements render, and the elements read them through the accessors below.
 */
class HudContext {
    var background: Boolean = true
    /**
     * 0 is fully transparent until HudModule copies its settings in.
     */
    var backgroundColor: Int = 0
    var rounding: Int = 0
    var outline: Boolean = false
    var outlineColor: Int = 0
    /**
     * -0x1 is 0xFFFFFFFF, opaque white in ARGB.
     */
    var labelColor: Int = -0x1
    var valueColor: Int = -0x1
    var accentColor: Int = -0x1

    fun isBackgroundVisible(): Boolean = background

    fun backgroundColor(): Int = backgroundColor

    fun cornerRadius(): Float = rounding.toFloat()

    fun hasBorder(): Boolean = outline

    fun borderColor(): Int = outlineColor

    fun labelColor(): Int = labelColor

    fun valueColor(): Int = valueColor

    fun accentColor(): Int = accentColor

    // Main text takes the value color; secondary marks take the dimmer label color.
    fun textColor(): Int = valueColor

    fun secondaryColor(): Int = labelColor
}
