/*
 * Leaves the current server with an optional reason, or reports an error when not connected.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.network.chat.Component

class DisconnectCommand : Command(
    "disconnect",
    "Leave the server",
    ".disconnect [reason]",
    aliases = arrayOf("dc"),
) {

    override fun execute(args: List<String>) {
        val connection = DelicateMod.mc.connection ?: run {
            sendError("Not connected")
            return
        }

        // All arguments joined with spaces form the reason. No arguments, or only whitespace,
        // gives "Disconnected".
        val reason = args.joinToString(" ").ifBlank { "Disconnected" }
        connection.connection.disconnect(Component.literal(reason))
    }
}
