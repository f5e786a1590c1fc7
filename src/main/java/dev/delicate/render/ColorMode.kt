/*
 * Lists the colour sources a setting can choose, with display labels; fromName maps a stored enum
 * name back and returns CUSTOM for unmatched text.
 */
package dev.delicate.render

enum class ColorMode(val display: String) {
    CUSTOM("Custom"),
    PRIMARY("Primary"),
    SECONDARY("Secondary"),
    ACCENT("Accent"),
    FRIEND("Friend"),
    TARGET("Target"),
    ENEMY("Enemy"),
    RAINBOW("Rainbow"),
    GRADIENT("Gradient");

    val animated: Boolean get() = this == RAINBOW || this == GRADIENT

    companion object {
        fun fromName(s: String): ColorMode = entries.firstOrNull { it.name == s } ?: CUSTOM
    }
}
