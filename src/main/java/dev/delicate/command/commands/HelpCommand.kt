package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandManager

class HelpCommand : Command(
  name = "help",
  description = "List all commands",
  usage = ".help",
  aliases = arrayOf("?"),
) {
  override fun execute(args: List<String>) {
    CommandManager.getCommands().forEach { command ->
      val aliases = if (command.aliases.isNotEmpty()) {
        " §7(${command.aliases.joinToString(", ")})"
      } else {
        ""
      }
      sendMessage("§5${command.usage}§7$aliases §8— §r${command.description}")
    }
    sendMessage("§7Any module's name works as a command too: §f${CommandManager.prefix}<module> [setting] [value]§7. Tab completes names and values.")
  }
}
