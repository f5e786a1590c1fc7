/*
 * Edits and shows the key-to-text bindings kept by MacroManager, using BindCommand's key table to
 * turn names into key codes and back. Each subcommand that changes the bindings calls
 * ConfigManager.markDirty afterwards so the change is saved. A subcommand that is refused stops
 * before the manager is touched, so nothing gets marked dirty.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.MacroManager
import dev.delicate.config.ConfigManager

class MacroCommand : Command(
    name = "macro",
    description = "Bind a key to a chat message, a server command or a Delicate command",
    usage = ".macro <add|remove|list|clear> [key] [text]",
    "macros",
) {
    override val suggestions = listOf("add", "remove", "list", "clear")

    override fun execute(args: List<String>) {
        // A bare ".macro" with no arguments lists the macros.
        when (args.getOrNull(0)?.lowercase()) {
            "add" -> add(args)
            "remove", "rm", "del" -> remove(args)
            "list", null -> list()
            "clear" -> {
                // Clearing is marked dirty even when there were no macros to remove.
                MacroManager.clear()
                ConfigManager.markDirty()
                sendMessage("§7All macros removed")
            }
            else -> sendError("Usage: $usage")
        }
    }

    private fun add(args: List<String>) {
        val keyName = args.getOrNull(1) ?: return sendError("Usage: .macro add <key> <text>")
        // Key names are matched in lowercase, so "F" and "f" find the same code.
        val key = BindCommand.keyCodes[keyName.lowercase()] ?: return sendError("Unknown key: §f$keyName")
        // Everything after the key is rejoined with single spaces: args add, f, hello, there give
        // the text "hello there". Blank text is refused.
        val text = args.drop(2).joinToString(" ").takeIf(String::isNotBlank)
            ?: return sendError("Usage: .macro add <key> <text>")

        MacroManager.addMacro(key, text)
        ConfigManager.markDirty()
        sendMessage("§f${keyName.lowercase()} §7now sends §f$text")
    }

    private fun remove(args: List<String>) {
        val keyName = args.getOrNull(1) ?: return sendError("Usage: .macro remove <key>")
        val key = BindCommand.keyCodes[keyName.lowercase()] ?: return sendError("Unknown key: §f$keyName")

        val removed = MacroManager.removeMacros(key)
        // When nothing was removed the method returns here, before markDirty.
        if (removed == 0) return sendError("No macro on §f${keyName.lowercase()}")

        ConfigManager.markDirty()
        // A count of 1 prints "macro", and any other count prints "macros".
        sendMessage("§7Removed §f$removed §7macro${if (removed == 1) "" else "s"} from §f${keyName.lowercase()}")
    }

    private fun list() {
        val macros = MacroManager.list
        if (macros.isEmpty()) {
            return sendMessage("§7No macros. Add one with §f.macro add <key> <text>")
        }
        sendMessage("§5Macros§8 (${macros.size})")
        for (macro in macros) {
            // The stored key code is turned back into a readable name for display.
            sendMessage("§d- §f${BindCommand.keyName(macro.key)} §8→ §7${macro.text}")
        }
    }
}
