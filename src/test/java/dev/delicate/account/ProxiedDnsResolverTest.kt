package dev.delicate.account

import net.minecraft.client.main.Main
import net.minecraft.client.multiplayer.resolver.AddressCheck
import net.minecraft.client.multiplayer.resolver.ResolvedServerAddress
import net.minecraft.client.multiplayer.resolver.ServerAddress
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

/**
 * Host names looked up over DNS-over-HTTPS inside the proxy tunnel, against a resolver on this machine, and
 * servers joined through the proxy.
 */
class ProxiedDnsResolverTest {
    companion object {
        private lateinit var proxy: LocalProxy
        private lateinit var tls: SSLContext

        /** The resolver's records: A answers, and SRV answers as (port, target). */
        private val a = mapOf(
            "play.example" to byteArrayOf(10, 0, 0, 7), "mc.srv.example" to byteArrayOf(10, 0, 0, 8),
            "join.example" to byteArrayOf(10, 0, 0, 9),
        )
        private val srv = mapOf("_minecraft._tcp.srv.example" to (25570 to "mc.srv.example"))

        @JvmStatic
        @BeforeAll
        fun start() {
            // A certificate for "localhost", trusted by this JVM, for the resolver's TLS.
            val store = File(Files.createTempDirectory("doh").toFile(), "doh.p12")
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            // The certificate names localhost in its SAN, so a client that checks that host name
            // accepts it.
            val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "doh", "-keyalg", "EC", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2", "-keystore", store.path, "-storetype", "PKCS12",
                "-storepass", "changeit").redirectErrorStream(true).start()
            check(made.waitFor() == 0) { made.inputStream.readAllBytes().decodeToString() }
            // The default trust store is read when the JVM's default TLS context is first built,
            // so these properties must be set before any TLS connection is made in this JVM.
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
            tls = SSLContext.getInstance("TLS").apply {
                // Null trust managers leave the defaults in place, because a server that asks for
                // no client certificate needs only its own key.
                init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
            }
            // Besides the resolver, the proxy reaches a server only on this machine, at the port asked for.
            proxy = LocalProxy(socks = true, "user", "pw") { target, socket ->
                if (target == "127.0.0.9:8443") answerDoh(socket) else Socket("127.0.0.1", target.substringAfter(':').toInt()).close()
            }
            System.setProperty("delicate.doh.host", "localhost")
            System.setProperty("delicate.doh.ip", "127.0.0.9")
            System.setProperty("delicate.doh.port", "8443")
        }

        @JvmStatic
        @AfterAll
        fun stop() = proxy.close()

        private fun answerDoh(raw: Socket) {
            // Runs server-mode TLS over the tunnel that is already open, and the true flag makes
            // closing the TLS socket close the tunnel too.
            val socket = tls.socketFactory.createSocket(raw, null, true) as SSLSocket
            socket.useClientMode = false
            val input = DataInputStream(socket.inputStream)
            val header = StringBuilder()
            // Reads one byte at a time, so nothing of the body is read past the blank line that
            // ends the header.
            while (!header.endsWith("\r\n\r\n")) header.append(input.read().toChar())
            check(header.startsWith("POST /dns-query HTTP/1.1\r\nHost: localhost\r\n"))
            val length = header.lines().first { it.startsWith("Content-Length: ") }.substringAfter(": ").toInt()
            val answer = answerQuery(ByteArray(length).also(input::readFully))
            socket.outputStream.write("HTTP/1.1 200 OK\r\nContent-Type: application/dns-message\r\nContent-Length: ${answer.size}\r\n\r\n".toByteArray())
            socket.outputStream.write(answer)
            socket.outputStream.flush()
            socket.close()
        }

        /** Answers one question from the records above, NXDOMAIN when there is none. */
        private fun answerQuery(query: ByteArray): ByteArray {
            var offset = 12
            val labels = ArrayList<String>()
            // The name starts after the 12-byte header as length-prefixed labels ending in a zero
            // byte, for example 4 play 7 example 0 for play.example.
            while (query[offset].toInt() != 0) {
                labels += String(query, offset + 1, query[offset].toInt())
                offset += 1 + query[offset]
            }
            val name = labels.joinToString(".")
            // The two bytes after that zero are the query type in big-endian order: 1 asks for an
            // A record and 33 for SRV.
            val type = (query[offset + 1].toInt() and 0xFF shl 8) or (query[offset + 2].toInt() and 0xFF)
            val rdata = ByteArrayOutputStream().also { out ->
                val data = DataOutputStream(out)
                // An unknown name, or a known name asked for with the other type, leaves rdata
                // empty.
                when {
                    type == 1 && name in a -> data.write(a.getValue(name))
                    type == 33 && name in srv -> {
                        val (port, host) = srv.getValue(name)
                        // The SRV data is priority 0, weight 0 and the port, then the target name
                        // written as labels.
                        data.writeShort(0); data.writeShort(0); data.writeShort(port)
                        for (label in host.split('.')) { data.writeByte(label.length); data.writeBytes(label) }
                        data.writeByte(0)
                    }
                }
            }.toByteArray()
            return ByteArrayOutputStream().also { out ->
                val data = DataOutputStream(out)
                data.write(query, 0, 2) // id
                // These are the response flags, and only the low response code differs: 3 for
                // NXDOMAIN and 0 when there is an answer.
                data.writeShort(if (rdata.isEmpty()) 0x8183 else 0x8180)
                data.writeShort(1); data.writeShort(if (rdata.isEmpty()) 0 else 1); data.writeShort(0); data.writeShort(0)
                data.write(query, 12, query.size - 12) // the question
                if (rdata.isNotEmpty()) {
                    // The answer's name is the pointer 0xC00C, which points to offset 12 where the
                    // question's name sits. It is followed by the type, class IN and a 60-second
                    // TTL.
                    data.writeShort(0xC00C); data.writeShort(type); data.writeShort(1); data.writeInt(60)
                    data.writeShort(rdata.size); data.write(rdata)
                }
            }.toByteArray()
        }
    }

    /**
     * Accepts every name and address, so only the lookup decides the result.
     */
    private val allowAll = object : AddressCheck {
        override fun isAllowed(address: ResolvedServerAddress) = true
        override fun isAllowed(address: ServerAddress) = true
    }

    /**
     * A getter, so the port is read from the proxy that start created.
     */
    private val config get() = ProxyConfig(ProxyConfig.ProxyType.SOCKS5, "127.0.0.1", proxy.port, "user", "pw")

    @Test
    fun `a host name is resolved through the proxy`() {
        val found = ProxiedDnsResolver.resolve(config, ServerAddress("play.example", 25565), allowAll).get().asInetSocketAddress()
        assertEquals("play.example", found.hostName)
        assertEquals("10.0.0.7", found.address.hostAddress)
        assertEquals(25565, found.port)
        assertEquals("127.0.0.9:8443", proxy.targets.first()) // the tunnel went to the resolver, not the game server
    }

    @Test
    fun `an SRV record moves the address, and a blocked name resolves to nothing`() {
        // srv.example has only an SRV record, which moves the port to 25570 and the host to
        // mc.srv.example, and that host's A record gives 10.0.0.8.
        val found = ProxiedDnsResolver.resolve(config, ServerAddress("srv.example", 25565), allowAll).get().asInetSocketAddress()
        assertEquals("10.0.0.8", found.address.hostAddress)
        assertEquals(25570, found.port)

        val blockNames = object : AddressCheck {
            override fun isAllowed(address: ResolvedServerAddress) = true
            override fun isAllowed(address: ServerAddress) = false
        }
        // A name the check refuses gives an empty Optional.
        assertFalse(ProxiedDnsResolver.resolve(config, ServerAddress("play.example", 25565), blockNames).isPresent)
    }

    @Test
    fun `a server joined by name is looked up and reached through the proxy in use, and straight with none`() {
        val mc = Main.startForTests()
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            server.soTimeout = 5000
            val port = server.localPort
            val before = proxy.targets.size
            ProxyManager.selectProxy(config)
            Main.chat(mc, ".connect join.example:$port")
            server.accept().close()
            assertEquals(listOf("127.0.0.9:8443", "10.0.0.9:$port"), proxy.targets.drop(before))

            ProxyManager.selectProxy(null)
            Main.chat(mc, ".connect 127.0.0.1:$port")
            server.accept().close()
            // The direct join added no tunnel.
            assertEquals(before + 2, proxy.targets.size)
        }
    }
}
