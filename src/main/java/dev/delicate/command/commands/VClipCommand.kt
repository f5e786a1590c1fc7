/*
 * Moves the player straight up or down by a parsed number of blocks through PacketTeleport. It
 * refuses input that is not a number or that exceeds 22 blocks either way.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import kotlin.math.abs

/** Clips through a wall above or below. */
class VClipCommand : Command(
    name = "vclip",
    description = "Move up or down through blocks (not for Grim servers)",
    usage = ".vclip <blocks>",
) {
    override fun execute(args: List<String>) {
        val distance = args.getOrNull(0)?.toDoubleOrNull()
            ?: return sendError("Usage: $usage")

        // abs covers both directions, so -22.0 and 22.0 pass while 22.5 or -30 are refused before
        // any teleport.
        if (abs(distance) > 22.0) return sendError("At most 22 blocks at a time")

        // A false result from teleport is reported as not being in a world.
        if (PacketTeleport.teleport(0.0, distance, 0.0)) {
            sendMessage("§7Clipped §f${"%.1f".format(distance)} §7blocks")
        } else {
            sendError("Not in a world")
        }
    }
}
