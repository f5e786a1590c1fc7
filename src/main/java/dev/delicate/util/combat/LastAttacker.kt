/*
 * Remembers the last player that attacked for LINGER_TICKS calls of tick after the latest record;
 * onEvent clears it at once.
 */
package dev.delicate.util.combat

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

object LastAttacker : EventListener {
    val instance: LastAttacker get() = this
    private const val LINGER_TICKS = 10

    var lastPlayer: Player? = null
        private set

    private var ticksLeft: Int = 0

    /**
     * Each call counts down once and drops the player at zero, so a record lasts ten calls unless
     * another resets it.
     */
    fun tick() {
        if (ticksLeft > 0) ticksLeft--
        if (ticksLeft <= 0) lastPlayer = null
    }

    fun recordAttacker(entity: LivingEntity?) {
        // Non-player or null attackers leave any earlier one in place.
        if (entity !is Player) return
        lastPlayer = entity
        ticksLeft = LINGER_TICKS
    }

    fun hasRecentAttacker(): Boolean = ticksLeft > 0

    fun isLastAttacker(entity: Entity?): Boolean = entity != null && entity == lastPlayer

    override fun onEvent(event: GameEventType) {
        lastPlayer = null
        ticksLeft = 0
    }
}
