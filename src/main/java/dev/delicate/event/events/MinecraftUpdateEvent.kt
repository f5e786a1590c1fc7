/*
 * Passes the Minecraft client instance; it has the same shape as the tick event but is a distinct
 * type.
 */
package dev.delicate.event.events

import net.minecraft.client.Minecraft

class MinecraftUpdateEvent(
    val client: Minecraft,
)
