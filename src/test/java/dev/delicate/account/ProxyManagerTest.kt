package dev.delicate.account

import io.netty.bootstrap.Bootstrap
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.nio.NioSocketChannel
import net.fabricmc.loader.api.FabricLoader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Proxies added, saved with sealed passwords, and used for a game connection through a local proxy. */
class ProxyManagerTest {
    init {
        SecretSealer.directory = Files.createTempDirectory("delicate-sealer")
    }

    private val group = NioEventLoopGroup(1)
    private val server = InetAddress.getByAddress("play.example", byteArrayOf(10, 0, 0, 5))

    /** Sends "hello" to [server] through the active proxy and returns what comes back. */
    private fun roundTrip(): String {
        val received = CompletableFuture<String>()
        val bootstrap = Bootstrap().group(group).channel(NioSocketChannel::class.java)
            .handler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    ch.pipeline().addLast(object : SimpleChannelInboundHandler<ByteBuf>() {
                        override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
                            received.complete(msg.toString(Charsets.UTF_8))
                        }
                    })
                }
            })
        val channel = ProxyManager.connect(bootstrap, server, 25565) { error("went direct") }.sync().channel()
        channel.writeAndFlush(Unpooled.copiedBuffer("hello", Charsets.UTF_8))
        return received.get(5, TimeUnit.SECONDS).also { channel.close() }
    }

    @Test
    fun `a SOCKS5 and an HTTP proxy with a login carry a connection`() {
        val file = FabricLoader.getInstance().configDir.resolve("delicate").resolve("proxies.json").toFile()
        LocalProxy(socks = true, "user", "s3cret-pw").use { socks ->
            LocalProxy(socks = false, "user", "s3cret-pw").use { http ->
                assertNull(ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "127.0.0.1:${socks.port}", "user", "s3cret-pw"))
                assertNull(ProxyManager.addProxy(ProxyConfig.ProxyType.HTTP, " 127.0.0.1:${http.port} ", "user", "s3cret-pw"))
                assertFalse(file.readText().contains("s3cret-pw"))
                assertTrue(file.readText().contains("sealed:aes:"))

                ProxyManager.selectProxy(ProxyManager.proxies[0])
                assertEquals("hello", roundTrip())
                assertEquals(listOf("10.0.0.5:25565"), socks.targets)

                ProxyManager.selectProxy(ProxyManager.proxies[1])
                assertEquals("hello", roundTrip())
                assertEquals(listOf("10.0.0.5:25565"), http.targets)
                assertTrue(file.readText().contains("\"active\": 1"))
            }
        }
        group.shutdownGracefully()
    }

    @Test
    fun `addresses are checked and local hosts stay direct`() {
        assertEquals("Write the address as host:port", ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "proxy", "", ""))
        assertEquals("Write the address as host:port, port 1 to 65535", ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "proxy:70000", "", ""))
        assertNull(ProxyManager.addProxy(ProxyConfig.ProxyType.SOCKS5, "[::1]:1080", "", ""))
        val proxy = ProxyManager.proxies.last()
        assertEquals("socks5://::1:1080", proxy.toUrl())

        ProxyManager.selectProxy(proxy)
        assertSame(proxy, ProxyManager.getProxyForHost("play.example"))
        assertNull(ProxyManager.getProxyForHost("LOCALHOST"))
        assertNull(ProxyManager.getProxyForHost("127.0.0.2"))
        ProxyManager.removeProxy(proxy)
        assertNull(ProxyManager.activeProxy)
        group.shutdownGracefully()
    }
}
