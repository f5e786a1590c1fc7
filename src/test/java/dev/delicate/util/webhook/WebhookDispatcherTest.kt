package dev.delicate.util.webhook

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Alerts posted to a webhook server on 127.0.0.1, and the payload and address rules they rest on. */
class WebhookDispatcherTest {
    /**
     * A fixed timestamp keeps the payload the same on every run. The colour carries an alpha byte
     * that the payload must drop.
     */
    private val embed = Embed("Stash found", "12 chests at 100, 64, -200", 0xFF33AA55.toInt(), "Delicate", Instant.parse("2026-01-02T03:04:05Z"))

    @Test
    fun `an alert is posted with the payload the code builds, and a refusal is reported`() {
        val bodies = LinkedBlockingQueue<String>()
        val outcomes = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port on the loopback address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/webhooks/") { ex ->
            bodies += "${ex.requestHeaders.getFirst("Content-Type")} ${ex.requestBody.readAllBytes().decodeToString()}"
            // -1 sends no body. A path ending in "/gone" answers 404 so that a refusal can be
            // seen.
            ex.sendResponseHeaders(if (ex.requestURI.path.endsWith("/gone")) 404 else 204, -1)
            ex.close()
        }
        server.start()
        WebhookDispatcher.delayMs = 0
        WebhookDispatcher.listener = object : WebhookDispatcher.DeliveryListener {
            override fun delivered(target: Target, ok: Boolean, message: String?) { outcomes += "$ok $message" }
        }
        val base = "http://127.0.0.1:${server.address.port}/api/webhooks/1"
        WebhookDispatcher.enqueue(Target.DiscordTarget("$base/token"), embed)
        // The handler runs on the server's own thread, so each body and outcome is awaited for up
        // to five seconds. The body must be JSON, equal to buildDiscordPayload's output.
        assertEquals("application/json " + WebhookPayloads.buildDiscordPayload(listOf(embed)), bodies.poll(5, TimeUnit.SECONDS))
        // A delivery that succeeds reports true with no message.
        assertEquals("true null", outcomes.poll(5, TimeUnit.SECONDS))

        WebhookDispatcher.enqueue(Target.DiscordTarget("$base/gone"), embed)
        assertEquals("false refused it (404): the webhook was deleted or the URL is wrong", outcomes.poll(5, TimeUnit.SECONDS))
        server.stop(0)
    }

    @Test
    fun `payloads cap their fields and mute mentions`() {
        // Twelve embeds with 300-character titles: only ten are kept, and each title is cut to 256
        // characters.
        val discord = WebhookPayloads.buildDiscordPayload(List(12) { embed.copyTitle("x".repeat(300)) })
        assertTrue(discord.contains("\"color\":3385941")) // 0x33AA55 without the alpha byte
        assertEquals(10, Regex("\"title\":\"x{256}\"").findAll(discord).count())
        // An empty parse list stops the message from pinging anyone it names.
        assertTrue(discord.endsWith("\"allowed_mentions\":{\"parse\":[]}}"))
        // The chat id is trimmed, and the text puts title, description and footer on separate
        // lines. Link previews are off.
        assertEquals(
            """{"chat_id":"-100123","text":"Stash found\n12 chests at 100, 64, -200\nDelicate","disable_web_page_preview":true}""",
            WebhookPayloads.buildTelegramPayload(" -100123 ", listOf(embed)),
        )
    }

    @Test
    fun `webhook addresses and Telegram credentials are checked`() {
        assertNull(WebhookPayloads.validateWebhookUrl("https://discord.com/api/webhooks/123456/abcdefghijklmnopqrstuvwxyz"))
        assertEquals("no Discord URL is set", WebhookPayloads.validateWebhookUrl(" "))
        // Plain http is refused even for the right host and path.
        assertTrue(WebhookPayloads.validateWebhookUrl("http://discord.com/api/webhooks/123456/abcdefghijklmnopqrstuvwxyz")!!.startsWith("the Discord URL is not"))
        // A numeric id, a colon and 35 characters pass as a token; "12345:short" does not.
        assertNull(WebhookPayloads.validateTelegramConfig("12345:" + "a".repeat(35), "@channel"))
        assertEquals("no Telegram chat is set", WebhookPayloads.validateTelegramConfig("12345:" + "a".repeat(35), ""))
        assertTrue(WebhookPayloads.validateTelegramConfig("12345:short", "1")!!.startsWith("the Telegram token"))
    }

    private fun Embed.copyTitle(title: String) = Embed(title, description, color, footer, timestamp)
}
