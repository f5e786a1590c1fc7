package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.util.BaritoneBridge

// Thin convenience wrapper around Baritone's own `goto` command.
class GotoCommand : Command(
  name = "goto",
  description = "Path to a coordinate with Baritone",
  usage = ".goto <x> <y> <z> | <x> <z> | <y>",
  aliases = arrayOf("g"),
) {
  override fun execute(args: List<String>) {
    if (!BaritoneBridge.isAvailable()) {
      sendError("Baritone is not installed")
      return
    }

    if (args.isEmpty()) {
      sendError("Usage: $usage")
      return
    }

    args.firstOrNull { it.toDoubleOrNull() == null }?.let {
      sendError("§f$it§c is not a number")
      return
    }

    // One to three coordinates are accepted.
    if (args.size !in 1..3) {
      sendError("Usage: $usage")
      return
    }

    val commandLine = "goto ${args.joinToString(" ")}"
    if (BaritoneBridge.executeCommand(commandLine)) {
      sendMessage("§5pathing to §f${args.joinToString(" ")}")
    } else {
      sendError("Baritone rejected §f$commandLine")
    }
  }
}
