/*
 * Pairs Fabric's level render context with a RenderPhase value for world-render listeners.
 */
package dev.delicate.event.events

import dev.delicate.render.RenderPhase
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext

class WorldRenderEvent(
    val context: LevelRenderContext,
    val pipeline: RenderPhase,
)
