package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.util.BaritoneBridge

/**
 * Hands mining to Baritone: starts it on the given blocks.
 */
class MineCommand : Command(
    name = "mine",
    description = "Start Baritone mining for the given blocks",
    usage = ".mine [count] <block...>"
) {
    override fun execute(args: List<String>) {
        // Checked before the arguments, so a missing Baritone is reported even when no blocks were
        // given.
        if (!BaritoneBridge.isAvailable()) {
            sendError("Baritone is not installed")
            return
        }
        if (args.isEmpty()) {
            sendError("Usage: $usage")
            return
        }
        // Passed on as a Baritone "mine" command with the arguments joined by spaces.
        val command = "mine " + args.joinToString(" ")
        // The reply echoes only the user's arguments, while the error shows the full command
        // string that was sent.
        if (BaritoneBridge.executeCommand(command)) {
            sendMessage("§5mining §f${args.joinToString(" ")}")
        } else {
            sendError("Baritone rejected §f$command")
        }
    }
}
