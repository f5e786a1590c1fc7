package dev.delicate.command

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.delicate.util.input.KeyMapper
import net.minecraft.client.Minecraft

/**
 * Macros: while in-game, pressing a key runs the macro's text — if it starts with the command
 * prefix it's dispatched as a command, a leading `/` becomes a vanilla chat command, otherwise it's
 * sent as a chat message. Macros persist in the config.
 */
object MacroManager {
    /** A single macro: [key] is the key code it is bound to; [text] is what to execute. */
    class Macro(val key: Int, val text: String)

    private val macros = mutableListOf<Macro>()

    /** The configured macros. */
    val list: List<Macro> get() = macros

    fun addMacro(key: Int, text: String) { macros += Macro(key, text) }

    fun removeMacros(key: Int): Int {
        val before = macros.size
        // Every macro on this key is removed, not just the first.
        macros.removeAll { it.key == key }
        // The result is the number of macros removed. It is 0 when none were bound to the key.
        return before - macros.size
    }

    fun clear() = macros.clear()

    /**
     * Runs every macro bound to [key] when it's pressed in-game. No-op while a screen is open or
     * not in a world.
     */
    fun onKey(minecraft: Minecraft, key: Int, action: Int) {
        // Action 1 is a key press.
        if (action != 1 || macros.isEmpty()) return
        // While a screen such as chat is open, keys are typed text, so macros must not fire.
        if (minecraft.gui.screen() != null || minecraft.player == null) return
        // filter copies the matches first, so a macro command that edits the macro list cannot
        // break this iteration.
        macros.filter { it.key == key }.forEach { sendMacroText(minecraft, it.text) }
    }

    /** Executes one macro: a command (dispatched through [CommandManager]), a `/cmd`, or a chat line. */
    private fun sendMacroText(minecraft: Minecraft, text: String) {
        // Without a server connection nothing runs at all, including prefix commands.
        val connection = minecraft.connection ?: return
        when {
            // The prefix is tested before "/", so the command prefix wins when both could match.
            text.startsWith(CommandManager.prefix) ->
                CommandManager.dispatch(text.removePrefix(CommandManager.prefix))
            text.startsWith("/") -> connection.sendCommand(text.drop(1))
            else -> connection.sendChat(text)
        }
    }

    fun toJson(): JsonArray = JsonArray().also { array ->
        macros.forEach { m ->
            array.add(JsonObject().apply {
                addProperty("key", m.key)
                addProperty("text", m.text)
            })
        }
    }

    /**
     * Loads macros from config JSON, replacing any current ones. [keysAreRaw] says how to interpret
     * each stored `key`: `true` = used as-is; `false` = converted via [KeyMapper.toScancode].
     * Entries whose resulting key is 0 or whose text is blank are dropped.
     */
    fun fromJson(element: JsonElement?, keysAreRaw: Boolean) {
        // The list is cleared first, so missing or malformed JSON leaves no macros rather than the
        // old ones.
        macros.clear()
        val config = runCatching { element?.asJsonArray }.getOrNull() ?: return
        config.forEach { item ->
            val obj = runCatching { item.asJsonObject }.getOrNull() ?: return@forEach
            // An entry with no numeric key is skipped without affecting the rest.
            val storedKey = runCatching { obj.get("key").asInt }.getOrNull() ?: return@forEach
            val key = if (keysAreRaw) storedKey else KeyMapper.toScancode(storedKey)
            val text = runCatching { obj.get("text").asString }.getOrNull() ?: return@forEach
            // A key of 0 after conversion, or blank text, means the entry is dropped.
            if (key != 0 && text.isNotBlank()) {
                macros += Macro(key, text)
            }
        }
    }
}
