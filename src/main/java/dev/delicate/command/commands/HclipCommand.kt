package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import kotlin.math.abs

class HclipCommand : Command(
  name = "hclip",
  description = "Move forward, through a wall only if you start inside a block (not for Grim servers)",
  usage = ".hclip <blocks>",
) {
  override fun execute(args: List<String>) {
    val blocks = args.getOrNull(0)?.toDoubleOrNull()
    if (blocks == null) {
      sendError("Usage: $usage")
      return
    }

    if (abs(blocks) > 22.0) {
      sendError("At most 22 blocks at a time")
      return
    }

    val player = DelicateMod.mc.player
    if (player == null) {
      sendError("Not in a world")
      return
    }

    val yawRad = Math.toRadians(player.yRot.toDouble())
    val dx = -kotlin.math.sin(yawRad) * blocks
    val dz = kotlin.math.cos(yawRad) * blocks

    if (PacketTeleport.teleport(dx, 0.0, dz)) {
      sendMessage("§7Clipped §f${"%.1f".format(blocks)} §7blocks forward")
    }
  }
}
