/*
 * Holds a single LevelChunk reference for listeners of chunk loading.
 */
package dev.delicate.event.events

import net.minecraft.world.level.chunk.LevelChunk

class ChunkLoadEvent(
    val chunk: LevelChunk,
)
