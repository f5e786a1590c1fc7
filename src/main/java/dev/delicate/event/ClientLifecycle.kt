package dev.delicate.event

import dev.delicate.DelicateMod
import dev.delicate.event.events.ConnectionDisconnectEvent
import dev.delicate.module.ModuleManager

import java.util.concurrent.atomic.AtomicBoolean

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer

/**
 * Client-session boundaries: world change, respawn and disconnect.
 * Registered resettable services and all modules are reset at each boundary.
 */
object ClientLifecycle {
    /**
     * Reset in registration order, before any module.
     */
    private val resettables = ArrayList<Resettable>()

    fun register(vararg targets: Resettable) {
        resettables.addAll(targets)
    }

    private var lastWorld: ClientLevel? = null
    private var lastPlayer: LocalPlayer? = null

    // Set when a disconnect is seen; the atomic getAndSet in flushDisconnect makes
    // the reset fire once per pending disconnect, whichever thread flushes it.
    private val disconnectPending = AtomicBoolean()

    /**
     * Set once the client starts shutting down; later disconnects are ignored.
     */
    @Volatile
    private var stopping: Boolean = false

    fun tick(mc: Minecraft) {
        // Flush any pending disconnect reset before checking for world or player changes.
        flushDisconnect()
        val world = mc.level
        val player = mc.player
        // A world change also records the current player and returns, so the same tick never fires
        // RESPAWN as well. Leaving a world (level becomes null) counts as a world change too.
        if (world != lastWorld) {
            lastWorld = world
            lastPlayer = player
            reset(ResetReason.WORLD_CHANGE)
            return
        }
        // Reference comparison: a new player object in the same level, including null, counts as a
        // respawn.
        if (player != lastPlayer) {
            lastPlayer = player
            reset(ResetReason.RESPAWN)
        }
    }

    /**
     * Flags the disconnect, then resets directly on the client thread or queues
     * the flush onto it from any other thread.
     */
    fun onDisconnect(mc: Minecraft) {
        if (stopping) return
        disconnectPending.set(true)
        // On the client thread the reset runs now; from any other thread it is queued onto it.
        if (mc.isSameThread()) {
            flushDisconnect()
        } else {
            mc.execute { flushDisconnect() }
        }
    }

    /** Public for the join hook; idempotent via [disconnectPending]. */
    fun flushDisconnect() {
        if (!disconnectPending.getAndSet(false)) return
        // Services and modules are reset before the event is posted, so listeners see cleared
        // state.
        reset(ResetReason.DISCONNECT)
        EventBus.post(ConnectionDisconnectEvent())
    }

    /**
     * Only flags a disconnect when still connected.
     */
    fun onStopping(mc: Minecraft) {
        // stopping is set before the flush, so a disconnect hook firing during shutdown returns
        // early.
        if (mc.connection != null) disconnectPending.set(true)
        stopping = true
        flushDisconnect()
    }

    private fun reset(reason: ResetReason) {
        // Per-service isolation: one faulty reset cannot block others from clearing.
        for (resettable in resettables) {
            // A failure is logged and the loop carries on with the next service.
            runCatching { resettable.onReset(reason) }.onFailure {
                DelicateMod.logger.error(
                    "[Lifecycle] ${resettable::class.java.simpleName} failed to reset", it
                )
            }
        }
        // Modules are reset the same way.
        ModuleManager.modules.forEach { module ->
            runCatching { module.onReset(reason) }.onFailure {
                DelicateMod.logger.error(
                    "[Lifecycle] ${module.name} failed to reset", it
                )
            }
        }
    }
}
