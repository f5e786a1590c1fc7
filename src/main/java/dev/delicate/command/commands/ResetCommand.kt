package dev.delicate.command.commands

import dev.delicate.command.CommandCompletions
import dev.delicate.command.Command
import dev.delicate.command.SettingCommands
import dev.delicate.module.ModuleRegistry

/**
 * Returns a module's settings, or one setting of a module or of the global
 * settings, to its default.
 */
class ResetCommand : Command(
    name = "reset",
    description = "Put a module's settings, or one setting of a module or the global ones, back to the default",
    usage = ".reset <module> [setting] | .reset global <setting>"
) {
    override fun execute(args: List<String>) {
        val name = args.getOrNull(0)
        if (name == null) {
            sendError("Usage: $usage")
            return
        }

        // The target can be the global settings as well as a module; the module lookup below tells
        // them apart.
        val target = SettingCommands.findTarget(name)
        if (target == null) {
            sendError("Unknown module: §f$name")
            return
        }

        val settingName = args.getOrNull(1)
        if (settingName == null) {
            // Without a setting name, the whole module is reset; the global target needs one.
            val module = ModuleRegistry.findModule(name)
            if (module == null) {
                sendError("Name the global setting to reset")
                return
            }

            module.resetSettings()
            sendMessage("§f${module.name} §7settings reset to defaults")
            return
        }

        // The lookup takes the name as typed, while suggestions offer the normalized form of each
        // setting name.
        val setting = SettingCommands.findSetting(target, settingName)
        if (setting == null) {
            sendError("${target.name} has no setting §f$settingName")
            return
        }

        setting.reset()
        // The value is read back after the reset, so the reply shows the default actually applied.
        sendMessage("§5${target.name} §7› ${setting.name} reset to §f${setting.toDisplayString()}")
    }

    // First argument: `global` followed by the module names; second: the target's setting names.
    override fun suggest(args: List<String>): List<String> {
        // global is always offered first, ahead of the module names.
        if (args.size == 1) return listOf("global") + CommandCompletions.listModuleNames()

        val target = SettingCommands.findTarget(args[0]) ?: return emptyList()
        // Only the second argument gets setting names; later arguments get no suggestions.
        return if (args.size == 2) target.settings.map { SettingCommands.normalizeName(it.name) } else emptyList()
    }
}
