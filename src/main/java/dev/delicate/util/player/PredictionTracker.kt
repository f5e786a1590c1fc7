package dev.delicate.util.player

import dev.delicate.mixin.accessor.ClientLevelAccessor
import net.minecraft.world.level.Level

/**
 * Tracks the highest acknowledged prediction sequence per level. The tracked value is reset
 * when the level changes, so values from a previous level are not reused.
 */
object PredictionTracker {
    private var lastLevel: Level? = null
    private var lastSequence = -1

    fun updateSequence(level: Level, sequence: Int) {
        if (lastLevel !== level) {
            lastLevel = level
            lastSequence = -1
        }
        if (sequence > lastSequence)
            lastSequence = sequence
    }

    fun getCurrentSequence(level: Level)
        = (level as ClientLevelAccessor).predictionHandler.currentSequence()

    fun isAcknowledged(level: Level, sequence: Int)
        = lastLevel === level && lastSequence >= sequence
}
