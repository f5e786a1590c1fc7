package dev.delicate.event.events

/**
 * A likely stash found by StashFinder: its block position, dimension id, score and a
 * description of what it holds (for example "12 chests, 3 shulkers").
 */
class StashFoundEvent(
    val x: Int,
    val y: Int,
    val z: Int,
    val dimension: String,
    val score: Int,
    val description: String,
)
