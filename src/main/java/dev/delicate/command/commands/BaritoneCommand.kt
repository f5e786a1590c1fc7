package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.util.BaritoneBridge

/**
 * Forwards the arguments, joined by single spaces, to Baritone.
 *
 *     .b goto 100 64 -200
 *     .b mine diamond_ore
 *
 * `.b` is a built-in alias for convenience.
 *
 * Baritone is an optional runtime dependency: this command degrades to
 * a chat error instead of failing when it is not installed.
 */
class BaritoneCommand : Command(
    name = "baritone",
    description = "Forward a raw command to Baritone",
    usage = ".baritone <command...>",
    aliases = arrayOf("b"),
) {
    override fun execute(args: List<String>) {
        // Checked before the argument count, so a bare `.b` without Baritone reports the missing
        // dependency rather than usage.
        if (!BaritoneBridge.isAvailable()) {
            sendError("Baritone is not installed")
            return
        }
        if (args.isEmpty()) {
            sendError("Usage: $usage")
            return
        }
        val input = args.joinToString(" ")
        // Echoed only when the bridge accepts the command; a false return means Baritone refused
        // it.
        if (BaritoneBridge.executeCommand(input)) {
            sendMessage("§5» §7$input")
        } else {
            sendError("Baritone rejected command: §f$input")
        }
    }
}
