package dev.delicate.util.webhook

/**
 * Somewhere an alert can be sent.
 */
sealed class Target {
    /** Identifies the target, so each one gets its own queue. */
    abstract val key: String

    /** A readable name for the platform. */
    abstract val displayName: String

    /** The URL the request is sent to. */
    abstract val endpoint: String

    /** The JSON body for a batch of embeds. */
    abstract fun payload(embeds: List<Embed>): String

    /** A Discord webhook. */
    class DiscordTarget
        constructor(private val url: String) : Target() {
            // The URL is part of the key, so two webhooks are paced separately.
            override val key: String get() = "discord:$url"
            override val displayName: String get() = "Discord"
            override val endpoint: String get() = url

            override fun payload(embeds: List<Embed>): String = WebhookPayloads.buildDiscordPayload(embeds)
        }

    /**
     * A Telegram chat.
     */
    class TelegramTarget
        constructor(private val botToken: String, private val chatId: String) : Target() {
            // Both token and chat are in the key, so each chat of one bot gets its own queue.
            override val key: String get() = "telegram:$botToken:$chatId"
            override val displayName: String get() = "Telegram"
            // The Bot API takes the token in the path, not in a header.
            override val endpoint: String get() = "${System.getProperty("delicate.telegram.url", "https://api.telegram.org")}/bot$botToken/sendMessage"

            override fun payload(embeds: List<Embed>): String = WebhookPayloads.buildTelegramPayload(chatId, embeds)
        }
    }
