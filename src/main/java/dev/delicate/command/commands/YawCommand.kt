package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.util.Mth

/**
 * Read or set the local player's yaw (rotation around the Y axis).
 *
 *     .yaw
 *     .yaw 90
 *     .yaw -135
 *     .yaw s        ;  south
 *     .yaw north    ;  180°
 */
class YawCommand : Command(
    name = "yaw",
    description = "Face an exact yaw, or a compass direction",
    usage = ".yaw <degrees|n|e|s|w|ne|nw|se|sw>",
) {

    private val directionNames: List<String> = listOf("n", "ne", "e", "se", "s", "sw", "w", "nw")

    override val suggestions: List<String> get() = directionNames

    override fun execute(args: List<String>) {
        val player = DelicateMod.mc.player ?: run {
            sendError("Not in a world")
            return
        }

        val arg = args.getOrNull(0) ?: run {
            // No argument → report current yaw (normalized to ±180).
            val current = Mth.wrapDegrees(player.yRot)
            sendMessage("§7Yaw §f${"%.1f".format(current)}")
            return
        }

        val key = arg.lowercase()
        // Direction names are tried before numbers; anything else must parse as a float, such as
        // "-135".
        val target = yawByDirection[key] ?: key.toFloatOrNull() ?: run {
            sendError("Usage: $usage")
            return
        }

        // Rotate by the shortest signed delta and store the unwrapped result.
        val delta = Mth.wrapDegrees(target - player.yRot)
        val unwrapped = player.yRot + delta

        player.yRot = unwrapped
        // Pitch is left alone. Head yaw and previous-tick yaw are set too,
        // so the turn is not interpolated.
        player.yHeadRot = unwrapped
        player.yRotO = unwrapped

        // Wrapped to ±180 only for the message; the stored yaw stays unwrapped.
        val displayed = Mth.wrapDegrees(unwrapped)
        sendMessage("§7Yaw set to §f${"%.1f".format(displayed)}")
    }

    private companion object {
        // Yaw convention: 0 = +Z (south), -90 = -X (east), ±180 = -Z
        // (north), +90 = +X (west). Diagonals fall on the obvious arcs.
        val yawByDirection: Map<String, Float> = mapOf(
            "s" to 0f, "south" to 0f,
            "sw" to 45f,
            "w" to 90f, "west" to 90f,
            "nw" to 135f,
            "n" to 180f, "north" to 180f,
            "ne" to -135f,
            "e" to -90f, "east" to -90f,
            "se" to -45f,
        )
    }
}
