package dev.delicate.event.events

import dev.delicate.render.RenderPhase
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext

/**
 * World render callback for the given render phase.
 */
class RenderWorldEvent(
    val ctx: LevelRenderContext,
    val phase: RenderPhase,
)
