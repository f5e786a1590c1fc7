/*
 * Passes the Minecraft client instance to listeners each time this event is posted.
 */
package dev.delicate.event.events

import net.minecraft.client.Minecraft

class MinecraftTickEvent(
    val client: Minecraft,
)
