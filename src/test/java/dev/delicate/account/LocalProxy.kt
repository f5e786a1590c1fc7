package dev.delicate.account

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * A SOCKS5 or HTTP CONNECT proxy on 127.0.0.1 that wants a username and password. It reaches no
 * other host: after the handshake it hands the tunnel to [far], which plays the far server
 * (by default an echo).
 */
class LocalProxy(
    private val socks: Boolean,
    private val user: String,
    private val pass: String,
    private val far: (target: String, socket: Socket) -> Unit = { _, s -> s.getInputStream().copyTo(s.getOutputStream()) },
) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort
    /** The "host:port" each tunnel asked for. */
    val targets = CopyOnWriteArrayList<String>()

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // Once close() shuts the server socket, accept throws and the loop ends.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                // A failed handshake is swallowed, and socket.use still closes the connection.
                thread(isDaemon = true) { socket.use { runCatching { if (socks) socks(it) else http(it) } } }
            }
        }
    }

    private fun socks(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        check(input.readByte().toInt() == 5)
        val methods = ByteArray(input.readUnsignedByte()).also(input::readFully)
        // Only method 2, username and password, is offered; 0xFF answers that no method is
        // acceptable.
        if (2.toByte() !in methods) return out.write(byteArrayOf(5, 0xFF.toByte()))
        out.write(byteArrayOf(5, 2))
        check(input.readByte().toInt() == 1)
        val u = String(ByteArray(input.readUnsignedByte()).also(input::readFully))
        val p = String(ByteArray(input.readUnsignedByte()).also(input::readFully))
        if (u != user || p != pass) return out.write(byteArrayOf(1, 1))
        out.write(byteArrayOf(1, 0))
        // These are the version, command, reserved byte and address type; the command is not
        // checked.
        val head = ByteArray(4).also(input::readFully)
        // Type 1 is four IPv4 bytes, 3 is a length-prefixed name, and anything else is read as 16
        // IPv6 bytes.
        val host = when (head[3].toInt()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully)).hostAddress
            3 -> String(ByteArray(input.readUnsignedByte()).also(input::readFully))
            else -> InetAddress.getByAddress(ByteArray(16).also(input::readFully)).hostAddress
        }
        targets += "$host:${input.readUnsignedShort()}"
        out.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        far(targets.last(), socket)
    }

    private fun http(socket: Socket) {
        val input = socket.getInputStream()
        val header = StringBuilder()
        // The header is read one byte at a time so nothing past the blank line is taken from the
        // tunnel. End of stream fails the check.
        while (!header.endsWith("\r\n\r\n")) header.append(input.read().also { check(it >= 0) }.toChar())
        val lines = header.lines()
        val auth = lines.firstOrNull { it.startsWith("Proxy-Authorization: Basic ") }?.substringAfter("Basic ")
        if (auth != Base64.getEncoder().encodeToString("$user:$pass".toByteArray())) {
            return socket.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".toByteArray())
        }
        // The second word of the CONNECT request line is the host:port asked for.
        targets += lines[0].split(' ')[1]
        socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        far(targets.last(), socket)
    }

    override fun close() = server.close()
}
