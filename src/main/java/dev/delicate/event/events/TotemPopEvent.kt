package dev.delicate.event.events

import net.minecraft.world.entity.player.Player

/** 图腾弹出事件。 */
class TotemPopEvent(
    val player: Player,
    val total: Int,
)
