/*
 * Wraps one entity as the sole, read-only payload of a posted event.
 */
package dev.delicate.event.events

import net.minecraft.world.entity.Entity

class EntityEvent(
    val entity: Entity,
)
