/*
 * Parses a subcommand and either hands eye-of-ender tracking to StrongholdFinder or reads a
 * location straight from an item's data components. Map and lodestone lookups use the first
 * matching stack, main hand before offhand. Both item paths report results or errors through the
 * Command base class's message helpers, and neither keeps any state of its own.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.ItemStack
import kotlin.math.roundToInt

class LocateCommand : Command(
    name = "locate",
    description = "Find a stronghold from two eye of ender throws, or read where a held map or lodestone compass points",
    usage = ".locate <stronghold|map|lodestone|cancel>",
) {
    // `eye`, `stop` and `compass` are still accepted, just not offered.
    override val suggestions = listOf("stronghold", "map", "lodestone", "cancel")

    override fun execute(args: List<String>) {
        // With no player loaded the command does nothing and prints nothing.
        val player = DelicateMod.mc.player ?: return

        // A missing argument becomes null and falls through to the usage error.
        when (args.firstOrNull()?.lowercase()) {
            "stronghold", "eye" -> StrongholdFinder.start()
            "stop", "cancel" -> StrongholdFinder.stop("§7Stopped watching for eyes of ender")
            "map" -> fromMap(
                listOf(player.mainHandItem, player.offhandItem)
                    .firstOrNull { it.has(DataComponents.MAP_DECORATIONS) },
            )
            "lodestone", "compass" -> fromCompass(
                listOf(player.mainHandItem, player.offhandItem)
                    .firstOrNull { it.has(DataComponents.LODESTONE_TRACKER) },
            )
            else -> sendError("Usage: $usage")
        }
    }

    private fun fromMap(stack: ItemStack?) {
        // A held stack without decorations and a map whose decoration map is empty both get the
        // same error.
        val decorations = stack?.get(DataComponents.MAP_DECORATIONS)?.decorations()
        if (decorations.isNullOrEmpty()) {
            sendError("Hold an explorer or treasure map")
            return
        }
        for (deco in decorations.values) {
            // A decoration type with no registry key shows as "marker"; otherwise underscores
            // become spaces, so a path "some_type" prints as "some type".
            val type = deco.type().unwrapKey()
                .map { it.identifier().path.replace('_', ' ') }
                .orElse("marker")
            // Coordinates are rounded to the nearest block, so an x of 12.6 prints as 13.
            sendMessage("§d$type §7at §f${deco.x().roundToInt()}, ${deco.z().roundToInt()}")
        }
    }

    private fun fromCompass(stack: ItemStack?) {
        // An empty tracker target is turned into null, so a compass whose lodestone is unknown
        // gets the error below.
        val target = stack?.get(DataComponents.LODESTONE_TRACKER)?.target()?.orElse(null)
        if (target != null) {
            val p = target.pos()
            sendMessage("§dLodestone §7at §f${p.x}, ${p.y}, ${p.z} §7in §f${target.dimension().identifier().path}")
        } else {
            sendError("Hold a lodestone compass that points somewhere")
        }
    }
}
