/*
 * Tracks the current level and local player and turns their changes, and connection teardown, into
 * GameEventType dispatches. Each dispatch goes to the registered EventListeners and then to every
 * module. A disconnect is first marked pending by scheduleDisconnect or onClientStopping.
 * fireDisconnect clears the mark atomically, so each pending disconnect sends DISCONNECT and a
 * ScreenEvent once, whichever hook or thread gets there first.
 */
package dev.delicate.event

import dev.delicate.DelicateMod
import dev.delicate.event.events.ScreenEvent
import dev.delicate.module.ModuleRegistry

import java.util.concurrent.atomic.AtomicBoolean

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer

object LifecycleTracker {
    private val listeners = mutableListOf<EventListener>()

    private var level: ClientLevel? = null
    private var player: LocalPlayer? = null

    private val disconnectPending = AtomicBoolean(false)
    @Volatile private var shuttingDown = false

    fun registerListeners(vararg listeners: EventListener) {
        this.listeners += listeners
    }

    fun onLevelOrPlayerChange(minecraft: Minecraft) {
        fireDisconnect()

        val newLevel = minecraft.level
        val newPlayer = minecraft.player

        // A new level reports only WORLD_CHANGE, even when the player also changed; for example,
        // joining another world replaces both but sends one event.
        if (newLevel !== level) {
            level = newLevel
            player = newPlayer
            dispatchLifecycle(GameEventType.WORLD_CHANGE)
            return
        }

        if (newPlayer !== player) {
            player = newPlayer
            dispatchLifecycle(GameEventType.RESPAWN)
        }
    }

    fun scheduleDisconnect(minecraft: Minecraft) {
        // Once shutdown has started, later disconnect callbacks are ignored.
        if (shuttingDown)
            return
        disconnectPending.set(true)
        // On the client thread it fires at once; otherwise it is queued there through execute.
        if (minecraft.isSameThread) fireDisconnect() else minecraft.execute(::fireDisconnectNow)
    }

    fun fireDisconnect() {
        if (!disconnectPending.getAndSet(false)) {
            return
        }
        dispatchLifecycle(GameEventType.DISCONNECT)
        EventBus.post(ScreenEvent())
    }

    fun onClientStopping(minecraft: Minecraft) {
        // A pending disconnect is set only if a connection still exists, so stopping from the
        // menus sends no DISCONNECT.
        if (minecraft.connection != null) {
            disconnectPending.set(true)
        }
        shuttingDown = true
        fireDisconnect()
    }

    private fun dispatchLifecycle(event: GameEventType) {
        // Each call is guarded on its own, so one failing reset does not stop the rest; listeners
        // are called before modules.
        for (listener in listeners) {
            try {
                listener.onEvent(event)
            } catch (e: Throwable) {
                DelicateMod.logger.error("[Lifecycle] ${listener::class.java.simpleName} failed to reset", e)
            }
        }
        for (module in ModuleRegistry.modules) {
            try {
                module.handleEvent(event)
            } catch (e: Throwable) {
                DelicateMod.logger.error("[Lifecycle] ${module.name} failed to reset", e)
            }
        }
    }

    private fun fireDisconnectNow() {
        fireDisconnect()
    }

}
