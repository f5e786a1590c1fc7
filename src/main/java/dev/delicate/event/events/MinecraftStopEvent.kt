package dev.delicate.event.events

import net.minecraft.client.Minecraft

/**
 * Posted at the end of every client tick while a player is in a level, with the client.
 */
class MinecraftStopEvent(
    val client: Minecraft,
)
