package dev.delicate.util.player

import dev.delicate.util.anticheat.AntiCheatConfig
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import dev.delicate.util.TpsTracker
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object PlacementFinder {
    /** This object, for callers that reach it through an instance. */
    val instance: PlacementFinder get() = this

    private const val reachLimit = 2.0f
    private const val defaultTps = 20.0f
    private const val minScore = 0.06f
    private val sampleOffsets = doubleArrayOf(0.5, 0.25, 0.75, 0.1, 0.9)

    fun findPlacement(
        level: Level,
        player: LocalPlayer,
        targetPos: BlockPos,
        direction: Direction,
        alignYaw: Boolean,
        ignorePos: BlockPos? = null,
    ): PlacementCandidate? {
        val eye = Vec3(player.x, player.eyeY, player.z)
        val reach = player.blockInteractionRange()
        var best: PlacementCandidate? = null
        for (side in Direction.entries) {
            val neighbor = targetPos.relative(side)
            val neighborState = level.getBlockState(neighbor)
            if (neighbor != ignorePos && (neighborState.isAir || neighborState.canBeReplaced() || !neighborState.fluidState.isEmpty)) continue
            if (!player.isWithinBlockInteractionRange(neighbor, 0.0)) continue
            val face = side.opposite
            if (AntiCheatConfig.isModeActive() && !BlockPlacer.isPlayerOnSide(level, player, neighbor, face)) continue
            val collision = neighborState.getCollisionShape(level, neighbor)
            val bounds = if (collision.isEmpty) AABB(neighbor) else collision.bounds().move(neighbor)
            for (u in sampleOffsets) for (v in sampleOffsets) {
                val hitVec = pointOnFace(bounds, face, u, v)
                if (hitVec.distanceTo(eye) > reach) continue
                val rotation = RotationMath.getAngleTo(eye, hitVec)
                val score = scoreAngle(rotation.first, rotation.second, direction)
                if (score < minScore) continue
                if (best != null && score <= best.score) continue
                if (alignYaw && !hasLineOfSight(level, player, hitVec, neighbor)) continue
                best = PlacementCandidate(
                    hit = PlacementHit(targetPos, neighbor, face, hitVec),
                    yaw = rotation.first,
                    pitch = rotation.second,
                    score = score,
                )
            }
        }
        return best
    }

    fun exceedsRateLimit(): Boolean {
        val tps = if (TpsTracker.hasTpsSamples()) TpsTracker.getTps().coerceIn(1.0f, 20.0f) else defaultTps
        val minTicks = ceil(40.0f / tps)
        return RotationManager.getTicksSinceChange().toFloat() > minTicks
    }

    fun hasLineOfSight(
        level: Level,
        player: LocalPlayer,
        hitVec: Vec3,
        targetPos: BlockPos,
    ): Boolean {
        val eye = Vec3(player.x, player.eyeY, player.z)
        val hit = level.clip(
            ClipContext(
                eye,
                hitVec,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player,
            )
        )
        return hit.type == HitResult.Type.MISS || hit.blockPos == targetPos
    }

    // How squarely the look vector points along the direction; -1 when it points away.
    fun scoreAngle(yaw: Float, pitch: Float, direction: Direction): Float {
        val yawRad = Math.toRadians(yaw.toDouble())
        val pitchRad = Math.toRadians(pitch.toDouble())
        val lookX = (-sin(yawRad) * cos(pitchRad)).toFloat()
        val lookY = (-sin(pitchRad)).toFloat()
        val lookZ = (cos(yawRad) * cos(pitchRad)).toFloat()
        val dot = direction.stepX * lookX + direction.stepY * lookY + direction.stepZ * lookZ
        if (dot <= 0.0f) return -1.0f
        val maxOrth = when (direction.axis) {
            Direction.Axis.X -> maxOf(abs(lookY), abs(lookZ))
            Direction.Axis.Y -> maxOf(abs(lookX), abs(lookZ))
            Direction.Axis.Z -> maxOf(abs(lookX), abs(lookY))
        }
        return dot - maxOrth
    }

    private fun pointOnFace(
        bounds: AABB,
        face: Direction,
        u: Double,
        v: Double,
    ): Vec3 =
        when (face) {
            Direction.UP -> Vec3(lerp(bounds.minX, bounds.maxX, u), bounds.maxY, lerp(bounds.minZ, bounds.maxZ, v))
            Direction.DOWN -> Vec3(lerp(bounds.minX, bounds.maxX, u), bounds.minY, lerp(bounds.minZ, bounds.maxZ, v))
            Direction.NORTH -> Vec3(lerp(bounds.minX, bounds.maxX, u), lerp(bounds.minY, bounds.maxY, v), bounds.minZ)
            Direction.SOUTH -> Vec3(lerp(bounds.minX, bounds.maxX, u), lerp(bounds.minY, bounds.maxY, v), bounds.maxZ)
            Direction.WEST -> Vec3(bounds.minX, lerp(bounds.minY, bounds.maxY, v), lerp(bounds.minZ, bounds.maxZ, u))
            Direction.EAST -> Vec3(bounds.maxX, lerp(bounds.minY, bounds.maxY, v), lerp(bounds.minZ, bounds.maxZ, u))
        }

    private fun lerp(a: Double, b: Double, t: Double): Double = a + (b - a) * t

    class PlacementCandidate(
        val hit: PlacementHit,
        val yaw: Float,
        val pitch: Float,
        val score: Float,
    )
}
