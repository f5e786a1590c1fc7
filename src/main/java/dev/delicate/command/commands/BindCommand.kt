package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.KeyBinds
import dev.delicate.util.input.KeyMapper

/**
 * Bind a module to a key from the command line. Accepts a-z, 0-9,
 * f1-f12, named keys, mouse side buttons (mouse3-mouse8) and key combos.
 *
 *     .bind fullbright f
 *     .bind aura r hold         ;  hold-style bind (default is toggle)
 */
class BindCommand : Command(
    name = "bind",
    description = "Bind a module to a key or mouse button",
    usage = ".bind <module> <key|none> [hold]",
) {
    override fun execute(args: List<String>) {
        val query = args.getOrNull(0) ?: run {
            sendError("Usage: $usage")
            return
        }
        val module = ModuleRegistry.findModule(query) ?: run {
            sendError("Unknown module: §f$query")
            return
        }
        // A control-panel module's settings act regardless of whether it
        // is on, so binding its toggle does nothing — refuse rather than
        // silently accept a meaningless bind.
        if (!module.isBindable) {
            sendError("§f${module.name}§c is a control panel — its settings apply whether it is on or off, so a bind would do nothing")
            return
        }

        val rawKey = args.getOrNull(1) ?: run {
            sendError("Usage: $usage")
            return
        }

        // "none" / "remove" / "clear" / "unbind" → unbind.
        if (rawKey.lowercase() in unbindWords) {
            // Code 0 serves as "no key", and it also drops any hold flag.
            module.setKeyCode(0)
            sendMessage("§5${module.name} §runbound")
            return
        }

        val encoded = KeyBinds.parse(rawKey) ?: run {
            sendError("Unknown key: §f$rawKey§c. Use a-z, 0-9, f1-f12, named keys like §finsert§c, mouse3-mouse8, or a combo like §fctrl+r§c")
            return
        }

        // Optional third arg "hold" makes it a hold bind. Anything else
        // (including no arg) defaults to plain toggle.
        val wantHold = args.getOrNull(2)?.lowercase() == "hold"
        // The hold flag is folded into the stored code only; `encoded` stays bare, so the clash
        // lookup and the description below use the plain key.
        module.setKeyCode(KeyBinds.withHold(encoded, wantHold))

        // A key already used elsewhere is still bound; the clash is only reported in the
        // confirmation.
        val altLabels = ModuleRegistry.getBindingLabels(encoded, module.bindSetting)
        sendMessage(
            "§5${module.name} §rbound to §f${KeyBinds.describe(encoded)}" +
                (if (wantHold) " §7(hold)" else "") +
                (if (altLabels.isEmpty()) "" else " §e— also ${altLabels.joinToString()}")
        )
    }

    /**
     * The arity of args selects the completion: first the module, then the key, then the optional
     * "hold".
     */
    override fun suggest(args: List<String>): List<String> = when (args.size) {
        1 -> CommandCompletions.listEnabledModuleNames()
        2 -> CommandCompletions.listBindKeys()
        3 -> listOf("hold")
        else -> emptyList()
    }

    companion object {
        /**
         * Letters run upward from 4, e.g. 'c' → 4 + 2 = 6, 'z' → 29.
         */
        val keyCodes = buildMap {
            // Letters
            for (c in 'a'..'z') put(c.toString(), 4 + (c - 'a'))
            // Digits (top row)
            put("0", 39)
            // '0' comes after '9' in this numbering, so it is set on its own: '1' → 30, '9' → 38,
            // '0' → 39.
            for (c in '1'..'9') put(c.toString(), 30 + (c - '1'))
            // Function keys
            for (i in 1..12) put("f$i", 58 + (i - 1))
            // Numpad
            put("num0", 98)
            // num0 also follows num9 (num1..num9 → 89..97), so it takes 98.
            for (i in 1..9) put("num$i", 89 + (i - 1))
            // Navigation
            put("insert", 73); put("delete", 76); put("home", 74); put("end", 77)
            put("pageup", 75); put("pagedown", 78); put("up", 82); put("down", 81)
            put("left", 80); put("right", 79)
            // Controls
            put("space", 44); put("enter", 40); put("tab", 43); put("backspace", 42)
            put("escape", 41); put("capslock", 57)
            // Modifiers (left/right)
            put("lshift", 225); put("rshift", 229)
            put("lctrl", 224); put("rctrl", 228)
            put("lalt", 226); put("ralt", 230)
            // Symbols
            put("minus", 45); put("equals", 46); put("lbracket", 47); put("rbracket", 48)
            put("backslash", 49); put("semicolon", 51); put("apostrophe", 52)
            put("comma", 54); put("period", 55); put("slash", 56); put("grave", 53)
            // Numpad extras
            put("numenter", 88); put("numadd", 87); put("numsub", 86)
            put("nummul", 85); put("numdiv", 84)
        }

        /**
         * Reverse lookup for display. Every code in the table is unique, so no name is lost; if
         * two names shared a code, the later entry would win.
         */
        val keyNamesByCode = keyCodes.entries.associate { (name, code) -> code to name }

        private val unbindWords = setOf("none", "remove", "clear", "unbind")

        /**
         * Codes missing from the table fall back to KeyMapper's name.
         */
        fun keyName(code: Int): String =
            keyNamesByCode[code] ?: KeyMapper.getKeyName(code)
    }
}
