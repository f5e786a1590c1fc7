package dev.delicate.util.entity

import it.unimi.dsi.fastutil.ints.IntOpenHashSet
import net.minecraft.world.entity.Entity

/**
 * Ids of the client-side entities Delicate itself puts in the level (fake players), which the
 * server knows nothing about.
 */
object EntityIdTracker {
    private val trackedIds = IntOpenHashSet()

    fun isTracked(entity: Entity): Boolean = entity.id in trackedIds

    fun hasNoTracked(): Boolean = trackedIds.isEmpty()
}
