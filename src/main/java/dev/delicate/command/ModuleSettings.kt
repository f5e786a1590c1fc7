/*
 * Resolves a typed target (the global settings group or a module) and then lists, shows, changes
 * or tab-completes its settings. A Target bundles a display name, the settings to search and an
 * enabled flag. Both run and suggest resolve the setting through find. The setting itself parses a
 * new value and formats it for display, and every outcome is reported through CommandManager.chat.
 */
package dev.delicate.command

import dev.delicate.config.GlobalSettings
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EntityListSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import dev.delicate.render.ColorSource
import dev.delicate.util.trimmedDecimal

object ModuleSettings {

    const val GLOBAL = "global"

    /**
     * on is null for a group with no enabled state, and list then prints no on/off marker.
     */
    class Target(val name: String, val settings: List<Setting<*>>, val on: Boolean?)

    /** "Global" — the GlobalSettings group, which has no enabled state. */
    val global: Target
        get() = Target("Global", GlobalSettings.settings, null)

    /**
     * The settings come from all, so a module's hide and bind settings can be found and changed
     * like any other.
     */
    fun target(module: Module): Target = Target(module.name, all(module), module.enabled)

    fun target(name: String): Target? {
        // This is checked before any module lookup, so the word global in any letter case always
        // selects the global group, even if a module has that name.
        if (name.equals(GLOBAL, ignoreCase = true)) return global
        return ModuleManager.getByName(name)?.let { target(it) }
    }

    /** The module's regular settings plus its hide and bind settings, when present. */
    fun all(module: Module): List<Setting<*>> =
        module.settings + listOfNotNull(module.hide, module.bind)

    /** Lowercased name with spaces turned into dashes, for typing in chat. */
    fun token(name: String): String = name.lowercase().replace(' ', '-')

    fun find(target: Target, typed: String): Setting<*>? {
        val key = Setting.normalize(typed)
        // Name matches take priority over alias matches, so a setting whose name equals another
        // setting's alias always wins.
        return target.settings.firstOrNull { Setting.normalize(it.name) == key }
            ?: target.settings.firstOrNull { setting -> setting.aliases.any { Setting.normalize(it) == key } }
    }

    fun find(module: Module, typed: String): Setting<*>? = find(target(module), typed)

    /** `set <target> [setting] [value...]` — lists, shows, or changes settings. */
    fun run(target: Target, args: List<String>) {
        if (args.isEmpty()) {
            list(target)
            return
        }
        val setting = find(target, args[0])
        if (setting == null) {
            CommandManager.chat(
                "§c${target.name} has no setting §f${args[0]}§c — try §f${CommandManager.PREFIX}set ${target.name.lowercase()}"
            )
            return
        }
        if (args.size == 1) {
            show(target, setting)
            return
        }
        // The old value is captured before parse changes the setting, so the confirmation can show
        // the old value and the new one.
        val before = setting.format()
        // Every word after the setting name is joined back with single spaces, so a value may span
        // several arguments. A non-null result is an error message, and in that case no change is
        // reported.
        val error = setting.parse(args.drop(1).joinToString(" "))
        if (error != null) {
            CommandManager.chat("§c$error")
            return
        }
        CommandManager.chat("§5${target.name} §7› ${setting.name}: §f$before §7→ §f${setting.format()}")
    }

    fun run(module: Module, args: List<String>) = run(target(module), args)

    fun suggest(target: Target, args: List<String>): List<String> {
        // Zero or one argument completes setting tokens, exactly two completes values, and any
        // more gives no suggestions.
        if (args.size <= 1) return target.settings.map { token(it.name) }
        val setting = find(target, args[0]) ?: return emptyList()
        return if (args.size == 2) values(setting) else emptyList()
    }

    fun suggest(module: Module, args: List<String>): List<String> = suggest(target(module), args)

    /** Value completions for one setting. */
    fun values(setting: Setting<*>): List<String> = when (setting) {
        is BooleanSetting -> listOf("on", "off", "toggle")
        is EnumSetting -> setting.values.map(::token)
        is IntSetting -> listOf(setting.format(), setting.min.toString(), setting.max.toString()).distinct()
        is FloatSetting -> listOf(setting.format(), trimmedDecimal(setting.min), trimmedDecimal(setting.max)).distinct()
        is ColorSetting -> {
            // If the formatted color does not start with "#", the first suggestion falls back to
            // "#FFFFFF".
            listOf(setting.format().let { if (it.startsWith("#")) it else "#FFFFFF" }) +
                if (setting.syncable) ColorSource.entries.map { it.display.lowercase() } else emptyList()
        }
        is KeybindSetting -> listOf("none")
        is StringSetting -> listOf(setting.value).filter { it.isNotEmpty() }
        is EntityListSetting -> {
            val ids = setting.registryIds()
            // Current entries are offered with "-" for removal and the remaining registry ids with
            // "+" for adding, both with the "minecraft:" prefix stripped.
            listOf("clear") +
                setting.value.map { "-" + it.removePrefix("minecraft:") } +
                ids.filterNot { it in setting.value }.map { "+" + it.removePrefix("minecraft:") }
        }
    }

    private fun list(target: Target) {
        val state = when (target.on) {
            true -> " §7(§aon§7)"
            false -> " §7(§coff§7)"
            null -> ""
        }
        val visible = target.settings.filter { it.isVisible }
        val rows = visible.take(MAX_LISTED).joinToString("§7, ") { "§f${token(it.name)} §7${it.format()}" }
        // This counts both invisible settings and visible settings past the cap. For example, 40
        // settings with 35 visible shows 30, and hidden is 40 − 30 = 10.
        val hidden = target.settings.size - minOf(visible.size, MAX_LISTED)
        val more = if (hidden > 0) " §8(+$hidden more: Tab after the name lists them all)" else ""
        CommandManager.chat("§5${target.name}$state§7: $rows$more")
    }

    private fun show(target: Target, setting: Setting<*>) {
        val range = when (setting) {
            is IntSetting -> " §8(${setting.min} to ${setting.max})"
            is FloatSetting -> " §8(${trimmedDecimal(setting.min)} to ${trimmedDecimal(setting.max)})"
            is EnumSetting -> " §8(${setting.values.joinToString(", ")})"
            else -> ""
        }
        // A blank description adds nothing to the line.
        val about = setting.description.takeIf { it.isNotBlank() }?.let { " §7— $it" } ?: ""
        CommandManager.chat("§5${target.name} §7› ${setting.name}: §f${setting.format()}$range$about")
    }

    /**
     * This is the maximum number of visible settings printed by list on one chat line.
     */
    private const val MAX_LISTED = 30
}
