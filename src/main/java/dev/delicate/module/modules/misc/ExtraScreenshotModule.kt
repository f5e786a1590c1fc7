package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.ImageClipboard
import net.fabricmc.loader.api.FabricLoader
import java.io.File

/**
 * Copies each screenshot to the clipboard, so it can be pasted straight away.
 *
 * Minecraft writes every screenshot as a PNG into the game's `screenshots`
 * folder. This module watches that folder, and turns every file that was written
 * while it was enabled into a clipboard image. Files that are older than the moment
 * the module was enabled are left untouched.
 */
class ExtraScreenshotModule : Module(
  name = "ExtraScreenshot",
  description = "Copies each screenshot you take to the clipboard as a picture, ready to paste",
  category = ModuleCategory.MISC,
) {
  private val deleteAfterCopy =
    boolSetting(
      "Delete File",
      "Remove the file from the screenshots folder once it is copied",
      false,
    )

  private val notifyInChat =
    boolSetting("Notify", "Say in chat when a screenshot has been copied", true)

  // Only screenshots taken after the module was switched on are copied.
  private var enabledAt = 0L
  /**
   * Names of files already handed to a copy thread. A file stays in the folder when Delete File is
   * off, so without this set every scan would copy it again.
   */
  private val copiedFiles = HashSet<String>()

  private var screenshotCount = 0

  override fun onEnable() {
    enabledAt = System.currentTimeMillis()
    copiedFiles.clear()
    screenshotCount = 0

    // The state above is reset before this check. Returning here means the tick listener is never
    // registered.
    if (System.getProperty("os.name", "").startsWith("Mac")) {
      CommandManager.sendChatMessage(
        "§5[ExtraScreenshot] §cCopying pictures is not possible on macOS",
      )
      disable()
      return
    }

    onEvent<MinecraftTickEvent> { onTick(it) }
  }

  /**
   * Copy every new screenshot that is old enough for the game to have
   * finished writing it.
   */
  private fun scanScreenshots() {
    val screenshots = FabricLoader.getInstance().gameDir.resolve("screenshots").toFile()
    val now = System.currentTimeMillis()
    // listFiles returns null when the folder is missing or unreadable; that scan is then skipped
    // and the next one tries again.
    val files = screenshots.listFiles { file -> isNewScreenshot(file) } ?: return

    for (file in files) {
      // Give Minecraft a moment to finish writing before trying to read the file.
      if (now - file.lastModified() < FILE_AGE_MS) continue

      // Marked before the thread starts, so a later scan never starts a second copy of the same
      // file. A file whose copy fails is not tried again.
      copiedFiles.add(file.name)
      startCopy(file)
    }
  }

  private fun startCopy(file: File) {
    // Capture the settings now, while we're on the game thread, so the worker code
    // never needs to re-evaluate them.
    val deleteAfterCopy =
      deleteAfterCopy.value
    val notifyInChat = notifyInChat.value

    val worker = Thread({ copyInBackground(deleteAfterCopy, file, notifyInChat) }, "Delicate screenshot copy")
    // A daemon thread, so a copy still running does not keep the JVM alive on exit.
    worker.isDaemon = true
    worker.start()
  }

  private fun onTick(event: MinecraftTickEvent) {
    // Counts ticks since enable. With SCAN_EVERY = 10 the folder is scanned on ticks 10, 20, 30
    // and so on.
    screenshotCount++
    if (screenshotCount % SCAN_EVERY == 0) scanScreenshots()
  }

  /**
   * A file modified in the same millisecond the module was enabled still counts as new.
   */
  private fun isNewScreenshot(file: File): Boolean =
    file.isFile &&
      file.name.endsWith(".png") &&
      file.lastModified() >= enabledAt &&
      file.name !in copiedFiles

  /** Decode and copy one screenshot, off the game thread so the frame doesn't hitch. */
  private fun copyInBackground(deleteAfterCopy: Boolean, file: File, notifyInChat: Boolean) {
    val result =
      runCatching { ImageClipboard.copyImageToClipboard(file) }

    // The file is deleted only after a successful copy, so a failed copy always leaves it in
    // place.
    if (result.isSuccess && deleteAfterCopy) {
      file.delete()
    }

    // Chat is not safe to touch off the game thread.
    mc.execute { reportCopyResult(result, file, notifyInChat) }
  }

  private fun reportCopyResult(result: Result<Unit>, file: File, notifyInChat: Boolean) {
    val e = result.exceptionOrNull()
    if (e != null) {
      CommandManager.sendChatMessage(
        "§5[ExtraScreenshot] §cCould not copy ${file.name}: ${e.message ?: e.javaClass.simpleName}",
      )
      return
    }

    if (notifyInChat) {
      CommandManager.sendChatMessage(
        "§5[ExtraScreenshot] §7Copied §f${file.name}§7 to the clipboard",
      )
    }
  }

  private
  companion object {
    /** How many ticks pass between scans of the screenshots folder. */
    const val SCAN_EVERY = 10

    /**
     * Don't read a screenshot until it is at least this old, so Minecraft has finished
     * writing the file before it is decoded.
     */
    const val FILE_AGE_MS = 400L
  }
}
