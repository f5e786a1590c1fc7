/*
 * Holds one rich presence activity and turns it into a Gson JsonObject through toJson, which
 * builds a new object from the immutable properties on every call. Text fields pass through
 * sanitizeText and image keys through sanitizeImageKey, and any field that comes back null is left
 * out. Timestamps are added only when startSeconds is set, assets only when at least one asset
 * survives, and buttons only when at least one passes validation.
 */
package dev.delicate.util.discord

import com.google.gson.JsonArray
import com.google.gson.JsonObject

data class RichPresence(
    val details: String? = null,
    val state: String? = null,
    val startSeconds: Long? = null,
    val largeImage: String? = null,
    val largeText: String? = null,
    val smallImage: String? = null,
    val smallText: String? = null,
    val buttons: List<Button> = emptyList(),
    val statusDisplay: StatusDisplayType = StatusDisplayType.NAME
) {

    private companion object TextSanitizer {
        const val FLAGS_NONE = 0

        const val MAX_BUTTONS = 2
        const val MAX_DETAILS_LENGTH = 128
        const val MAX_STATE_LENGTH = 256
        const val MAX_LABEL_LENGTH = 32
        const val MAX_URL_LENGTH = 512
        const val MIN_PADDING_LENGTH = 2
        const val BLANK_CHAR = '\u2800'

        fun sanitizeText(value: String?): String? {
            if (value == null) return null
            val trimmed = value.trim().replace('\n', ' ')
            if (trimmed.isEmpty()) return null
            val padded = trimmed.padEnd(MIN_PADDING_LENGTH, BLANK_CHAR)
            return if (padded.length <= 128) padded else padded.take(127) + "\u2026"
        }

        /**
         * Returns the trimmed key, or null when it is blank or longer than 256 characters; it is
         * never shortened.
         */
        fun sanitizeImageKey(value: String?): String? {
            if (value == null) return null
            val trimmed = value.trim()
            if (trimmed.isEmpty() || trimmed.length > 256) return null
            return trimmed
        }
    }

    /** Which field is used as the status display. */
    enum class StatusDisplayType {
        NAME,
        STATE,
        DETAILS,
    }

    data class Button(val label: String, val url: String)

    fun toJson(): JsonObject {
        val json = JsonObject()

        json.addProperty("type", 0)
        /**
         * The enum's ordinal is what gets sent (NAME 0, STATE 1, DETAILS 2), so reordering the
         * constants changes the output.
         */
        json.addProperty("status_display_type", statusDisplay.ordinal)

        TextSanitizer.sanitizeText(details)?.let {
            json.addProperty("details", it)
        }
        TextSanitizer.sanitizeText(state)?.let {
            json.addProperty("state", it)
        }

        if (startSeconds != null) {
            val timestamps = JsonObject()
            timestamps.addProperty("start", startSeconds)
            json.add("timestamps", timestamps)
        }

        val assets = JsonObject()

        TextSanitizer.sanitizeImageKey(largeImage)?.let {
            assets.addProperty("large_image", it)
        }

        TextSanitizer.sanitizeText(largeText)?.let {
            assets.addProperty("large_text", it)
        }

        TextSanitizer.sanitizeImageKey(smallImage)?.let {
            assets.addProperty("small_image", it)
        }

        TextSanitizer.sanitizeText(smallText)?.let {
            assets.addProperty("small_text", it)
        }

        /**
         * An assets object with no surviving entries is left out rather than sent empty.
         */
        if (assets.size() > 0) {
            json.add("assets", assets)
        }

        /**
         * Invalid buttons are dropped before the limit of two is applied, so for the input
         * [invalid, valid, valid, valid] the first two valid buttons are kept. Labels are trimmed
         * and cut to 32 characters, but URLs are never shortened: a URL without an http or https
         * prefix, or longer than 512 characters, rejects the whole button.
         */
        val sanitizedButtons = buttons
            .mapNotNull { button ->
                val label = button.label.trim().take(MAX_LABEL_LENGTH)
                val url = button.url.trim()
                val isValidUrl = (url.startsWith("https://") || url.startsWith("http://"))
                if (label.isNotEmpty() && isValidUrl && url.length <= MAX_URL_LENGTH) {
                    Button(label, url)
                } else {
                    null
                }
            }
            .take(MAX_BUTTONS)

        if (sanitizedButtons.isNotEmpty()) {
            val buttonsArray = JsonArray()
            sanitizedButtons.forEach { button ->
                val buttonJson = JsonObject()
                buttonJson.addProperty("label", button.label)
                buttonJson.addProperty("url", button.url)
                buttonsArray.add(buttonJson)
            }
            json.add("buttons", buttonsArray)
        }

        return json
    }
}
