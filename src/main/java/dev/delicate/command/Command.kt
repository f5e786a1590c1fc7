package dev.delicate.command

/**
 * A chat command. Subclasses are registered automatically by [CommandManager] (the package
 * `dev.delicate.command.commands`). `usage` may start with `.` to be rewritten to the current prefix.
 */
abstract class Command(
    /** The primary name. */
    val name: String,
    val description: String,
    usage: String,
    /** Alternative names that also match. */
    vararg val aliases: String,
) {
    /** Tab-completion candidates for the first argument. */
    open val suggestions: List<String>
        get() = emptyList()

    /** Executes the command with the already split [args]. */
    abstract fun execute(args: List<String>)

    /** Suggestions for the argument currently being typed, given the [args] entered so far
     *  (the last element is the argument in progress). Defaults to [suggestions] for the first
     *  argument. */
    open fun suggest(args: List<String>): List<String> =
        if (args.size == 1) suggestions else emptyList()

    /** Prints a message to the player's chat. */
    protected fun sendMessage(msg: String) {
        CommandManager.sendChatMessage(msg)
    }

    /** Prints a red error message to the player's chat. */
    protected fun sendError(msg: String) {
        // The § code is the chat formatting marker, so everything after it, including the message,
        // shows red.
        sendMessage("§cError: $msg")
    }

    /** Whether [arg] matches this command's name or one of its aliases (case-insensitive). */
    fun matchesName(arg: String): Boolean {
        // The primary name is checked before the aliases. Matching ignores case, so ".HELP" still
        // finds "help".
        if (name.equals(arg, ignoreCase = true)) return true
        return aliases.any { it.equals(arg, ignoreCase = true) }
    }

    private val rawUsage = usage

    /** The usage string, with a leading `.` rewritten to the current command prefix. */
    val usage: String
        get() = if (rawUsage.startsWith(".")) CommandManager.prefix + rawUsage.substring(1) else rawUsage
}
