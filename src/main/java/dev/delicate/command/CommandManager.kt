package dev.delicate.command

import dev.delicate.DelicateMod
import dev.delicate.config.GlobalSettings
import dev.delicate.module.FaultHandler
import dev.delicate.module.ModuleRegistry
import dev.delicate.util.ClassScanner
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents
import net.minecraft.network.chat.Component

/**
 * Owns the [Command] list + dispatch of chat commands. Commands are `.name args` in chat; the
 * prefix is configurable and stored in the config.
 *
 * When the command name isn't recognized, the token is treated as a **module name** and dispatch
 * is delegated to [SettingCommands], or a hint is shown. Tab completion covers command
 * names/aliases as well as modules.
 */
object CommandManager {
    /** This object, for callers that reach it through an instance. */
    val instance: CommandManager get() = this

    val prefix: String
        get() = GlobalSettings.prefix

    private val commands = mutableListOf<Command>()

    /** A single tab-completion result. */
    class Completion(
        /** The argument currently being typed (the replacement target). */
        val name: String,
        /** Character offset of [name] in the input line. */
        val position: Int,
        /** Matching completions (each the full replacement text for [name]); may be empty. */
        val suggestions: List<String>,
        /** Whether the input still contains only one token (the command-name position). */
        val exact: Boolean,
    )

    /** Returns the registered commands. */
    fun getCommands(): List<Command> = commands

    /** Scans for and registers all commands, and listens for outgoing chat. */
    fun registerAll() {
        // Sorting by name keeps the command list in a stable alphabetical order no matter what
        // order the scan returns.
        commands += ClassScanner.scanPackage("dev.delicate.command.commands", Command::class.java)
            .sortedWith(compareBy(Command::name))
        ClientSendMessageEvents.ALLOW_CHAT.register { message ->
            onChatMessage(message)
        }
    }

    /** Dispatches a command line (without the leading prefix). */
    fun dispatch(line: String) {
        val parts = CommandParser.splitArguments(line)
        // Empty tokens are dropped, so a blank or all-space line does nothing here.
        val token = parts.firstOrNull() ?: return
        val args = parts.drop(1)
        // A command name or alias takes precedence over a module with the same name.
        val command = commands.firstOrNull { it.matchesName(token) }
        if (command == null) {
            // Not a command — treat the leading token as a module name.
            val module = ModuleRegistry.findModule(token)
            if (module != null) {
                SettingCommands.setSettingInModule(module, args)
            } else {
                sendChatMessage("§cUnknown command §f$token§c — try ${prefix}help")
            }
            return
        }
        try {
            // Throwable is caught, not just Exception, so errors thrown by a command are also
            // reported instead of escaping into the chat event.
            command.execute(args)
        } catch (t: Throwable) {
            // Contain a failing command and report it to the player.
            FaultHandler.handle("Command ${command.name}", t)
            sendChatMessage("§c${prefix}${command.name} failed: ${t.javaClass.simpleName}. The log has the full error.")
        }
    }

    // Cap on tab-completion candidates.
    private const val MAX_SUGGESTIONS = 60

    /**
     * Computes tab-completion suggestions for the current input line. The first token completes to
     * a command name/alias or a known module name; later tokens delegate to a command's own
     * completion, or to [SettingCommands] when the first token is a module.
     */
    fun complete(input: String): Completion {
        val tokens = CommandParser.tokenize(input)
        // tokenize always returns at least one token, so last() cannot fail.
        val last = tokens.last()
        // A single token means the command name is still being typed. Candidates are then all
        // command names and aliases, followed by module names.
        val matches: List<String> = if (tokens.size == 1) {
            val candidates = commands.flatMap { c -> listOf(c.name) + c.aliases }.sorted() +
                CommandCompletions.listModuleNames().sorted()
            candidates
        } else {
            val cmdToken = tokens[0].text
            val args = tokens.drop(1).map { it.text }
            val command = commands.firstOrNull { it.matchesName(cmdToken) }
            val module = if (command == null) ModuleRegistry.findModule(cmdToken) else null
            try {
                when {
                    command != null -> command.suggest(args)
                    module != null -> SettingCommands.completeSettingInModule(module, args)
                    else -> emptyList()
                }
            } catch (t: Throwable) {
                // Never let a buggy completer crash the game while the player is typing.
                emptyList()
            }
        }
        // Matching ignores case. An empty last token, as after a trailing space, matches every
        // candidate up to the cap. For example, "t" keeps "toggle" and "Tracers".
        val prefixMatch = last.text.lowercase()
        val suggestions = matches.filter { it.lowercase().startsWith(prefixMatch) }
            .distinct().take(MAX_SUGGESTIONS)
        // exact stays true while only the command-name position is being typed.
        return Completion(last.text, last.position, suggestions, tokens.size == 1)
    }

    /** Sends a message styled as a Delicate command reply. */
    fun sendChatMessage(msg: String) {
        DelicateMod.mc.player?.sendSystemMessage(
            Component.literal("§8[§5Delicate§8] §r$msg")
        )
    }

    /** Allows the message unless it starts with the prefix; consumes and dispatches the latter. */
    private fun onChatMessage(message: String): Boolean {
        if (message.startsWith(prefix)) {
            // Returning false keeps the prefixed line from being sent as chat. trim removes spaces
            // between the prefix and the name.
            dispatch(message.removePrefix(prefix).trim())
            return false
        }
        return true
    }
}
