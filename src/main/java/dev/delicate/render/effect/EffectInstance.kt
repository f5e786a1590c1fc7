package dev.delicate.render.effect

import net.minecraft.client.renderer.entity.state.EntityRenderState

/** A pose left behind in a chams look: the entity as captured when it was left, from [startTime] (milliseconds). */
class EffectInstance(val state: EntityRenderState, val startTime: Long, val look: ChamsColors)
