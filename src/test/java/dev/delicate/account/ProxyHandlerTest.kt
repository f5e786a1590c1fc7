/*
 * Runs ProxyHandler in a Netty EmbeddedChannel, reading each outbound message back and feeding
 * each proxy reply in by hand, so every handshake step is checked byte for byte. The handler
 * speaks first once the channel is active and holds game writes until the tunnel opens, then
 * leaves the pipeline. A refusal surfaces as an IOException from the inbound write.
 */
package dev.delicate.account

import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

/** The SOCKS5 and HTTP CONNECT handshakes the proxy handler runs before game traffic. */
class ProxyHandlerTest {
    private val target = InetSocketAddress(InetAddress.getByAddress(byteArrayOf(10, 0, 0, 5)), 25565)

    private fun channel(type: ProxyConfig.ProxyType) =
        EmbeddedChannel(ProxyHandler(ProxyConfig(type, "proxy.test", 1080, "user", "pw"), target))

    /**
     * Hex-dumps the next outbound buffer and releases it, because the reader now holds its
     * reference.
     */
    private fun EmbeddedChannel.sent(): String = readOutbound<ByteBuf>().let { ByteBufUtil.hexDump(it).also { _ -> it.release() } }

    /**
     * Each int becomes one byte.
     */
    private fun EmbeddedChannel.answer(vararg bytes: Int) = writeInbound(Unpooled.wrappedBuffer(ByteArray(bytes.size) { bytes[it].toByte() }))

    @Test
    fun `SOCKS5 logs in, connects, then releases queued writes and trailing bytes`() {
        val ch = channel(ProxyConfig.ProxyType.SOCKS5)
        assertEquals("05020002", ch.sent()) // offers none and username/password
        ch.writeAndFlush(Unpooled.copiedBuffer("game", Charsets.US_ASCII)) // held until the tunnel opens
        ch.answer(5, 2)
        // The login is version 1, then the configured user and then the password, each after its
        // length byte.
        assertEquals("0104" + "75736572" + "02" + "7077", ch.sent())
        ch.answer(1, 0)
        assertEquals("050100010a00000563dd", ch.sent())
        ch.answer(5, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0x41) // reply, then one byte of the server's stream
        // The held write goes out only now.
        assertEquals("67616d65", ch.sent())
        assertEquals("41", ByteBufUtil.hexDump(ch.readInbound<ByteBuf>()))
        // Once the tunnel is open, traffic no longer passes through the handler.
        assertNull(ch.pipeline().get(ProxyHandler::class.java))
    }

    @Test
    fun `SOCKS5 refusals close the channel with the reason`() {
        val login = channel(ProxyConfig.ProxyType.SOCKS5).apply { sent(); answer(5, 2); sent() }
        assertEquals("Proxy socks5://proxy.test:1080 refused the username or password", assertThrows<IOException> { login.answer(1, 1) }.message)
        assertFalse(login.isOpen)

        val connect = channel(ProxyConfig.ProxyType.SOCKS5).apply { sent(); answer(5, 0); sent() }
        // Answering 5 0 picks no login, so the next message is the connect request. A four-byte
        // reply with code 5 is enough to fail.
        assertEquals("Proxy socks5://proxy.test:1080 was refused by the server", assertThrows<IOException> { connect.answer(5, 5, 0, 1) }.message)
    }

    @Test
    fun `HTTP CONNECT sends Basic auth and needs a 200`() {
        val ch = channel(ProxyConfig.ProxyType.HTTP)
        assertEquals(
            "CONNECT 10.0.0.5:25565 HTTP/1.1\r\nHost: 10.0.0.5:25565\r\nProxy-Authorization: Basic dXNlcjpwdw==\r\n\r\n",
            ch.readOutbound<ByteBuf>().toString(Charsets.US_ASCII),
        )
        // The answer may arrive in pieces.
        ch.writeInbound(Unpooled.copiedBuffer("HTTP/1.1 200 Connection established\r\n", Charsets.US_ASCII))
        ch.writeInbound(Unpooled.copiedBuffer("\r\n", Charsets.US_ASCII))
        assertNull(ch.pipeline().get(ProxyHandler::class.java))

        val refused = channel(ProxyConfig.ProxyType.HTTP)
        val reply = Unpooled.copiedBuffer("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n", Charsets.US_ASCII)
        // Any status other than 200 fails, and the message quotes its status line.
        assertEquals(
            "Proxy http://proxy.test:1080 answered \"HTTP/1.1 407 Proxy Authentication Required\"",
            assertThrows<IOException> { refused.writeInbound(reply) }.message,
        )
    }
}
