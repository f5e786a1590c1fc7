/*
 * A text setting limited to `maxLength` characters. It can be masked so display shows only whether
 * it is set.
 */
package dev.delicate.module.setting

class StringSetting(
    name: String,
    description: String,
    value: String = "",
    val maxLength: Int = 128,
    val masked: Boolean = false,
) : Setting<String>(name, description, value.take(maxLength)) {
    companion object {
        private const val VISIBLE_CHARS = 4

        fun describeValue(value: String): String {
            return when {
                value.isEmpty() -> ""
                // Values of up to 8 characters show just "set". A 12-character value shows "set
                // (...", its last 4 characters, then ")".
                value.length <= VISIBLE_CHARS * 2 -> "set"
                else -> "set (...${value.takeLast(VISIBLE_CHARS)})"
            }
        }
    }

    override fun toDisplayString(): String = if (masked) describeValue(value) else value

    override fun applyText(text: String): String? {
        // Only masked settings accept "clear" or "none", in any case or punctuation, and empty the
        // value.
        if (masked && normalizeKey(text) in setOf("clear", "none")) {
            value = ""
            return null
        }
        // Overlong input is rejected with a message rather than cut, and the value stays
        // unchanged.
        if (text.length > maxLength) {
            return "$name takes at most $maxLength characters"
        }
        value = text
        return null
    }
}
