package dev.delicate.util

import dev.delicate.command.CommandManager
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.module.Module

/**
 * Holds back a module's automated chat while connected to 2b2t unless the module's
 * "On 2b2t" setting allows it, warning once per module per connection.
 */
object TwoB2tChatGuard : EventListener {

    override fun onEvent(event: GameEventType) {
        // Only a disconnect resets this, so each module warns at most once per connection.
        if (event == GameEventType.DISCONNECT) warnedModules.clear()
    }

    /**
     * True when [module] may send. When connected to 2b2t and [onTwoB2t] is off,
     * warns once per connection and returns false.
     */
    fun allowChatSend(module: Module, onTwoB2t: Boolean): Boolean = when {
        // When onTwoB2t is true, this always allows sending without querying the tracker.
        !onTwoB2t && TwoB2tQueueTracker.isConnectedTo2b2t() -> {
            warnOnce(module)
            false
        }
        else -> true
    }

    /**
     * Warning-only twin of [allowChatSend]: same condition, same once-per-connection
     * warning, no result.
     */
    fun warnIfBlocked(module: Module, onTwoB2t: Boolean) {
        if (!onTwoB2t && TwoB2tQueueTracker.isConnectedTo2b2t()) warnOnce(module)
    }

    private fun warnOnce(module: Module) {
        // The key is name, so modules sharing a name also share one warning.
        if (!warnedModules.add(module.name)) return
        CommandManager.sendChatMessage(
            "§5[${module.name}] §cHolding its chat back on 2b2t, whose rules can mute or ban automated chat. " +
                "Turn on its On 2b2t setting to send anyway"
        )
    }

    private val warnedModules = HashSet<String>()
}
