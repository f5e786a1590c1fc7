package dev.delicate.event.events

import net.minecraft.client.Minecraft

/** 客户端 tick。 */
class ClientTickEvent(
    val mc: Minecraft,
)
