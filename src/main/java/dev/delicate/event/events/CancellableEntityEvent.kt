/*
 * Pairs a player with another entity and adds a cancel flag that listeners read and set through
 * the Togglable methods; it starts false unless the constructor sets it.
 */
package dev.delicate.event.events

import dev.delicate.event.Togglable
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

class CancellableEntityEvent(
    val player: Player,
    val entity: Entity,
    private var cancelled: Boolean = false,
) : Togglable {

    override fun isCancelled(): Boolean = cancelled
    override fun setCancelled(value: Boolean) { cancelled = value }

}
