/*
 * Records the player's block position while the player is alive. The first time the player is seen
 * dead, it writes that last position to a log file, and optionally to chat and the clipboard. Both
 * handlers are registered on enable and share the last-position fields. The MinecraftStopEvent
 * handler fills them, and the ScreenEvent handler writes them as a disconnect entry and clears
 * hasPosition, so a recorded position is logged as a disconnect at most once. wasDead makes a
 * death fire once per death rather than on every event while dead.
 */
package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.ScreenEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.fabricmc.loader.api.FabricLoader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.floor

class CoordLoggerModule : Module(
    name = "CoordLogger",
    description = "Logs your coordinates when you die or disconnect",
    category = ModuleCategory.MISC,
) {

    private val deathsSetting = boolSetting("Deaths", "Log where you die", true)
    private val disconnectsSetting = boolSetting("Disconnects", "Log where you were when you left or were kicked", true)
    private val chatSetting = boolSetting("Chat", "Also say the coordinates in chat on death", true)
    private val clipboardSetting = boolSetting("Clipboard", "Copy the coordinates of a death to the clipboard", false)

    /** True while the player was already down - the tick after death still reads as dead. */
    private var wasDead = false

    /**
     * Overwritten with the current server's address whenever a live position is recorded, or
     * "singleplayer" when there is no current server.
     */
    private var serverAddress = "singleplayer"
    private var dimensionId = ""

    /** Last position seen while alive. */
    private var lastX = 0
    private var lastY = 0
    private var lastZ = 0
    /**
     * Stays false until a live position is recorded; it only gates disconnect entries.
     */
    private var hasPosition = false

    override fun onEnable() {
        // Reset so that state from before the module was enabled cannot trigger a death or
        // disconnect entry.
        wasDead = false
        hasPosition = false

        EventBus.register(this, MinecraftStopEvent::class, priority = 0) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register

            if (!player.isDeadOrDying) {
                // floor rounds down, so x = -3.4 gives -4 rather than -3, the block the player
                // stands in.
                lastX = floor(player.x).toInt()
                lastY = floor(player.y).toInt()
                lastZ = floor(player.z).toInt()
                dimensionId = level.dimension().identifier().toString()
                serverAddress = event.client.currentServer?.ip ?: "singleplayer"
                hasPosition = true
            } else if (!wasDead && deathsSetting.value) {
                // The coordinates come from the last live reading, because the dead player's
                // position is not read here.
                val coords = "$lastX $lastY $lastZ"
                logAppend("death", coords)
                if (chatSetting.value) {
                    CommandManager.sendChatMessage("§cDied at §f$coords §7(${dimensionName(dimensionId)})")
                }
                if (clipboardSetting.value) event.client.keyboardHandler.setClipboard(coords)
                lastDeathInfo = "$coords (${dimensionName(dimensionId)}, $serverAddress)"
            }
            // Updated after the checks, so the first dead event still sees wasDead as false.
            wasDead = player.isDeadOrDying
        }

        EventBus.register(this, ScreenEvent::class, priority = 0) { _ ->
            if (disconnectsSetting.value && hasPosition) {
                // Logged as a disconnect whenever any ScreenEvent arrives after a live position
                // was recorded.
                logAppend("disconnect", "$lastX $lastY $lastZ")
            }
            hasPosition = false
        }
    }

    companion object {
        /**
         * Resolves to delicate/coords.log inside the loader's config directory.
         */
        private val logFile = FabricLoader.getInstance().configDir
            .resolve("delicate/coords.log")
            .toFile()

        private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** Coordinates of the last death this session. */
        var lastDeathInfo: String? = null
            private set
    }

    private fun logAppend(event: String, coords: String) {
        // Fields are separated by two spaces, in this order: time, event kind, server, dimension
        // id, coordinates.
        val line = "${LocalDateTime.now().format(timestampFormat)}  $event  $serverAddress  $dimensionId  $coords\n"
        // Any failure to create the folder or write the line is swallowed, so logging never throws
        // out of the event handler.
        runCatching {
            logFile.parentFile?.mkdirs()
            logFile.appendText(line)
        }
    }

    /**
     * Maps the three vanilla dimension ids to short names; any other id is shown as it is.
     */
    private fun dimensionName(id: String): String = when (id) {
        "minecraft:overworld" -> "Overworld"
        "minecraft:the_nether" -> "Nether"
        "minecraft:the_end" -> "End"
        else -> id
    }
}
