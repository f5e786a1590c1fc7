package dev.delicate.util.world

import dev.delicate.DelicateMod
import dev.delicate.util.TwoB2tQueueTracker
import java.io.File
import java.io.OutputStream
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.world.level.storage.LevelResource

/**
 * Shared plumbing for the per-server data persisted under `config/delicate/<category>/<serverKey>/`:
 * deriving the current-server storage key, sanitising it into a directory name, resolving the storage
 * directory, and offloading writes to a shared daemon executor.
 */
object ServerStorage {

    /** One shared daemon thread for every background file write. */
    private val saveExecutor = Executors.newSingleThreadExecutor(::createSaveThread)

    private val UNSAFE_CHARS_PATTERN = Regex("[^A-Za-z0-9._-]")

    private const val DEFAULT_SERVER_HOST = "2b2t.org"
    private const val DEFAULT_PORT = "25565"
    private const val SAVE_TIMEOUT_MS = 5_000L

    /**
     * The identifier for the server or singleplayer world the player is in.
     *
     * The account is not part of it: every account joining the same server/world gets the same
     * storage key.
     */
    fun currentServerKey(): String {
        val minecraft = Minecraft.getInstance()
        // A multiplayer address takes priority over a loaded singleplayer world.
        minecraft.currentServer?.ip?.takeIf(String::isNotBlank)?.let { return normalizeServerAddress(it) }
        // The "sp:" prefix keeps world folders apart from server addresses. On disk the ':' becomes
        // '_'.
        minecraft.singleplayerServer?.getWorldPath(LevelResource.ROOT)?.normalize()?.fileName?.let { return "sp:$it" }
        return "unknown"
    }

    /** Trims and lower-cases [raw], maps 2b2t hosts to one key, strips trailing dots and the default port. */
    fun normalizeServerAddress(raw: String): String {
        val lower = raw.trim().lowercase()
        // Every 2b2t host variant maps to one key, whatever port was typed.
        if (with(TwoB2tQueueTracker) { lower.isTwoB2tHost() }) return DEFAULT_SERVER_HOST

        val (hostPart, port) = when {
            // Bracketed IPv6, e.g. "[::1]:25566", gives host "[::1]" and port "25566".
            lower.startsWith("[") -> {
                val host = lower.substringBefore(']') + "]"
                val port = lower.substringAfter("]:", "")
                host to port
            }
            // Exactly one colon means host:port. An unbracketed IPv6 address has several, so it is
            // kept whole.
            lower.count { it == ':' } == 1 -> {
                lower.substringBefore(':') to lower.substringAfter(':')
            }
            else -> lower to ""
        }
        // "Play.Example.net.:25565" normalises to "play.example.net".
        val host = hostPart.trimEnd('.')
        return if (port.isEmpty() || port == DEFAULT_PORT) host else "$host:$port"
    }

    /** Replaces any character outside `[A-Za-z0-9._-]` (e.g. the `:` in a server IP) with `_`. */
    fun sanitizeFileName(name: String): String = UNSAFE_CHARS_PATTERN.replace(name, "_")

    /** The per-server storage directory for [category], created on first use. */
    fun getStorageDirectory(category: String, serverKey: String = currentServerKey()): File {
        val configDir = FabricLoader.getInstance().configDir
        val dir = configDir.resolve("delicate").resolve(category).resolve(sanitizeFileName(serverKey)).toFile()
        dir.mkdirs()
        return dir
    }

    /** Submits [task] to the shared background save thread, logging (not throwing) any failure. */
    fun submitSave(task: () -> Unit): Future<*> = saveExecutor.submit { runSaveSafely(task) }

    /**
     * Blocks up to [timeoutMillis] for a [future] previously returned by [submitSave], logging a
     * warning instead of throwing.
     */
    fun awaitSave(future: Future<*>, timeoutMillis: Long = SAVE_TIMEOUT_MS) {
        try {
            // A timeout or interruption only logs, and the save keeps running in the background.
            future.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (_: Throwable) {
            DelicateMod.logger.warn("[ServerStorage] a save is still running after $timeoutMillis ms")
        }
    }

    /** Blocks until every queued save has finished (or the flush timeout elapses). */
    fun flushSave() = awaitSave(submitSave {})

    /**
     * Writes to a sibling `.tmp` then [java.nio.file.Files.move]s it over [file] (atomic where the
     * filesystem supports it) so a crash mid-write cannot leave a truncated file behind.
     * [writer] receives the open temp stream to encode into.
     */
    fun writeFileAtomically(file: File, writer: (OutputStream) -> Unit) {
        file.parentFile?.mkdirs()
        // The temp file sits in the same directory so the move stays on one filesystem.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        // use closes the stream before the move, so the temp file is complete when it replaces the
        // target.
        tmp.outputStream().use(writer)
        java.nio.file.Files.move(
            tmp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    /**
     * Daemon, so a pending save never keeps the JVM alive. Saves still queued at exit are lost
     * unless flushed first.
     */
    private fun createSaveThread(runnable: Runnable): Thread = Thread(runnable, "delicate-server-save").apply { isDaemon = true }

    private fun runSaveSafely(task: () -> Unit) {
        try {
            task()
        } catch (e: Throwable) {
            DelicateMod.logger.error("[ServerStorage] a save failed", e)
        }
    }
}
