/*
 * Handles the config chat command by dispatching on its first word. Save, load and list go to
 * ConfigManager, using a config name that defaults to "default". Share, export and import go to
 * ConfigShareCodec. For share and export, exportConfig splits the trailing words into module names
 * and a "binds" flag, and resolves each name through ModuleRegistry before the codec builds the
 * text. Every outcome is reported back as a chat message or an error.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.config.ConfigManager
import dev.delicate.config.ConfigShareCodec
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry

class ConfigCommand : Command(
    "config",
    "Save, load, list and share configs",
    ".config <save|load|list> [name] | share [modules...] [binds] | export < file> [modules...] [binds] | import [file]",
    aliases = arrayOf("cfg"),
) {

    override val suggestions: List<String> get() {
        return listOf("save", "load", "list", "share", "export", "import")
    }

    /**
     * Saved config names are offered only for the second word after save or load. For example,
     * args ["load", ""] has size 2. All other positions fall back to the base class completions.
     */
    override fun suggest(args: List<String>): List<String> {
        if (args.size == 2 && args[0].lowercase() in setOf("save", "load")) {
            return ConfigManager.listConfigs()
        }
        return super.suggest(args)
    }

    override fun execute(args: List<String>) {
        val action = args.getOrNull(0) ?: run {
            sendError("Usage: $usage")
            return
        }

        // This is read before the action is known, so ".config save" writes a config named
        // "default". Share and export ignore it and read their own arguments.
        val name = args.getOrNull(1) ?: "default"

        when (action.lowercase()) {
            "save" -> {
                // A false result from save is reported as a clash with one of the mod's own files.
                if (ConfigManager.save(name)) sendMessage("§5Config §f$name §rsaved")
                else sendError("§f$name§c is one of Delicate's own files; pick another name")
            }

            "load" -> {
                if (ConfigManager.load(name)) sendMessage("§5Config §f$name §rloaded")
                else sendError("No config called §f$name§c could be loaded")
            }

            "list" -> {
                val configs = ConfigManager.listConfigs()
                if (configs.isEmpty()) sendMessage("§7No configs saved yet")
                else sendMessage("§5Configs§r: " + configs.joinToString("§7, §f", prefix = "§f"))
            }

            "share" -> exportConfig(args.drop(1), filePath = null)
            "export" -> {
                // For export, the second word is the file path, so modifiers start at index 2.
                // Share passes everything after the action.
                val filePath = args.getOrNull(1)
                if (filePath == null) {
                    sendError("Usage: .config export < file> [modules...] [binds]")
                } else {
                    exportConfig(args.drop(2), filePath)
                }
            }

            "import" -> sendMessage(ConfigShareCodec.importFromFile(args.getOrNull(1)))

            else -> sendError("Unknown action §f$action§c — use §fsave§c, §fload§c, §flist§c, §fshare§c, §fexport§c or §fimport")
        }
    }

    private fun exportConfig(modifiers: List<String>, filePath: String?) {
        // The word "binds" in any case, anywhere in the list, turns keybinds on, and every other
        // word is taken as a module name. For example, ["Speed", "BINDS", "Fly"] gives keybinds on
        // with modules Speed and Fly.
        val includeKeybinds = modifiers.any { it.equals("binds", ignoreCase = true) }
        val moduleNames = modifiers.filterNot { it.equals("binds", ignoreCase = true) }
        val scoped = mutableListOf<Module>()

        for (moduleName in moduleNames) {
            // The first unknown name aborts the whole command, so nothing is exported or copied.
            val module = ModuleRegistry.findModule(moduleName) ?: run {
                sendError("No module called §f$moduleName")
                return
            }
            scoped.add(module)
        }

        // When no modules were named, null is passed instead of an empty list.
        val options = ConfigShareCodec.ExportOptions(scoped.takeIf { it.isNotEmpty() }, includeKeybinds)
        sendMessage(ConfigShareCodec.exportAndCopy(options, filePath))
    }
}
