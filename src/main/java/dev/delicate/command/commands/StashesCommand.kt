/*
 * Exposes the StashFinder module's stash records for the current server through list, goto, count
 * and clear subcommands. Both list and goto read finder.stashesHere(), which the listing presents
 * as ordered by score, and both number entries from 1. goto first checks that Baritone is
 * available and that the player is in the stash's dimension, then sends the stash's x and z to
 * Baritone as a goto command.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.StashFinderModule
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.waypoint.WaypointManager
import dev.delicate.util.world.ServerStorage

class StashesCommand : Command(
    "stashes", "List, navigate to and clear found stashes",
    ".stashes <list [n]|goto [n]|count|clear>", *arrayOf("stash")
) {
    private val subcommands = listOf("list", "goto", "count", "clear")

    override val suggestions: List<String> get() = subcommands

    override fun execute(args: List<String>) {
        val finder = ModuleRegistry.findModuleByClass(StashFinderModule::class.java) ?: return sendError("StashFinder module not found")

        when (args.firstOrNull()?.lowercase()) {
            "clear" -> {
                val cleared = finder.removeStashesHere()
                // Says "stash" for exactly one and "stashes" for any other count, including zero.
                sendMessage("Cleared \u00a7f$cleared\u00a7r stash${if (cleared == 1) "" else "es"}")
            }
            "count" -> {
                val stashes = finder.stashCount()
                sendMessage("Tracking \u00a7f$stashes\u00a7r stash${if (stashes == 1) "" else "es"}")
            }
            "list" -> listStashes(finder, args.getOrNull(1))
            "goto" -> gotoStash(finder, args.getOrNull(1))
            else -> sendMessage("\u00a77Usage: \u00a7f$usage")
        }
    }

    private fun listStashes(finder: StashFinderModule, limitArg: String?) {
        val stashes = finder.stashesHere()
        if (stashes.isEmpty()) {
            sendMessage("No stashes found on \u00a7f${ServerStorage.currentServerKey()}\u00a7r yet")
            return
        }
        // A missing or non-numeric limit shows 10 entries. Numbers are clamped, so "0" shows 1
        // entry and "200" shows 50.
        val limit = limitArg?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        val shown = stashes.take(limit)
        sendMessage("Top \u00a7f${shown.size}\u00a7r of \u00a7f${stashes.size}\u00a7r on \u00a7f${ServerStorage.currentServerKey()}\u00a7r by score:")
        shown.forEachIndexed { index, stash ->
            sendMessage(" \u00a78${index + 1}.\u00a7r ${finder.describeStash(stash)}")
        }
    }

    private fun gotoStash(finder: StashFinderModule, indexArg: String?) {
        if (!BaritoneBridge.isAvailable()) return sendError("Baritone is not installed")
        val stashes = finder.stashesHere()
        if (stashes.isEmpty()) return sendError("No stashes found yet")

        // Out-of-range indices are clamped, not rejected. With 4 stashes, "9" picks the 4th and
        // "-2" the 1st, and with no argument the top entry is picked.
        val index = (indexArg?.toIntOrNull() ?: 1).coerceIn(1, stashes.size)
        val stash = stashes[index - 1]

        val currentDimension = WaypointManager.dimensionId
        // Only x and z are sent to Baritone, so a stash in another dimension is refused here.
        // Sending its coordinates would path within the current dimension.
        if (stash.dimension != currentDimension) {
            sendError("Stash $index is in the ${WaypointManager.getDimensionName(stash.dimension)}; you are in the ${WaypointManager.getDimensionName(currentDimension)}")
            return
        }
        val command = "goto ${stash.x} ${stash.z}"
        // If executeCommand returns false, the error shows the exact command text that was
        // rejected.
        if (BaritoneBridge.executeCommand(command)) {
            sendMessage("\u00a75pathing to stash \u00a7f${stash.x}, ${stash.z}\u00a7r (score \u00a7f${stash.score}\u00a7r)")
        } else {
            sendError("Baritone rejected \u00a7f$command")
        }
    }
}
