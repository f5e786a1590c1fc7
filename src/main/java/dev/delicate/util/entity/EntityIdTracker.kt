package dev.delicate.util.entity

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap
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

    /** Server entity ids are positive, so ids counted down from -1 never meet one. */
    private var nextId = -1

    /** One number kept per tracked entity, such as a dummy's hit cooldown. */
    private val values = Int2IntOpenHashMap()

    fun assignNegativeId(entity: Entity) {
        entity.id = nextId--
    }

    fun addTrackedEntity(entity: Entity) {
        trackedIds.add(entity.id)
    }

    fun removeTrackedEntity(entity: Entity) {
        trackedIds.remove(entity.id)
        values.remove(entity.id)
    }

    fun setEntityValue(entity: Entity, value: Int) {
        values.put(entity.id, value)
    }
}
