/*
 * Records the living player's block position, dimension and server on every tick while enabled. On
 * the first tick the player is dead, it logs the last living values to a file, can also send them
 * to chat and the clipboard, and stores them in lastDeath. A disconnect logs the last known
 * position if one was taken since enabling or since the previous disconnect. The tick and
 * disconnect handlers share state through the last* fields and hasPosition.
 */
package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.ConnectionDisconnectEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

import kotlin.math.floor

import net.fabricmc.loader.api.FabricLoader

class CoordLogger : Module(
    "CoordLogger",
    "Logs your coordinates when you die or disconnect",
    Category.MISC
) {
    private val deaths = bool("Deaths", "Log where you die", true)
    private val disconnects = bool("Disconnects", "Log where you were when you left or were kicked", true)
    private val chat = bool("Chat", "Also say the coordinates in chat on death", true)
    private val clipboard = bool("Clipboard", "Copy the coordinates of a death to the clipboard", false)

    /**
     * Makes the death branch run only on the change from alive to dead, not on every tick the
     * player stays dead.
     */
    private var wasDead = false
    private var lastServer = "singleplayer"
    private var lastDimension = ""
    private var lastX = 0
    private var lastY = 0
    private var lastZ = 0
    private var hasPosition = false

    override fun onEnable() {
        // Cleared so state left from an earlier enable cannot suppress a death log or log a stale
        // disconnect position.
        wasDead = false
        hasPosition = false
        EventBus.subscribe(this, TickEvent::class, 0) { event ->
            val player = event.mc.player ?: return@subscribe
            val level = event.mc.level ?: return@subscribe
            val dead = player.isDeadOrDying
            if (!dead) {
                // The position is only taken from a living player, so a death logs where it happened
                lastX = floor(player.x).toInt()
                lastY = floor(player.y).toInt()
                lastZ = floor(player.z).toInt()
                lastDimension = level.dimension().identifier().toString()
                lastServer = event.mc.currentServer?.ip ?: "singleplayer"
                hasPosition = true
            } else if (!wasDead && deaths.value) {
                val coords = "$lastX $lastY $lastZ"
                log("death", coords)
                if (chat.value) CommandManager.chat("§cDied at §f$coords §7(${dimensionName(lastDimension)})")
                if (clipboard.value) event.mc.keyboardHandler.setClipboard(coords)
                lastDeath = "$coords (${dimensionName(lastDimension)}, $lastServer)"
            }
            // Updated even when Deaths is off, so switching it on while dead does not log right
            // away.
            wasDead = dead
        }

        EventBus.subscribe(this, ConnectionDisconnectEvent::class, 0) {
            if (disconnects.value && hasPosition) log("disconnect", "$lastX $lastY $lastZ")
            // The next tick in a world fills these in again
            hasPosition = false
        }
    }

    private fun log(kind: String, coords: String) {
        // Fields are timestamp, kind, server, dimension and coordinates, separated by two spaces.
        val line = "${LocalDateTime.now().format(STAMP)}  $kind  $lastServer  $lastDimension  $coords\n"
        runCatching {
            // Creates the delicate folder under the config directory before the first append.
            FILE.parentFile?.mkdirs()
            FILE.appendText(line)
        }
        // Write failures are ignored
    }

    /**
     * Dimension ids other than the three listed are shown unchanged.
     */
    private fun dimensionName(id: String) = when (id) {
        "minecraft:overworld" -> "Overworld"
        "minecraft:the_nether" -> "Nether"
        "minecraft:the_end" -> "End"
        else -> id
    }

    companion object {
        private val FILE: File = FabricLoader.getInstance().configDir.resolve("delicate/coords.log").toFile()

        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        /**
         * Shared by every instance and readable from outside; it stays null until a death is
         * logged with Deaths on.
         */
        var lastDeath: String? = null
            private set
    }
}
