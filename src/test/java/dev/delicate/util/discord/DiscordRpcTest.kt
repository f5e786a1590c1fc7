package dev.delicate.util.discord

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/** Rich presence sent as IPC frames to a Discord stand-in listening on a local Unix socket. */
class DiscordRpcTest {
    private fun SocketChannel.readFrame(): Pair<Int, JsonObject> {
        val header = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
        while (header.hasRemaining()) check(read(header) >= 0)
        val body = ByteBuffer.allocate(header.getInt(4))
        while (body.hasRemaining()) check(read(body) >= 0)
        return header.getInt(0) to JsonParser.parseString(String(body.array())).asJsonObject
    }

    private fun SocketChannel.writeFrame(opcode: Int, json: String) {
        val body = json.toByteArray()
        write(ByteBuffer.allocate(8 + body.size).order(ByteOrder.LITTLE_ENDIAN).putInt(opcode).putInt(body.size).put(body).flip())
    }

    @Test
    fun `the handshake is answered with READY and the presence follows as SET_ACTIVITY`() {
        val dir = Files.createTempDirectory("ipc")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(dir.resolve("discord-ipc-0")))
        System.setProperty("delicate.discord.ipc.dir", dir.toString())
        val presence = RichPresence(details = "Playing survival", state = "x", startSeconds = 1700000000L,
            buttons = listOf(RichPresence.Button("Site", "ftp://nope"), RichPresence.Button("Discord", "https://discord.gg/example")))
        DiscordRpc.setTransport(presence)
        DiscordRpc.start(1234L)

        server.accept().use { client ->
            val (op, hello) = client.readFrame()
            assertEquals(0, op)
            assertEquals("""{"v":1,"client_id":"1234"}""", hello.toString())
            client.writeFrame(1, """{"cmd":"DISPATCH","evt":"READY","data":{"user":{"username":"alice","global_name":"Alice"}}}""")
            val (frameOp, frame) = client.readFrame()
            assertEquals(1, frameOp)
            assertEquals("SET_ACTIVITY", frame["cmd"].asString)
            assertEquals(presence.toJson(), frame.getAsJsonObject("args")["activity"])
            assertEquals(DiscordRpc.ConnectionState.CONNECTED, DiscordRpc.state)
            assertEquals("Alice", DiscordRpc.userName)
        }
        DiscordRpc.stop()
        server.close()
    }

    @Test
    fun `presence text is trimmed, padded and capped, and only web buttons are kept`() {
        val json = RichPresence(details = " a\nb ", state = "x", largeText = "y".repeat(200), largeImage = " ",
            buttons = List(3) { RichPresence.Button("B$it", "https://e.example/$it") }).toJson()
        assertEquals("a b", json["details"].asString)
        assertEquals("x\u2800", json["state"].asString) // one character is padded to Discord's minimum of two
        assertEquals("y".repeat(127) + "\u2026", json.getAsJsonObject("assets")["large_text"].asString)
        assertFalse(json.getAsJsonObject("assets").has("large_image"))
        assertEquals(2, json.getAsJsonArray("buttons").size())
    }
}
