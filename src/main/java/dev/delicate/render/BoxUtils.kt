package dev.delicate.render

import net.minecraft.world.phys.AABB

object BoxUtils {
// Scales a box about its centre by `fraction`; fractions of 0.999 and above return the box unchanged.
fun scaleBox(aabb: AABB, fraction: Float): AABB {
    if (fraction >= 0.999f) return aabb
    val c = aabb.center
    // Half-extents are scaled, so 0.5 on a 1-block box gives a 0.5-block box on the same centre.
    val hx = (aabb.maxX - aabb.minX) / 2 * fraction
    val hy = (aabb.maxY - aabb.minY) / 2 * fraction
    val hz = (aabb.maxZ - aabb.minZ) / 2 * fraction
    return AABB(c.x - hx, c.y - hy, c.z - hz, c.x + hx, c.y + hy, c.z + hz)
}
}
