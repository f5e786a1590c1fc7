/*
 * Keeps a Discord Rich Presence connection open over Discord's local IPC socket or named pipe,
 * using one background daemon thread. start launches runLoop. runLoop finds a transport through
 * IpcTransport.create and runs an RpcSession until the session fails or is stopped, then waits
 * with a doubling backoff before trying again. The session sends a handshake and polls incoming
 * frames every 50 ms. After READY it pushes the RichPresence last stored by setTransport, under a
 * sliding-window rate limit. state and userName are written by the IPC thread and read from other
 * threads; stop ends the loop by clearing running and interrupting the thread.
 */
package dev.delicate.util.discord

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.delicate.DelicateMod
import java.io.Closeable
import java.io.IOException
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

object DiscordRpc {
    /** This object, for callers that reach it through an instance. */
    val instance: DiscordRpc get() = this

    /**
     * Written only by the IPC thread: SEARCHING on each connection attempt, CONNECTED on READY,
     * and STOPPED when the loop exits.
     */
    @Volatile
    var state: ConnectionState = ConnectionState.STOPPED
        private set

    /**
     * The display name Discord reported for the logged-in user, or `null` when there is no live connection.
     */
    @Volatile
    var userName: String? = null
        private set

    /**
     * Latest presence requested by callers. The session reads it once per poll, so any thread can
     * set it without a lock, and values replaced between two polls are never sent.
     */
    private val transport = AtomicReference<RichPresence?>()

    /**
     * Volatile because start and stop change it under the object lock while the IPC thread reads
     * it without one.
     */
    @Volatile
    private var running = false
    /**
     * Read and written only inside the synchronized start and stop.
     */
    private var thread: Thread? = null

    private var clientId: Long = 0L

    /**
     * Opcodes carried in the first little-endian int of every frame header.
     */
    private const val HANDSHAKE_OP = 0
    private const val FRAME_OP = 1
    private const val CLOSE_OP = 2
    private const val PING_OP = 3
    private const val PONG_OP = 4

    /**
     * A header is the opcode followed by the body length, both 4-byte little-endian ints. Bodies
     * longer than 64 KiB are treated as a broken stream.
     */
    private const val HEADER_SIZE = 8
    private const val MAX_FRAME_SIZE = 64 * 1024

    /**
     * Endpoints discord-ipc-0 through discord-ipc-9 are tried in order.
     */
    private const val MAX_IPC_PIPES = 10

    /** Discord IPC sockets live in several directories depending on how it was installed. */
    private val SUBDIRECTORIES =
        listOf("", "app/com.discordapp.Discord", "snap.discord", ".flatpak/dev.vencord.Vesktop/xdg-run")

    private const val POLL_INTERVAL_MS = 50L

    /**
     * The session throws if READY has not arrived within this time after the handshake is sent.
     */
    private const val READY_TIMEOUT_MS = 10_000L

    /** Initial wait between attempts to reach Discord; doubles up to [MAX_BACKOFF_MS]. */
    private const val INITIAL_BACKOFF_MS = 2_000L

    /**
     * stop waits at most this long for the thread to end. Because the thread is a daemon, a thread
     * still running after that cannot keep the JVM alive.
     */
    private const val JOIN_TIMEOUT_MS = 500L

    private const val WRITE_TIMEOUT_MS = 2_000L

    private const val MAX_BACKOFF_MS = 30_000L

    /**
     * At most 5 activity updates in any 20 s window, with at least 4 s between consecutive
     * updates. A change that is held back is retried on later polls, because lastPayload still
     * differs from it.
     */
    private const val MAX_UPDATES_PER_WINDOW = 5
    private const val RATE_WINDOW_MS = 20_000L
    private const val MIN_UPDATE_INTERVAL_MS = 4_000L

    @Synchronized
    fun start(clientId: Long) {
        // A repeated start with the same id is a no-op. A different id restarts the thread so the
        // new handshake uses that id.
        if (running && clientId == this.clientId) return
        // Stopping first means at most one loop thread is started per call.
        stop()

        this.clientId = clientId
        running = true

        val thread = Thread({ runLoop(clientId) }, "Delicate Discord IPC")
        thread.isDaemon = true
        thread.start()

        this.thread = thread
    }

    @Synchronized
    fun stop() {
        val thread = this.thread ?: return
        // running is cleared before the interrupt, so a sleep cut short by the interrupt rechecks
        // it and sees false.
        running = false
        thread.interrupt()
        // The join is bounded, so stop can return while the old thread is still finishing.
        runCatching { thread.join(JOIN_TIMEOUT_MS) }
        this.thread = null
    }

    fun setTransport(richPresence: RichPresence?) {
        transport.set(richPresence)
    }

    private fun runLoop(clientId: Long) {
        // The backoff grows 2 s, 4 s, 8 s, 16 s, then stays capped at 30 s.
        var backoff = INITIAL_BACKOFF_MS
        // The "not running" message is logged once per streak of failed searches and re-armed
        // after each connection attempt.
        var logged = false
        while (running) {
            state = ConnectionState.SEARCHING
            val transport = IpcTransport.create()
            if (transport == null) {
                if (!logged) {
                    DelicateMod.logger.info("Discord RPC: Discord is not running, retrying in the background")
                    logged = true
                }
                if (!sleepUnlessStopped(backoff)) break
                backoff = minOf(backoff * 2, MAX_BACKOFF_MS)
                continue
            }

            try {
                RpcSession(transport, clientId).handshake()
                // handshake returns normally only on shutdown or interrupt, and then the backoff
                // starts over.
                backoff = INITIAL_BACKOFF_MS
            } catch (e: IOException) {
                // An IOException raised during stop is expected, so it is logged only while still
                // running.
                if (running) DelicateMod.logger.info("Discord RPC: connection lost ({}), reconnecting", e.message)
            } catch (e: Exception) {
                DelicateMod.logger.warn("Discord RPC: unexpected error, reconnecting", e)
            } finally {
                // Runs on every exit path, so no stale user name outlives the connection.
                runCatching { transport.close() }
                userName = null
            }

            logged = false
            if (!running) break
            if (!sleepUnlessStopped(backoff)) break
            backoff = minOf(backoff * 2, MAX_BACKOFF_MS)
        }
        state = ConnectionState.STOPPED
        userName = null
    }

    /** @return whether the thread should keep looking for Discord. */
    private fun sleepUnlessStopped(millis: Long): Boolean {
        try {
            Thread.sleep(millis)
        } catch (ignored: InterruptedException) {
            return running
        }
        return running
    }

    /**
     * Covers one connection and is created fresh for each transport. It runs only on the IPC
     * thread, so its fields need no synchronization.
     */
    private class RpcSession(private val transport: IpcTransport, private val clientId: Long) {
        /**
         * Sized for one largest frame plus its header. Between calls the buffer stays in write
         * mode, and a partial frame stays in it until later reads complete it.
         */
        private val readBuffer =
            ByteBuffer.allocate(MAX_FRAME_SIZE + HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)

        /**
         * Send times within the current rate window, oldest first.
         */
        private val recentUpdates = ArrayDeque<Long>()
        /**
         * Serialized activity last sent. It is null at the start and after a cleared presence, so
         * a null presence at startup sends nothing.
         */
        private var lastPayload: String? = null

        private var ready = false

        /**
         * Blocks until stop, an interrupt, or an IOException, such as a timeout, a closed pipe or
         * a CLOSE frame.
         */
        fun handshake() {
            val hello = JsonObject()
            hello.addProperty("v", 1)
            hello.addProperty("client_id", clientId.toString())
            sendFrame(HANDSHAKE_OP, hello)

            val deadline = System.currentTimeMillis() + READY_TIMEOUT_MS
            while (running) {
                readFrames()

                if (!ready) {
                    if (System.currentTimeMillis() > deadline) {
                        throw IOException("Discord never sent READY")
                    }
                } else {
                    maybeUpdatePresence()
                }

                try {
                    Thread.sleep(POLL_INTERVAL_MS)
                } catch (ignored: InterruptedException) {
                    break
                }
            }

            // On an orderly exit, a shown activity is cleared. Failures are ignored because the
            // connection is being dropped anyway.
            if (ready && lastPayload != null) {
                runCatching { sendActivity(null) }
            }
        }

        /**
         * Example: sends at 0, 4, 8, 12 and 16 s fill the window. The next send is allowed once
         * the 0 s entry ages out at 20 s.
         */
        private fun maybeUpdatePresence() {
            val richPresence = DiscordRpc.transport.get()
            val activity = richPresence?.toJson()
            val payload = activity?.toString()
            // Equal serialized JSON, including both null, means there is nothing new to send.
            if (payload == lastPayload) return

            val now = System.currentTimeMillis()
            while (recentUpdates.isNotEmpty() && now - recentUpdates.first() >= RATE_WINDOW_MS) {
                recentUpdates.removeFirst()
            }
            if (recentUpdates.size >= MAX_UPDATES_PER_WINDOW) return
            if (recentUpdates.isNotEmpty() && now - recentUpdates.last() < MIN_UPDATE_INTERVAL_MS) return

            // The time and payload are recorded only after the send returns. A failed write leaves
            // both unchanged.
            sendActivity(activity)
            recentUpdates.addLast(now)
            lastPayload = payload
        }

        /**
         * With a null activity, SET_ACTIVITY is sent without an activity field, which the session
         * uses to clear the presence on exit. Each request carries this process's pid and a fresh
         * random nonce.
         */
        private fun sendActivity(activity: JsonObject?) {
            val args = JsonObject()
            args.addProperty("pid", ProcessHandle.current().pid())
            if (activity != null) args.add("activity", activity)

            val frame = JsonObject()
            frame.addProperty("cmd", "SET_ACTIVITY")
            frame.add("args", args)
            frame.addProperty("nonce", UUID.randomUUID().toString())
            sendFrame(FRAME_OP, frame)
        }

        /**
         * Does one read per poll, then handles every complete frame in the buffer. Example: a
         * 28-byte frame followed by 5 bytes of the next header is handled, then 5 bytes remain,
         * which is fewer than a header, so they are kept and the method returns.
         */
        private fun readFrames() {
            // A negative count means end of stream. The transports return 0 when no data is
            // waiting.
            if (transport.read(readBuffer) < 0) throw IOException("Discord closed the pipe")

            while (true) {
                // Switches to read mode. Every exit path compacts the buffer back to write mode.
                readBuffer.flip()
                if (readBuffer.remaining() < HEADER_SIZE) {
                    readBuffer.compact()
                    return
                }

                val pos = readBuffer.position()
                // Absolute gets leave the position unchanged, so an incomplete frame is kept
                // intact by compact.
                val opcode = readBuffer.getInt(pos)
                val length = readBuffer.getInt(pos + 4)
                // The bound also ensures a whole frame fits in readBuffer, so waiting for more
                // bytes can always succeed.
                if (length < 0 || length > MAX_FRAME_SIZE) throw IOException("Frame length out of range: $length")
                if (readBuffer.remaining() < HEADER_SIZE + length) {
                    readBuffer.compact()
                    return
                }

                val body = ByteArray(length)
                readBuffer.position(pos + HEADER_SIZE)
                readBuffer.get(body)
                readBuffer.compact()

                handleFrame(opcode, String(body, Charsets.UTF_8))
            }
        }

        private fun handleFrame(opcode: Int, payload: String) {
            when (opcode) {
                FRAME_OP -> {
                    // Bodies that are malformed or are not JSON objects are ignored.
                    val json = runCatching { JsonParser.parseString(payload).asJsonObject }.getOrNull() ?: return
                    when (json.get("evt")?.takeIf(JsonElement::isJsonPrimitive)?.asString) {
                        "READY" -> {
                            ready = true
                            state = ConnectionState.CONNECTED
                            val user = json.getAsJsonObject("data")?.getAsJsonObject("user")
                            // global_name is preferred over username. Values that are not
                            // primitives, such as JSON null, are skipped.
                            val userName = user?.get("global_name")?.takeIf(JsonElement::isJsonPrimitive)?.asString
                                ?: user?.get("username")?.takeIf(JsonElement::isJsonPrimitive)?.asString
                            DiscordRpc.userName = userName
                            DelicateMod.logger.info(
                                "Discord RPC: connected{}",
                                if (userName != null) " as $userName" else ""
                            )
                        }

                        "ERROR" -> {
                            // Falls back to the whole payload when no message is present.
                            val message = json.getAsJsonObject("data")?.get("message")?.asString ?: payload
                            DelicateMod.logger.warn("Discord RPC: Discord rejected an update: {}", message)
                        }
                    }
                }

                // Turned into an IOException so that runLoop closes the transport and reconnects.
                CLOSE_OP -> throw IOException("Discord closed the connection: $payload")
                // A PING is answered with a PONG that echoes the same body.
                PING_OP -> transport.write(encodeFrame(PONG_OP, payload.toByteArray(Charsets.UTF_8)))
            }
        }

        private fun sendFrame(opcode: Int, payload: JsonObject) {
            transport.write(encodeFrame(opcode, payload.toString().toByteArray(Charsets.UTF_8)))
        }

        /**
         * Example: a 10-byte body becomes an 18-byte array holding the opcode, the length 10, and
         * then the body.
         */
        private fun encodeFrame(opcode: Int, body: ByteArray): ByteArray {
            val buffer = ByteBuffer.allocate(HEADER_SIZE + body.size).order(ByteOrder.LITTLE_ENDIAN)
            buffer.putInt(opcode)
            buffer.putInt(body.size)
            buffer.put(body)
            return buffer.array()
        }
    }

    /**
     * read appends to the buffer and returns the byte count: 0 when nothing is waiting, negative
     * at end of stream.
     */
    private interface IpcTransport : Closeable {
        fun write(bytes: ByteArray)
        fun read(buffer: ByteBuffer): Int

        companion object TransportFactory {
            private val isWindows =
                System.getProperty("os.name").contains("windows", ignoreCase = true)

            fun create(): IpcTransport? = if (isWindows) createWindowsPipe() else createUnixSocket()

            private fun createWindowsPipe(): IpcTransport? {
                for (i in 0..<MAX_IPC_PIPES) {
                    // The first pipe number that opens is used. Numbers that fail to open are
                    // skipped.
                    val pipe = runCatching { RandomAccessFile("\\\\.\\pipe\\discord-ipc-$i", "rw") }.getOrNull() ?: continue
                    return PipeTransport(pipe)
                }
                return null
            }

            private fun createUnixSocket(): IpcTransport? {
                // The system property limits the search to one directory. Otherwise the
                // environment directories are searched in order, then /tmp, with duplicates
                // removed.
                val basePaths = System.getProperty("delicate.discord.ipc.dir")?.let { listOf(it) } ?: buildList {
                    for (dir in listOf("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")) {
                        System.getenv(dir)?.let(::add)
                    }
                    add("/tmp")
                }.distinct()

                for (basePath in basePaths) {
                    for (subdirectory in SUBDIRECTORIES) {
                        for (i in 0..<MAX_IPC_PIPES) {
                            // The empty subdirectory entry means the base directory itself.
                            val path = Path.of(basePath, subdirectory, "discord-ipc-$i")
                            if (!Files.exists(path)) continue

                            val channel = runCatching { SocketChannel.open(StandardProtocolFamily.UNIX) }.getOrNull()
                                ?: continue
                            try {
                                channel.connect(UnixDomainSocketAddress.of(path))
                                // Connecting blocks, but reads afterwards return 0 instead of
                                // stalling the poll loop.
                                channel.configureBlocking(false)
                                return UnixSocketTransport(channel)
                            } catch (e: IOException) {
                                // A socket file that exists but refuses the connection is closed
                                // and skipped.
                                runCatching(channel::close)
                            }
                        }
                    }
                }

                return null
            }
        }
    }

    private class PipeTransport(private val file: RandomAccessFile) : IpcTransport {
        override fun write(bytes: ByteArray) {
            file.write(bytes)
        }

        override fun read(buffer: ByteBuffer): Int {
            // The pipe's reported length is taken as the number of bytes waiting. Reading only
            // when it is positive keeps the poll from blocking.
            val length = file.length()
            if (length <= 0) return 0

            // The slice has its own position, limited to the smaller of the waiting bytes and the
            // free space. The outer buffer is then advanced by hand.
            val remaining = minOf(length, buffer.remaining().toLong()).toInt()
            val slice = buffer.slice().limit(remaining)
            return file.channel.read(slice).also {
                if (it > 0) buffer.position(buffer.position() + it)
            }
        }

        override fun close() {
            file.close()
        }
    }

    private class UnixSocketTransport(private val channel: SocketChannel) : IpcTransport {
        override fun write(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            // A non-blocking write can accept 0 bytes while Discord is not reading. The method
            // spins until the bytes go through or 2 s pass.
            val deadline = System.currentTimeMillis() + WRITE_TIMEOUT_MS
            while (buffer.hasRemaining()) {
                if (channel.write(buffer) == 0) {
                    if (System.currentTimeMillis() > deadline) throw IOException("Discord stopped reading")
                    Thread.onSpinWait()
                }
            }
        }

        override fun read(buffer: ByteBuffer): Int {
            return channel.read(buffer)
        }

        override fun close() {
            channel.close()
        }
    }

    enum class ConnectionState {
        STOPPED,
        SEARCHING,
        CONNECTED
    }
}
