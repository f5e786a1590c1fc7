package dev.delicate.event.events

import dev.delicate.event.Togglable
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

/**
 * Pairs a player with an entity; handlers may flip the cancelled flag.
 */
class CancellableEntityEvent(
    val player: Player,
    val entity: Entity,
    private var cancelled: Boolean = false,
) : Togglable {

    /**
     * Only exposes the private constructor flag, which defaults to false.
     */
    override var isCancelled: Boolean
        get() = cancelled
        set(value) { cancelled = value }

}
