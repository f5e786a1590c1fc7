/*
 * Dispatches the first argument, in lower case, to the NewChunks module from the registry: clear
 * reports the count returned by clearSaved, and count reports countNewChunks. Both messages name
 * the current dimension from the waypoint manager. A missing module stops before any subcommand
 * runs, and an absent or unknown argument prints the usage.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.NewChunksModule
import dev.delicate.util.waypoint.WaypointManager

/**
 * Manages the new-chunks tracker: `clear` forgets the chunks tracked in the
 * current dimension, saved ones included, and `count` reports how many are tracked.
 */
class NewChunksCommand : Command(
    name = "newchunks",
    description = "Manage tracked new chunks",
    usage = ".newchunks <clear|count>",
    aliases = arrayOf("nc")
) {
    private val subcommands = listOf("clear", "count")

    /**
     * Completion suggestions are the two subcommand names, the same list on every read.
     */
    override val suggestions: List<String> get() = subcommands

    override fun execute(args: List<String>) {
        val module = ModuleRegistry.findModuleByClass(NewChunksModule::class.java)
        if (module == null) {
            sendError("NewChunks module not found")
            return
        }

        val dimension = WaypointManager.getDimensionName(WaypointManager.dimensionId)
        when (args.firstOrNull()?.lowercase()) {
            "clear" -> {
                val removed = module.clearSaved()
                // The plural s is dropped only for exactly one, so 1 reads chunk while 0 or 2 read
                // chunks.
                sendMessage("Cleared §f$removed§r tracked chunk${if (removed == 1) "" else "s"} in the $dimension, saved ones too")
            }
            "count" -> {
                val tracked = module.countNewChunks()
                sendMessage("Tracking §f$tracked§r new chunk${if (tracked == 1) "" else "s"} in the $dimension")
            }
            else -> sendMessage("§7Usage: §f$usage")
        }
    }
}
