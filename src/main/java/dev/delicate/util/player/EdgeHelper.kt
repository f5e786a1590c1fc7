package dev.delicate.util.player

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level

object EdgeHelper {
    /**
     * How far an edge coordinate pushes the player's hitbox past the face
     * of its own block.
     */
    const val EPSILON = 9e-6

    /**
     * Where the player must stand against [direction]'s face to make
     * contact, biasing [EPSILON] of overlap past it.
     */
    fun getEdgeCoordinate(player: LocalPlayer, direction: Direction): Double {
        val blockPos = player.blockPosition()
        val halfWidth = player.getBbWidth() / 2.0
        val base =
            if (direction.getAxis() == Direction.Axis.X) blockPos.getX().toDouble() else blockPos.getZ().toDouble()
        return if (direction.stepX + direction.stepZ > 0) {
            base + 1.0 - halfWidth + EPSILON
        } else {
            base + halfWidth - EPSILON
        }
    }

    /** Force the edge coordinate immediately instead of stepping onto it. */
    fun snapToEdge(player: LocalPlayer, direction: Direction) {
        val coordinate = getEdgeCoordinate(player, direction)
        if (direction.getAxis() == Direction.Axis.X) {
            player.setPos(coordinate, player.y, player.z)
        } else {
            player.setPos(player.x, player.y, coordinate)
        }
    }

    /** Whether the block one step from the player's own block, or the one above it, has a collision shape. */
    fun isBlockedAhead(world: Level, player: LocalPlayer, direction: Direction): Boolean {
        val pos = player.blockPosition().relative(direction)
        val abovePos = pos.above()
        return !world.getBlockState(pos).getCollisionShape(world, pos).isEmpty
                || !world.getBlockState(abovePos).getCollisionShape(world, abovePos).isEmpty
    }

    /** Whether the player's hitbox intersects any collision shape. */
    fun isColliding(world: Level, player: LocalPlayer): Boolean {
        return !world.noCollision(player, player.getBoundingBox())
    }
}
