/*
 * Turns the .follow argument into a Baritone command string and passes it through BaritoneBridge,
 * reporting whether Baritone accepted it. Fixed keywords map to Baritone's follow modes or to
 * stop, and any other word becomes a player to follow.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.util.BaritoneBridge

class FollowCommand : Command("follow", "Follow a player with Baritone", ".follow <player> | players | entities | stop") {
    /**
     * Completions are offered only for the first argument: the keywords, then online player names.
     */
    override fun suggest(args: List<String>): List<String> =
        if (args.size == 1) listOf("players", "entities", "stop") + CommandCompletions.listOnlinePlayers() else emptyList()

    override fun execute(args: List<String>) {
        if (!BaritoneBridge.isAvailable()) {
            sendError("Baritone is not installed")
            return
        }
        // The target is lowercased, so a player name is passed on in lower case. stop, off and
        // cancel all send the same "stop".
        val command =
            when (val target = args.getOrNull(0)?.lowercase()) {
                null -> {
                    sendError("Usage: $usage")
                    return
                }
                "players" -> "follow players"
                "entities" -> "follow entities"
                "stop", "off", "cancel" -> "stop"
                else -> "follow player $target"
            }
        if (BaritoneBridge.executeCommand(command)) {
            // The confirmation echoes the arguments as typed, while the error shows the command
            // actually sent.
            sendMessage("§5follow: §f${args.joinToString(" ")}")
        } else {
            sendError("Baritone rejected §f$command")
        }
    }
}
