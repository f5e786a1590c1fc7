package dev.delicate.util.world.portal

import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.PlacementHit
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Reach and scaffold checks for frame blocks that can't be placed from where the player stands.
 */
object PortalPlacer {
    /** Scaffold blocks the search may chain toward one frame cell. */
    private const val MAX_DEPTH = 4

    /** Blocks the player may rise by climbing to reach a cell. */
    private const val MAX_RISE = 3

    /** A scaffold block to place now, [depth] blocks away from the frame cell it leads to. */
    class Route(val depth: Int, val placement: PlacementHit)

    /** Whether [hitVec] is within the player's block interaction range from the eyes. */
    fun isInReach(player: LocalPlayer, hitVec: Vec3): Boolean {
        val range = player.blockInteractionRange()
        return player.eyePosition.distanceToSqr(hitVec) <= range * range
    }

    /**
     * The feet height from which [pos] comes into reach when the player stands higher in the same
     * column, or null when standing higher doesn't help (nothing to build against, or it is
     * already in reach, or still out of reach after [MAX_RISE] blocks).
     */
    fun getStandHeight(level: Level, player: LocalPlayer, pos: BlockPos): Int? {
        if (!PortalFrameFinder.hasSolidNeighbor(level, pos)) return null
        val range = player.blockInteractionRange()
        val box = AABB(pos)
        val eye = player.eyePosition
        if (box.distanceToSqr(eye) <= range * range) return null
        for (rise in 1..MAX_RISE) {
            if (box.distanceToSqr(eye.add(0.0, rise.toDouble(), 0.0)) <= range * range) {
                return player.blockPosition().y + rise
            }
        }
        return null
    }

    /**
     * Searches outward from [target] through open cells outside the portal for the nearest cell
     * that can be placed against now; placing it starts a chain of scaffold blocks back to
     * [target]. Cells [refused] by the server are skipped. Each cell that has something to build
     * against but is out of reach reports its depth through [onDepth], so the caller can weigh
     * climbing against scaffolding.
     */
    fun findPlacement(
        level: Level,
        player: LocalPlayer,
        portal: PortalShape,
        target: BlockPos,
        raytrace: Boolean,
        refused: (BlockPos) -> Boolean,
        onDepth: (Int) -> Unit,
    ): Route? {
        val seen = hashSetOf(target)
        var layer = listOf(target)
        for (depth in 1..MAX_DEPTH) {
            val next = ArrayList<BlockPos>()
            for (cell in layer) {
                for (side in Direction.entries) {
                    val pos = cell.relative(side)
                    if (!seen.add(pos)) continue
                    // The frame gets obsidian and the doorway must stay open.
                    if (portal.isFrame(pos) || portal.isInterior(pos)) continue
                    if (!BlockPlacer.isSpaceFree(level, pos) || refused(pos)) continue
                    val hit = BlockPlacer.findPlacement(level, player, pos, raytrace)
                    if (hit != null && isInReach(player, hit.hitVec)) return Route(depth, hit)
                    if (PortalFrameFinder.hasSolidNeighbor(level, pos)) onDepth(depth)
                    next.add(pos)
                }
            }
            layer = next
        }
        return null
    }
}
