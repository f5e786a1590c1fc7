package dev.delicate.event.events

import net.minecraft.world.entity.player.Player

/**
 * slot is an unchecked Int; no range is validated for it here.
 */
class PlayerActionEvent(
    val player: Player,
    val slot: Int,
)
