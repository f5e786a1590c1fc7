package dev.delicate.event.events

import net.minecraft.client.Minecraft

/**
 * Wraps the client as it stops; no shutdown reason is carried.
 */
class MinecraftStopEvent(
    val client: Minecraft,
)
