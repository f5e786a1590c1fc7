/*
 * Orders waypoints nearest first by the squared distance from each block centre to a fixed origin,
 * which keeps the same order as true distance without a square root.
 */
package dev.delicate.util.waypoint

import net.minecraft.world.phys.Vec3

class WaypointDistanceComparator(
    private val origin: Vec3,
) : Comparator<Waypoint> {
    override fun compare(o1: Waypoint, o2: Waypoint): Int {
        return compareValues(
            o1.center().distanceToSqr(origin),
            o2.center().distanceToSqr(origin),
        )
    }
}
