package dev.delicate.event.events

import net.minecraft.client.Minecraft

/** 世界 tick。 */
class TickEvent(
    val mc: Minecraft,
)
