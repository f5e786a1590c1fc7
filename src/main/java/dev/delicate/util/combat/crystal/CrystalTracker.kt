/*
 * Remembers end crystal positions by entity id so nearby checks still see crystals briefly after
 * they vanish. Entries come from the whole level or single entities. They are marked destroyed
 * either through markDestroyed or when expireCrystals finds the id no longer resolves to an
 * EndCrystal. They are then removed once more than 1000 ms have passed since that mark, and until
 * then still count for hasCrystalNear.
 */
package dev.delicate.util.combat.crystal

import it.unimi.dsi.fastutil.ints.Int2ObjectMap
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import it.unimi.dsi.fastutil.ints.IntList
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal

class CrystalTracker {
    private class TrackedCrystal(
        val x: Double,
        val y: Double,
        val z: Double,
    ) {
        /**
         * Milliseconds when the crystal was marked destroyed; 0 means not yet marked.
         */
        var destroyedAt: Long = 0
    }

    private val crystals = Int2ObjectOpenHashMap<TrackedCrystal>()

    fun clear() {
        crystals.clear()
    }

    fun trackCrystalsFromWorld(level: ClientLevel?) {
        val entities = level?.entitiesForRendering() ?: return
        for (entity in entities) {
            trackCrystal(entity)
        }
    }

    fun trackCrystal(entity: Entity) {
        if (entity is EndCrystal) {
            // Re-tracking an existing id replaces its entry, which resets destroyedAt to 0.
            crystals[entity.id] = TrackedCrystal(entity.x, entity.y, entity.z)
        }
    }

    fun markDestroyed(entityIds: IntList) {
        val now = System.currentTimeMillis()
        for (i in entityIds.indices) {
            val tracked = crystals[entityIds.getInt(i)]
            // Only the first mark counts, so a repeated id cannot extend the entry's lifetime.
            if (tracked != null && tracked.destroyedAt == 0L) {
                tracked.destroyedAt = now
            }
        }
    }

    fun expireCrystals(level: ClientLevel?) {
        val now = System.currentTimeMillis()
        val iterator = crystals.int2ObjectEntrySet().fastIterator()
        while (iterator.hasNext()) {
            val entry: Int2ObjectMap.Entry<TrackedCrystal> = iterator.next()
            val tracked = entry.value
            // With a null level, every unmarked entry is marked destroyed now.
            if (tracked.destroyedAt == 0L && level?.getEntity(entry.getIntKey()) !is EndCrystal) {
                tracked.destroyedAt = now
            }
            if (tracked.destroyedAt != 0L && now - tracked.destroyedAt > EXPIRY_MS) {
                // Removing through the fastutil iterator is what allows deletion while iterating
                // the map.
                iterator.remove()
            }
        }
    }

    fun hasCrystalNear(x: Double, y: Double, z: Double): Boolean {
        for (tracked in crystals.values) {
            val dx = tracked.x - x
            val dy = tracked.y - y
            val dz = tracked.z - z
            // A hit means within 0.5 blocks, compared as the squared value 0.25.
            if (dx * dx + dy * dy + dz * dz <= HIT_RADIUS_SQ) return true
        }
        return false
    }

    private companion object {
        const val EXPIRY_MS = 1000L
        const val HIT_RADIUS_SQ = 0.5 * 0.5
    }
}
