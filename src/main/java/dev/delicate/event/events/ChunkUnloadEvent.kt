/*
 * Holds a single LevelChunk reference, with the same shape as the load event.
 */
package dev.delicate.event.events

import net.minecraft.world.level.chunk.LevelChunk

class ChunkUnloadEvent(
    val chunk: LevelChunk,
)
