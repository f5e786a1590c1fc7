/*
 * Switches the client's camera entity to another loaded player, or back to the local player with
 * "off" or no argument. Only the local view changes.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions

class SpectateCommand : Command("spectate", "Watch the game from another player's eyes, client-side", ".spectate <player|off>", *arrayOf("view")) {

    override fun suggest(args: List<String>): List<String> =
        if (args.size == 1) listOf("off") + CommandCompletions.listOnlinePlayers() else emptyList()

    override fun execute(args: List<String>) {
        val mc = DelicateMod.mc
        val player = mc.player ?: return
        val targetName = args.firstOrNull()

        if (targetName == null || targetName.equals("off", true)) {
            mc.cameraEntity = player
            sendMessage("\u00a77Back to your own view")
            return
        }

        // Matching ignores case and only searches players in the client's level, so a player who
        // is online but out of range is not found. If several names match, the first one wins.
        val target = mc.level?.players()?.firstOrNull { it.name.string.equals(targetName, true) }
            ?: return sendError("\u00a7f$targetName \u00a7cis not in render distance")
        mc.cameraEntity = target
        // The message uses the target's own name casing, not the casing typed.
        sendMessage("\u00a7aWatching \u00a7f${target.name.string}\u00a7a, \u00a7f.spectate off\u00a7a to stop")
    }
}
