/*
 * Holds an on/off setting that can be flipped or set from text, where applyText returns null on
 * success and an error hint otherwise.
 */
package dev.delicate.module.setting

class BooleanSetting(
    name: String,
    description: String,
    defaultValue: Boolean = false
) : Setting<Boolean>(name, description, defaultValue) {

    fun toggle() {
        value = !value
    }

    override fun toDisplayString(): String = if (value) "on" else "off"

    /**
     * Unrecognised text leaves the value unchanged and only returns the hint.
     */
    override fun applyText(text: String): String? = when (text.normalize()) {
        "on", "true", "1", "yes", "enable", "enabled" -> {
            value = true
            null
        }

        "off", "false", "0", "no", "disable", "disabled" -> {
            value = false
            null
        }

        "toggle" -> {
            value = !value
            null
        }

        else -> "Use on, off or toggle"
    }
}
