/*
 * Classifies positions where a player could stand. A spot counts as enclosed when it and the block
 * above are air, with solid blocks below and on all four horizontal sides; solid means non-air
 * with a collision shape. A two-block hole is found by checking each side of the spot and the one
 * open neighbour in turn, and the obsidian check adds a block-type test on the floor and walls of
 * an enclosed spot.
 */
package dev.delicate.util.combat

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

object SafeSpots {
    /** This object, for callers that reach it through an instance. */
    val instance: SafeSpots get() = this

    fun isSolid(level: Level, pos: BlockPos): Boolean {
        val state = level.getBlockState(pos)
        // A non-air block with an empty collision shape counts as open.
        return !state.isAir && !state.getCollisionShape(level, pos).isEmpty
    }

    fun isFullyEnclosed(level: Level, pos: BlockPos): Boolean {
        if (!level.getBlockState(pos).isAir) return false
        if (!level.getBlockState(pos.above()).isAir) return false
        if (!isSolid(level, pos.below())) return false
        for (dir in Direction.Plane.HORIZONTAL) {
            if (!isSolid(level, pos.relative(dir))) return false
        }
        return true
    }

    // A two-block hole: exactly one open side, which must itself be enclosed on its other sides
    fun findHoleEntrance(level: Level, pos: BlockPos): BlockPos? {
        // Returns the open neighbour, the other half of the hole; with no open side inside stays
        // null, so a one-block enclosed spot yields null here.
        if (!isAirPlatform(level, pos)) return null
        var inside: BlockPos? = null
        for (dir in Direction.Plane.HORIZONTAL) {
            val side = pos.relative(dir)
            if (isSolid(level, side)) continue
            if (inside != null || !isAirPlatform(level, side)) return null
            for (o in Direction.Plane.HORIZONTAL) {
                // The side facing back toward pos is skipped because pos itself is air.
                if (o != dir.opposite && !isSolid(level, side.relative(o))) return null
            }
            inside = side
        }
        return inside
    }

    private fun isAirPlatform(level: Level, pos: BlockPos): Boolean =
        level.getBlockState(pos).isAir &&
                level.getBlockState(pos.above()).isAir &&
                isSolid(level, pos.below())

    fun isSurroundedByObsidian(level: Level, pos: BlockPos): Boolean {
        if (!isFullyEnclosed(level, pos)) return false
        // The floor and the four walls must be in the isBlastResistant list; the air above is
        // checked by isFullyEnclosed only.
        if (!isBlastResistant(level.getBlockState(pos.below()))) return false
        for (dir in Direction.Plane.HORIZONTAL) {
            if (!isBlastResistant(level.getBlockState(pos.relative(dir)))) return false
        }
        return true
    }

    /**
     * Matches exactly the eight listed blocks; any other state, including air, is false.
     */
    fun isBlastResistant(state: BlockState): Boolean =
        state.`is`(Blocks.OBSIDIAN) ||
                state.`is`(Blocks.CRYING_OBSIDIAN) ||
                state.`is`(Blocks.BEDROCK) ||
                state.`is`(Blocks.RESPAWN_ANCHOR) ||
                state.`is`(Blocks.NETHERITE_BLOCK) ||
                state.`is`(Blocks.ANCIENT_DEBRIS) ||
                state.`is`(Blocks.REINFORCED_DEEPSLATE) ||
                state.`is`(Blocks.ENDER_CHEST)
}
