package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.util.ImageClipboard
import net.fabricmc.loader.api.FabricLoader
import java.io.File

/**
 * Copies each screenshot to the clipboard as an image.
 *
 * Delicate never takes screenshots itself. It watches the screenshots folder for new
 * png files and copies them.
 *
 * The copy is done off the main thread.
 */
class ExtraScreenshot : Module(
    "ExtraScreenshot",
    "Copies each screenshot you take to the clipboard as a picture, ready to paste",
    Category.MISC,
) {
    private val deleteFile =
        bool("Delete File", "Remove the file from the screenshots folder once it is copied", false)
    private val notify = bool("Notify", "Say in chat when a screenshot has been copied", true)

    private var since = 0L
    // Files already handled, so each shot is copied exactly once.
    private val seen = HashSet<String>()
    private var ticks = 0

    override fun onEnable() {
        // Only files modified at or after this moment count, so screenshots from before enabling
        // are never copied.
        since = System.currentTimeMillis()
        seen.clear()
        ticks = 0

        // Copying pictures is not supported on macOS, so switch back off straight away.
        if (System.getProperty("os.name", "").startsWith("Mac")) {
            CommandManager.chat("§5[ExtraScreenshot] §cCopying pictures is not possible on macOS")
            disable()
            return
        }

        // Check the screenshots folder every POLL_TICKS ticks.
        EventBus.subscribe(this, ClientTickEvent::class, 0) {
            ticks++
            if (ticks % POLL_TICKS == 0) poll()
        }
    }

    private fun poll() {
        val dir = FabricLoader.getInstance().gameDir.resolve("screenshots").toFile()
        val now = System.currentTimeMillis()
        // listFiles gives null when the folder is missing or unreadable; then nothing happens this
        // poll.
        val fresh = dir.listFiles { file ->
            file.isFile && file.name.endsWith(".png") && file.lastModified() >= since && file.name !in seen
        } ?: return

        for (file in fresh) {
            // Skip files modified too recently; they may still be being written.
            if (now - file.lastModified() < SETTLE_MS) continue
            // Marked before copying, so a failed copy is reported once and not retried.
            seen += file.name
            copy(file)
        }
    }

    private fun copy(file: File) {
        // Settings are read here on the tick thread; changing them later does not affect this
        // copy.
        val delete = deleteFile.value
        val tell = notify.value
        Thread({
            val result = runCatching { ImageClipboard.copy(file) }
            // The file is kept whenever the copy failed.
            if (result.isSuccess && delete) file.delete()
            // Chat messages are sent back on the client thread.
            mc.execute {
                val error = result.exceptionOrNull()
                if (error != null) {
                    CommandManager.chat("§5[ExtraScreenshot] §cCould not copy ${file.name}: ${error.message ?: error.javaClass.simpleName}")
                } else if (tell) {
                    CommandManager.chat("§5[ExtraScreenshot] §7Copied §f${file.name}§7 to the clipboard")
                }
            }
        }, "Delicate screenshot copy").apply { isDaemon = true }.start()
    }

    private companion object {
        const val POLL_TICKS = 10
        const val SETTLE_MS = 400L
    }
}
