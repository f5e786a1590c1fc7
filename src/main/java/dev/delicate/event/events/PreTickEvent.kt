package dev.delicate.event.events

import net.minecraft.client.Minecraft

/** 客户端 tick 开始前。 */
class PreTickEvent(
    val mc: Minecraft,
)
