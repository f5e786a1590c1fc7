package dev.delicate.event.events

import net.minecraft.world.entity.player.Player

/**
 * A player's totem pop; pops is how many the player has popped so far.
 */
class PlayerActionEvent(
    val player: Player,
    val pops: Int,
)
