/*
 * Prints the last death that CoordLoggerModule recorded, using its string form. If nothing is
 * stored, it shows a hint instead.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.modules.misc.CoordLoggerModule

class DeathCoordsCommand : Command(
    "deathcoords",
    "Show where you last died this session",
    ".deathcoords",
    aliases = arrayOf("lastdeath"),
) {

    override fun execute(args: List<String>) {
        val death = CoordLoggerModule.lastDeathInfo
        if (death == null) {
            sendMessage("§7No death recorded this session. CoordLogger records them while it is on")
            return
        }

        sendMessage("§7Last death: §f$death")
    }
}
