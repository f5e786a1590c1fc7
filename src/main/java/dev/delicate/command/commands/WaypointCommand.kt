/*
 * Dispatches the first argument to private handlers that add, delete, list, path to, show, hide,
 * recolour or clear waypoints held by WaypointManager. Most actions accept several aliases, and
 * list is the default when no action is given. Handlers that act on one waypoint resolve it by
 * name through findWaypoint, which reports the error itself, so callers just stop on null.
 * Visibility and colour changes edit the waypoint in place and then call WaypointManager.save.
 * Going to a waypoint translates its position into the current dimension and hands a goto command
 * to Baritone through BaritoneBridge.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.waypoint.Waypoint
import dev.delicate.util.waypoint.WaypointManager
import net.minecraft.core.BlockPos
import kotlin.math.roundToInt

/** Saves, lists and paths to named positions. */
class WaypointCommand : Command(
    name = "waypoint",
    description = "Save, list and path to positions",
    usage = ".waypoint <add|del|list|goto|show|hide|color|clear> [name] [x y z]",
    aliases = arrayOf("wp"),
) {
    override val suggestions = listOf("add", "del", "list", "goto", "show", "hide", "color", "clear")

    /**
     * Waypoint names are offered as the second word only for actions that take an existing name.
     * add, list and clear get none there, and every other position falls back to the base class
     * suggestions.
     */
    override fun suggest(args: List<String>): List<String> = when {
        args.size != 2 -> super.suggest(args)
        args[0].lowercase() in setOf("del", "rm", "delete", "remove", "goto", "g", "show", "hide", "color", "colour") ->
            WaypointManager.waypoints.map { it.name }
        else -> emptyList()
    }

    override fun execute(args: List<String>) {
        // With no arguments, firstOrNull is null and the action falls back to list, so a bare .wp
        // prints waypoints.
        when (args.firstOrNull()?.lowercase() ?: "list") {
            "add", "a", "set" -> addWaypoint(args.drop(1))
            "del", "rm", "delete", "remove" -> deleteWaypoint(args.drop(1))
            "list", "l" -> listWaypoints()
            "goto", "g" -> gotoWaypoint(args.drop(1))
            "show" -> setWaypointVisible(args.drop(1), true)
            "hide" -> setWaypointVisible(args.drop(1), false)
            "color", "colour" -> setWaypointColor(args.drop(1))
            "clear" -> clearWaypoints()
            else -> sendError("Unknown action — use §fadd§c, §fdel§c, §flist§c, §fgoto§c, §fshow§c, §fhide§c, §fcolor§c or §fclear")
        }
    }

    private fun listWaypoints() {
        val player = DelicateMod.mc.player
        // With a player present, the list comes from getWaypointsNear their position. Without one,
        // it falls back to the full WaypointManager.waypoints list.
        val waypoints = player
            ?.let { WaypointManager.getWaypointsNear(it.position()) }
            ?: WaypointManager.waypoints

        if (waypoints.isEmpty()) {
            sendMessage("§7No waypoints on §f${WaypointManager.getWorldName()}§7. Add one with §f.wp add <name>")
            return
        }

        sendMessage("§5Waypoints §7on ${WaypointManager.getWorldName()} §8(${waypoints.size})")
        // Distance is rounded to whole metres and omitted when there is no player. For example, a
        // waypoint 12.6 blocks away prints 13m.
        waypoints.forEach { waypoint ->
            val distance = player?.let {
                " §8${it.position().distanceTo(waypoint.center()).roundToInt()}m"
            } ?: ""
            sendMessage(
                " ${if (waypoint.visible) "§a●" else "§8●"} §f${waypoint.name} §7${waypoint.x}, ${waypoint.y}, ${waypoint.z}" +
                    " §8${WaypointManager.getDimensionName(waypoint.dimension)}$distance",
            )
        }
    }

    private fun addWaypoint(args: List<String>) {
        val name = args.getOrNull(0) ?: return sendError("Usage: .wp add <name> [x y z]")
        val player = DelicateMod.mc.player ?: return sendError("Join a world first")

        // Typed coordinates are used only when all three follow the name. With one or two extra
        // arguments they are ignored, and the player's block position is taken instead.
        val position = when {
            args.size >= 4 -> {
                val x = args[1].toIntOrNull()
                val y = args[2].toIntOrNull()
                val z = args[3].toIntOrNull()
                // If any of the three fails toIntOrNull, the whole command is rejected, so "1.5 64
                // 10" saves nothing.
                if (x == null || y == null || z == null) return sendError("Coordinates must be whole numbers")
                BlockPos(x, y, z)
            }

            else -> player.blockPosition()
        }

        // This lookup runs before addWaypoint so the message can say moved when the name already
        // existed. The name and dimension shown come from the waypoint addWaypoint returns.
        val replacing = WaypointManager.findByName(name) != null
        val waypoint = WaypointManager.addWaypoint(name, position)
        sendMessage(
            "§5${if (replacing) "moved" else "saved"} §f${waypoint.name} §7at §f${position.x}, ${position.y}, ${position.z} " +
                "§7in ${WaypointManager.getDimensionName(waypoint.dimension)}",
        )
    }

    private fun deleteWaypoint(args: List<String>) {
        val waypoint = findWaypoint(args) ?: return
        WaypointManager.removeWaypoint(waypoint)
        sendMessage("§5deleted §f${waypoint.name}")
    }

    private fun gotoWaypoint(args: List<String>) {
        val waypoint = findWaypoint(args) ?: return

        if (!BaritoneBridge.isAvailable()) {
            return sendError("Baritone is not installed")
        }

        // A null result from translatePosition ends the command, and the error names the
        // waypoint's own dimension.
        val currentDimension = WaypointManager.dimensionId
        val localPosition = WaypointManager.translatePosition(waypoint, currentDimension, crossDimensional = true)
            ?: return sendError(
                "§f${waypoint.name}§c is in the ${WaypointManager.getDimensionName(waypoint.dimension)}",
            )

        // Only x and z come from the translated position; y is passed unchanged from the waypoint.
        // x and z are rounded to whole blocks, so 100.5 becomes 101 and -100.5 becomes -100.
        val x = localPosition.x.roundToInt()
        val z = localPosition.z.roundToInt()

        // The Boolean from executeCommand decides between the pathing message and the rejection
        // error.
        if (BaritoneBridge.executeCommand("goto $x ${waypoint.y} $z")) {
            sendMessage("§5pathing to §f${waypoint.name} §7(${x}, ${waypoint.y}, $z)")
        } else {
            sendError("Baritone rejected the path")
        }
    }

    private fun setWaypointVisible(args: List<String>, visible: Boolean) {
        val waypoint = findWaypoint(args) ?: return
        waypoint.visible = visible
        WaypointManager.save()
        sendMessage("§f${waypoint.name} §7is now ${if (visible) "§ashown" else "§8hidden"}")
    }

    private fun setWaypointColor(args: List<String>) {
        val waypoint = findWaypoint(args) ?: return
        val rawHex = args.getOrNull(1) ?: return sendError("Usage: .wp color <name> <rrggbb>")
        // A leading # is optional, and the value must parse as hex within 0..0xFFFFFF. So ff8800
        // and #FF8800 pass, while 1000000, -1 or zz are refused.
        val color = rawHex.removePrefix("#").toIntOrNull(16)?.takeIf { it in 0..0xFFFFFF }
            ?: return sendError("§f$rawHex§c is not a colour like §fff8800")
        waypoint.color = color
        WaypointManager.save()
        // %06X pads with zeros, so 0x0000FF prints as #0000FF.
        sendMessage("§f${waypoint.name} §7is now §f#${"%06X".format(color)}")
    }

    private fun clearWaypoints() {
        // The predicate accepts every waypoint, and the count removeWhere returns chooses between
        // the two messages.
        val removed = WaypointManager.removeWhere { true }
        if (removed == 0) sendMessage("§7Nothing to clear") else sendMessage("§5cleared §f$removed §7waypoints")
    }

    /**
     * Reads the name from the first argument and sends its own error in both failure cases, so
     * callers only need to return on null.
     */
    private fun findWaypoint(args: List<String>): Waypoint? {
        val name = args.getOrNull(0) ?: run {
            sendError("Name the waypoint — see §f.wp list")
            return null
        }
        return WaypointManager.findByName(name) ?: run {
            sendError("No waypoint called §f$name")
            null
        }
    }
}
