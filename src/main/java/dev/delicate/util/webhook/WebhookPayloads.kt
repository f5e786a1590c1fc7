package dev.delicate.util.webhook

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Builds the JSON bodies for Discord webhook embeds and Telegram bot messages, and validates
 * user-entered Discord URLs / Telegram credentials. Pure data, no I/O.
 */
object WebhookPayloads {

    /** Maximum embeds put into a single payload. */
    const val MAX_EMBEDS = 10

    private const val MAX_TITLE_LENGTH = 256
    private const val MAX_DESCRIPTION_LENGTH = 1024
    private const val MAX_FOOTER_LENGTH = 256
    private const val MAX_TELEGRAM_TEXT_LENGTH = 4000
    /**
     * Keeps only the low 24 RGB bits, so an ARGB value like 0xFF112233 is sent as 0x112233 and
     * never goes negative.
     */
    private const val COLOR_MASK = 0x00FFFFFF

    private val WEBHOOK_URL_PATTERN = Regex(
        """^https://(?:(?:ptb|canary)\.)?discord(?:app)?\.com/api(?:/v\d{1,2})?/webhooks/\d{5,25}/[A-Za-z0-9_-]{20,100}(?:\?thread_id=\d{5,25})?$"""
    )
    private val TELEGRAM_TOKEN_PATTERN = Regex("""^\d{5,15}:[A-Za-z0-9_-]{30,64}$""")
    /**
     * Chat ids may be negative, as group ids are, or an @ name of 5 to 32 characters that starts
     * with a letter.
     */
    private val TELEGRAM_CHAT_PATTERN = Regex("""^(?:-?\d{1,20}|@[A-Za-z][A-Za-z0-9_]{4,31})$""")

    /** Returns a reason the Discord [url] is unusable, or `null` if it looks like a real webhook. */
    fun validateWebhookUrl(url: String): String? = when {
        url.isBlank() -> "no Discord URL is set"
        // Matching runs on the trimmed text, so surrounding whitespace passes validation even
        // though the caller's string keeps it.
        !WEBHOOK_URL_PATTERN.matches(url.trim()) -> "the Discord URL is not a webhook address (https://discord.com/api/webhooks/...)"
        else -> null
    }

    /** Returns a reason Telegram [token]/[chat] are unusable, or `null` if both look valid. */
    fun validateTelegramConfig(token: String, chat: String): String? = when {
        // Token checks run before chat checks, so only the first problem found is reported.
        token.isBlank() -> "no Telegram token is set"
        !TELEGRAM_TOKEN_PATTERN.matches(token.trim()) -> "the Telegram token is not a bot token (123456789:ABC...)"
        chat.isBlank() -> "no Telegram chat is set"
        !TELEGRAM_CHAT_PATTERN.matches(chat.trim()) -> "the Telegram chat is not a chat number or @channel"
        else -> null
    }

    /** A Discord webhook body carrying [embeds] (capped at [MAX_EMBEDS]). */
    fun buildDiscordPayload(embeds: List<Embed>): String {
        val embedsArray = JsonArray()
        // Embeds past the tenth are silently dropped.
        embeds.take(MAX_EMBEDS).forEach { embed ->
            embedsArray.add(
                JsonObject().apply {
                    addProperty("title", embed.title.take(MAX_TITLE_LENGTH))
                    addProperty("description", embed.description.take(MAX_DESCRIPTION_LENGTH))
                    addProperty("color", embed.color and COLOR_MASK)
                    addProperty("timestamp", embed.timestamp.toString())
                    if (embed.footer.isNotEmpty()) {
                        add("footer", JsonObject().apply { addProperty("text", embed.footer.take(MAX_FOOTER_LENGTH)) })
                    }
                },
            )
        }
        return JsonObject().apply {
            addProperty("username", "Delicate")
            add("embeds", embedsArray)
            // An empty parse list stops any mention in embed text from pinging.
            add("allowed_mentions", JsonObject().apply { add("parse", JsonArray()) })
        }.toString()
    }

    /** A Telegram `sendMessage` body rendering [embeds] as plain text (capped at [MAX_EMBEDS]). */
    fun buildTelegramPayload(chat: String, embeds: List<Embed>): String {
        val text = embeds.take(MAX_EMBEDS).joinToString("\n\n") { embed ->
            buildString {
                append(embed.title)
                if (embed.description.isNotEmpty()) append('\n').append(embed.description)
                if (embed.footer.isNotEmpty()) append('\n').append(embed.footer)
            }
        }
        return JsonObject().apply {
            addProperty("chat_id", chat.trim())
            // The cap is applied after joining, so the last embed may be cut mid-text. It counts
            // UTF-16 chars.
            addProperty("text", text.take(MAX_TELEGRAM_TEXT_LENGTH))
            addProperty("disable_web_page_preview", true)
        }.toString()
    }
}
