package dev.delicate.render

/**
 * The point in the level frame a WorldRenderEvent is posted at.
 */
enum class RenderPhase {
    AFTER_ENTITIES,
    END_MAIN,
}
