package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command

/**
 * Shows the view's pitch, or sets it to an exact angle.
 */
class PitchCommand : Command(
    name = "pitch",
    description = "Look at an exact pitch",
    usage = ".pitch <degrees>"
) {
    override fun execute(args: List<String>) {
        val player = DelicateMod.mc.player ?: run {
            sendError("Not in a world")
            return
        }

        // A missing or non-numeric argument only reports the current pitch.
        val degrees = args.getOrNull(0)?.toFloatOrNull()
        if (degrees == null) {
            sendMessage("§7Pitch §f${"%.1f".format(player.xRot)}")
            return
        }

        // Clamped to the vertical range: 120 becomes 90 and -100 becomes -90.
        val pitch = degrees.coerceIn(-90f, 90f)
        // The previous-tick pitch is set as well, so the view does not interpolate from the old one.
        player.xRot = pitch
        player.xRotO = pitch
        sendMessage("§7Pitch set to §f${"%.1f".format(pitch)}")
    }
}
