/*
 * Looks up the VisualRange module, then either prints the logout spots it has recorded or empties
 * them and reports how many were removed. Any argument other than list or clear, including none,
 * prints the usage line.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.VisualRange

/** Lists or clears the logout spots [VisualRange] has collected. */
class VisualRangeCommand : Command(
    name = "visualrange",
    description = "Manage logout spots",
    usage = ".visualrange <list|clear>",
    aliases = arrayOf("vr"),
) {
    override val suggestions = listOf("list", "clear")

    override fun execute(args: List<String>) {
        val visualRange = ModuleRegistry.findModuleByClass(VisualRange::class.java)
            ?: return sendError("VisualRange module not found")

        when (args.firstOrNull()?.lowercase()) {
            "list" -> {
                val spots = visualRange.describeSpots()
                if (spots.isEmpty()) {
                    sendMessage("No logout spots recorded")
                    return
                }
                // Zero never reaches this line because of the empty check above. One spot reads "1
                // logout spot", and two or more get a trailing s.
                sendMessage("§f${spots.size}§r logout spot${if (spots.size == 1) "" else "s"}:")
                spots.forEach { sendMessage("  $it") }
            }

            "clear" -> {
                // The count is taken before clearSpots, so the message reports how many existed
                // rather than what is left.
                val removed = visualRange.spotCount()
                visualRange.clearSpots()
                sendMessage("Cleared §f$removed§r logout spot${if (removed == 1) "" else "s"}")
            }

            else -> sendMessage("§7Usage: §f$usage")
        }
    }
}
