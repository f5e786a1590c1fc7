/*
 * Holds a colour setting made of a stored ModColor and a ColorMode: custom mode shows the stored
 * colour, while other modes take their colour from RenderColors and keep only the stored alpha.
 * setRgb, setAlpha and setColor change the stored colour's fields in place and signal a change
 * only when it differs, and applyText reads a mode name, a hex colour or a comma colour.
 */
package dev.delicate.module.setting

import dev.delicate.render.ColorMode
import dev.delicate.render.RenderColors

class ColorSetting(
    name: String,
    description: String,
    defaultColor: ModColor = ModColor(),
    val default: ColorMode = ColorMode.CUSTOM,
    val allowNamed: Boolean = true,
) : Setting<ModColor>(name, description, defaultColor) {
    var mode: ColorMode = default
        set(value) {
            if (field == value) return

            field = value

            notifyChanged()
        }
    val customColor = ModColor()

    private val rainbowColor = ModColor()
    /**
     * Kept apart from the stored colour, whose fields the setters change in place, so reset and
     * isDefault compare against the constructor's colour.
     */
    private val defaultColor: ModColor = defaultColor.copy()
    val stored: ModColor get() = super.value

    fun computeColor(): ModColor = value
    val color: ModColor get() = value

    fun setRgb(r: Int, g: Int, b: Int) {
        val color = stored
        if (color.red == r && color.green == g && color.blue == b) return
        color.red = r
        color.green = g
        color.blue = b
        notifyChanged()
    }

    fun setAlpha(a: Int) {
        // Out-of-range alpha is clamped first, so 300 stores 255.
        if (stored.alpha == a.coerceIn(0, 255)) return
        stored.alpha = a.coerceIn(0, 255)
        notifyChanged()
    }

    fun setColor(color: ModColor) {
        val current = stored
        if (current == color) return
        current.red = color.red.coerceIn(0, 255)
        current.green = color.green.coerceIn(0, 255)
        current.blue = color.blue.coerceIn(0, 255)
        current.alpha = color.alpha.coerceIn(0, 255)
        notifyChanged()
    }

    override fun reset() {
        setColor(defaultColor)
        mode = default
    }

    override fun isDefault(): Boolean = mode == default && stored == defaultColor

    /**
     * Returns to the default mode when the requested mode is already current and the colour is
     * untouched; with default CUSTOM, asking for RAINBOW while in RAINBOW gives CUSTOM.
     */
    fun setModeIfDefault(requested: ColorMode, current: ColorMode) {
        mode = if (requested == current && stored == defaultColor)
            default else requested
    }

    /** The colour as shown: the stored colour in custom mode, otherwise the
     *  mode's colour with the stored alpha. Setting it stores the colour as is. */
    override var value: ModColor
        get() {
            val color = super.value
            // Other modes ignore the stored red, green and blue.
            if (mode == ColorMode.CUSTOM) return color
            return RenderColors.fillColor(
                mode,
                color.alpha,
                customColor
            )
        }
        set(value) {
            super.value = value
        }

    /**
     * Only rainbow and gradient depend on time; other modes give the same colour as value.
     */
    fun colorAt(time: Double): ModColor = when (mode) {
        ColorMode.RAINBOW,
        ColorMode.GRADIENT -> RenderColors.fillColor(
            mode,
            stored.alpha,
            rainbowColor,
            time,
        )

        else -> value
    }

    override fun toDisplayString(): String {
        if (mode != ColorMode.CUSTOM)
            return if (stored.alpha == 255) mode.display else "${mode.display}, alpha ${stored.alpha}"

        val color = stored
        // Red 255, green 128, blue 0 gives #FF8000, and with alpha 128 it gives #FF800080.
        val hex = String.format("#%02X%02X%02X", color.red, color.green, color.blue)

        return if (color.alpha == 255) hex else hex + String.format("%02X", color.alpha)
    }

    override fun applyText(text: String): String? {
        val trimmed = text.trim()
        // Mode names are tried before colours, so a name that matches never reaches parseColor.
        if (allowNamed) {
            val namedMode = ColorMode.entries.firstOrNull {
                it.display.normalize() == trimmed.normalize()
            }
            if (namedMode != null) {
                mode = namedMode
                return null
            }
        }
        val namedHint = if (allowNamed)
            " or one of: " + ColorMode.entries.joinToString(", ") { it.display.lowercase() } else ""
        val color = parseColor(trimmed)
            ?: return "Use #RRGGBB, #RRGGBBAA or r,g,b[,a]$namedHint"

        setColor(color)
        // A typed colour switches to custom mode so the colour just set is shown.
        mode = ColorMode.CUSTOM
        return null
    }

    private fun parseColor(input: String): ModColor? {
        if (input.startsWith("#")) {
            val hex = input.drop(1).let {
                // A three-digit short form doubles each digit, so F80 becomes FF8800; other
                // lengths pass through, and only six or eight digits are accepted.
                if (it.length == 3) it.map { c -> "$c$c" }.joinToString("") else it
            }
            if (hex.length != 6 && hex.length != 8) return null
            val bits = hex.toLongOrNull(16) ?: return null
            // Six hex digits keep the current alpha.
            val current = stored
            // Eight digits are read as RRGGBBAA.
            return if (hex.length == 6) ModColor(
                ((bits shr 16) and 0xFF).toInt(),
                ((bits shr 8) and 0xFF).toInt(),
                (bits and 0xFF).toInt(),
                current.alpha,
            ) else ModColor(
                ((bits shr 24) and 0xFF).toInt(),
                ((bits shr 16) and 0xFF).toInt(),
                ((bits shr 8) and 0xFF).toInt(),
                (bits and 0xFF).toInt(),
            )
        }
        // A part that is not an integer ends the whole parse with null through the non-local
        // return.
        val parts = input.split(",").map { it.trim().toIntOrNull() ?: return null }
        if (parts.size !in 3..4 || parts.any { it !in 0..255 }) return null
        return ModColor(parts[0], parts[1], parts[2], parts.getOrNull(3) ?: stored.alpha)
    }
}
