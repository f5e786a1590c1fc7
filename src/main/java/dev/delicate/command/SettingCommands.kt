package dev.delicate.command

import dev.delicate.config.GlobalSettings
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import dev.delicate.render.ColorMode
import dev.delicate.util.FloatFormatter

/**
 * Shared handling for listing, showing, setting and completing the settings of a
 * module or of the global scope.
 *
 * A [SettingTarget] abstracts over where the settings live — a module's own settings
 * or the global [GlobalSettings] — so pseudo-modules like `global` reuse the exact
 * same `set` tree without duplicating the option list.
 */
object SettingCommands {
    /**
     * Matched case-insensitively by findTarget; globalTarget shows it capitalized as "Global".
     */
    const val GLOBAL_SCOPE = "global"

    /** Maximum number of settings listed in chat by [printSettings]. */
    private const val MAX_SUGGESTIONS = 30

    /**
     * A null enabled means the target has no on/off state, so printSettings shows no status.
     */
    class SettingTarget(val name: String, val settings: List<Setting<*>>, val enabled: Boolean?)

    /** The always-available `global` scope: [GlobalSettings], with no module to toggle. */
    fun globalTarget(): SettingTarget = SettingTarget(GLOBAL_SCOPE.replaceFirstChar { it.uppercase() }, GlobalSettings.getSettings(), null)

    fun targetOf(module: Module): SettingTarget =
        SettingTarget(module.name, settingsOf(module), module.isEnabled)

    /** Resolves `global` or a module name, or null if nothing matches. */
    fun findTarget(token: String): SettingTarget? =
        if (token.equals(GLOBAL_SCOPE, ignoreCase = true)) globalTarget()
        else ModuleRegistry.findModule(token)?.let(::targetOf)

    /**
     * The settings shown in the command tree: the module's own settings plus its
     * `hide` and `bind` settings, where the module has them.
     */
    fun settingsOf(module: Module): List<Setting<*>> =
        module.settings + listOfNotNull(module.hideSetting, module.bindSetting)

    /** Command-surface alias normalization: lowercase with hyphens, e.g. "Auto Gapple" → "auto-gapple". */
    fun normalizeName(name: String): String = name.lowercase().replace(' ', '-')

    /**
     * A setting token resolves in this order: normalized name first, then tags.
     * Within each pass the first matching setting in list order wins.
     */
    fun findSetting(target: SettingTarget, token: String): Setting<*>? {
        // Both sides are normalized, so the token and setting names compare in the same form.
        val wanted = Setting.normalizeKey(token)
        // The name pass runs over every setting before any tag is checked, so one setting's name
        // beats another's tag.
        return target.settings.firstOrNull { Setting.normalizeKey(it.name) == wanted }
            ?: target.settings.firstOrNull { setting -> setting.tags.any { Setting.normalizeKey(it) == wanted } }
    }

    fun findSettingInModule(module: Module, token: String): Setting<*>? =
        findSetting(targetOf(module), token)

    /**
     * `<target> set <setting> <value...>`.
     * Usage forms:
     *   `<t> set` — show this target's settings.
     *   `<t> set <setting>` — show [setting]'s current value (+ description & range).
     *   `<t> set <setting> <value>` — set [setting].
     */
    fun setSetting(target: SettingTarget, args: List<String>) {
        if (args.isEmpty()) {
            printSettings(target)
            return
        }
        val setting = findSetting(target, args[0])
        if (setting == null) {
            // The hint lowercases the target name to match the form users type.
            CommandManager.sendChatMessage("§c${target.name} has no setting §f${args[0]}§c — try §f${CommandManager.prefix}set ${target.name.lowercase()}")
            return
        }
        if (args.size == 1) {
            printSetting(target, setting)
            return
        }
        // Captured before applyText, which is where the new value is applied.
        val before = setting.toDisplayString()
        // The remaining arguments are rejoined with single spaces, so values containing spaces
        // arrive whole.
        val value = args.drop(1).joinToString(" ")
        // A non-null result is an error text; it is shown instead of the before/after line.
        val error = setting.applyText(value)
        if (error != null) {
            CommandManager.sendChatMessage("§c$error")
            return
        }
        CommandManager.sendChatMessage("§5${target.name} §7› ${setting.name}: §f$before §7→ §f${setting.toDisplayString()}")
    }

    /** Wrapper for a module's own settings (including `hide`/`bind`). */
    fun setSettingInModule(module: Module, args: List<String>) = setSetting(targetOf(module), args)

    /** Completions for `<target> set <setting> …` — works for modules and `global` alike. */
    fun completeSetting(target: SettingTarget, args: List<String>): List<String> {
        // With no argument or one partly typed name, every setting is offered, hidden ones
        // included.
        if (args.size <= 1) return target.settings.map { normalizeName(it.name) }
        val setting = findSetting(target, args[0]) ?: return emptyList()
        // Only the first value word is completed; later words get nothing.
        if (args.size == 2) return valueCompletions(setting)
        return emptyList()
    }

    fun completeSettingInModule(module: Module, args: List<String>): List<String> =
        completeSetting(targetOf(module), args)

    /**
     * Value suggestions per setting type: every choice for `option` and `boolean`,
     * the current value and bounds for numeric kinds.
     */
    fun valueCompletions(setting: Setting<*>): List<String> = when (setting) {
        is BooleanSetting -> listOf("on", "off", "toggle")
        is OptionSetting -> setting.options.map(::normalizeName)
        is IntSetting -> listOf(setting.toDisplayString(), setting.min.toString(), setting.max.toString()).distinct()
        is FloatSetting -> listOf(
            setting.toDisplayString(),
            FloatFormatter.formatTrimmedHundredths(setting.min),
            FloatFormatter.formatTrimmedHundredths(setting.max),
        ).distinct()
        // A color setting suggests its current hex, plus ColorMode names when it permits named input.
        is ColorSetting -> {
            val hex = setting.toDisplayString()
            // A display string without a leading "#" is not offered back; white is suggested
            // instead.
            val currentAsSuggestion = if (hex.startsWith("#")) hex else "#FFFFFF"
            buildList {
                add(currentAsSuggestion)
                if (setting.allowNamed) addAll(ColorMode.entries.map { it.display.lowercase() })
            }
        }
        is KeybindSetting -> listOf("none")
        is StringSetting -> if (setting.masked) listOf("clear") else listOf(setting.value).filter { it.isNotEmpty() }
        // `clear`, then `-id` for each current id and `+id` for each registry id not yet present.
        is RegistryFilterSetting -> {
            // Suggestions drop the "minecraft:" namespace.
            val removable = setting.value.map { "-" + it.removePrefix("minecraft:") }
            val addable = setting.registryIds()
                .filter { it !in setting.value }
                .map { "+" + it.removePrefix("minecraft:") }
            listOf("clear") + removable + addable
        }
    }

    private fun printSettings(target: SettingTarget) {
        // Only module targets show on/off; global has none.
        val status = when (target.enabled) {
            true -> " §7(§aon§7)"
            false -> " §7(§coff§7)"
            null -> ""
        }
        val visible = target.settings.filter(Setting<*>::isVisible)
        val shown = visible.take(MAX_SUGGESTIONS).joinToString("§7, ") { describeSetting(it) }
        // Hidden settings count as remaining too. For example, 40 settings with 35 visible show 30
        // and report "+10 more".
        val remaining = target.settings.size - visible.size.coerceAtMost(MAX_SUGGESTIONS)
        val overflow = if (remaining > 0) " §8(+$remaining more: Tab after the name lists them all)" else ""
        CommandManager.sendChatMessage("§5${target.name}$status§7: $shown$overflow")
    }

    /** Shows one setting: name, current value, valid range (numeric/option types) and description. */
    private fun printSetting(target: SettingTarget, setting: Setting<*>) {
        val range = when (setting) {
            is IntSetting -> " §8(${setting.min} to ${setting.max})"
            is FloatSetting -> " §8(${FloatFormatter.formatTrimmedHundredths(setting.min)} to ${FloatFormatter.formatTrimmedHundredths(setting.max)})"
            is OptionSetting -> " §8(${setting.options.joinToString(", ")})"
            else -> ""
        }
        // A blank description adds nothing rather than a dangling dash.
        val description = setting.description.takeIf(String::isNotBlank)?.let { " §7— $it" } ?: ""
        CommandManager.sendChatMessage(
            "§5${target.name} §7› ${setting.name}: §f${setting.toDisplayString()}$range$description",
        )
    }

    /** `setting value` — the normalized token the user types, then its current value. */
    private fun describeSetting(setting: Setting<*>): String = "§f${normalizeName(setting.name)} §7${setting.toDisplayString()}"
}
