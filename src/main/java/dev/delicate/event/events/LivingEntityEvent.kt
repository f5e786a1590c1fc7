/*
 * Wraps one living entity, a narrower payload than the general entity event's Entity.
 */
package dev.delicate.event.events

import net.minecraft.world.entity.LivingEntity

class LivingEntityEvent(
    val entity: LivingEntity,
)
