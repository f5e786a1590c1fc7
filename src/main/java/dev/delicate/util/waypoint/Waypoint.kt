/*
 * Holds a waypoint's block coordinates, dimension and display flags, and turns them into a block
 * position or world point.
 */
package dev.delicate.util.waypoint

import net.minecraft.core.BlockPos
import net.minecraft.world.phys.Vec3

data class Waypoint(
    var name: String,
    var x: Int,
    var y: Int,
    var z: Int,
    var dimension: String,
    var color: Int = DEFAULT_COLOR,
    var visible: Boolean = true,
    var death: Boolean = false,
    val created: Long = System.currentTimeMillis(),
) {
    /**
     * Adds 0.5 to x and z to reach the block's centre, while y stays at the block's floor.
     */
    fun center(): Vec3 = Vec3(x + 0.5, y.toDouble(), z + 0.5)
    fun pos(): BlockPos = BlockPos(x, y, z)

    companion object {
        const val DEFAULT_COLOR = 0x7744FF
    }
}
