package dev.delicate.util.webhook

import java.time.Instant

/**
 * One alert, as sent to a webhook target.
 */
class Embed
    /**
     * The timestamp defaults to when the alert was built, not when it is sent.
     */
    constructor(
        val title: String,
        val description: String,
        /** `0xRRGGBB`. */
        val color: Int,
        val footer: String = "",
        val timestamp: Instant = Instant.now(),
    )
