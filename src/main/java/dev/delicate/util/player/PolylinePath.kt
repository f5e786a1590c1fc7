package dev.delicate.util.player

/**
 * A straight run of a path as a polyline: the block centres' x and z in order, whether the hull
 * is forced, the distance left to the goal, whether the path is fresh, and whether the player
 * has skipped well ahead of the path's own position. It is the course a bounce plan follows.
 */
class PolylinePath(
    val xs: DoubleArray,
    val zs: DoubleArray,
    val forceHull: Boolean,
    val distToGoal: Double,
    val hasPlan: Boolean,
    val skip: Boolean,
) : BounceCourse(xs, zs)
