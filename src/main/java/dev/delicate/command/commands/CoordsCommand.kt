/*
 * Copies the player's block coordinates to the clipboard as "x y z" and echoes them in chat.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import kotlin.math.floor

class CoordsCommand : Command("coords", "Copy your coordinates to the clipboard", ".coords", aliases = arrayOf("copycoords")) {

    override fun execute(args: List<String>) {
        val player = DelicateMod.mc.player ?: run {
            sendError("Not in a world")
            return
        }

        // Flooring before toInt rounds negative positions down. For example, x = -3.7 becomes -4,
        // where a plain toInt would give -3.
        val coordinates = "${floor(player.x).toInt()} ${floor(player.y).toInt()} ${floor(player.z).toInt()}"
        DelicateMod.mc.keyboardHandler.setClipboard(coordinates)
        sendMessage("§7Copied §f$coordinates")
    }
}
