package dev.delicate.event.events

import net.minecraft.world.entity.LivingEntity

/** 生物实体死亡。 */
class EntityDeathEvent(
    val entity: LivingEntity,
)
