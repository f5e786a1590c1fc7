/*
 * True only for a player other than the local one within RANGE blocks, compared as squared
 * distances.
 */
package dev.delicate.util.combat

import net.minecraft.client.Minecraft
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

object RangeCheck {
    const val RANGE: Double = 10.0

    fun isOtherPlayerInRange(minecraft: Minecraft, entity: LivingEntity): Boolean {
        val player = minecraft.player ?: return false
        return entity is Player && entity !== player && entity.distanceToSqr(player) <= RANGE * RANGE
    }
}
