/*
 * Simulates the local player's elytra flight tick by tick toward a target whose horizontal
 * position is extrapolated from its last movement, to find whether and when a falling hit on it
 * can land. simulate() steps the gliding path, and whenever the target is roughly in reach,
 * findLanding() continues the flight and then a standing free fall, returning the first tick at
 * which the eye comes within hitRadius of the target box. initState() caches boxes, eye heights
 * and target motion in fields that the helpers read, so it runs first on each call, and the one
 * MaceResult is overwritten every time.
 */
package dev.delicate.util.combat.mace

import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class MaceCalculator {

    class MaceResult {
        var yaw = 0f
        var pitch = 0f
        var valid = false
        var slot = -1
        var fallDistance = 0.0
        var flag = false
        var swapFirst = false

        fun hasSlot() = slot != NONE
    }

    /**
     * The same instance is returned by every simulate() call, so a held reference sees later
     * results.
     */
    val result: MaceResult = MaceResult()

    private lateinit var player: LocalPlayer
    private lateinit var level: Level

    private var flyingBox: AABB = AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
    private var standingBox: AABB = flyingBox

    private var flyingEyeHeight = 0.0
    private var standingEyeHeight = 0.0

    private var targetBox: AABB = flyingBox
    private var targetX = 0.0
    private var targetZ = 0.0
    private var aimY = 0.0
    private var velX = 0.0
    private var velZ = 0.0
    private var tickOffset = 0.0

    private var reach = 0.0
    private var hitRadius = 0.0
    private var maxTicks = 1

    private var gravity = 0.0
    private var slowFalling = false

    private var fallDistanceAtLand = 0.0

    fun simulate(
        player: LocalPlayer,
        level: Level,
        target: LivingEntity,
        reach: Double,
        maxBoostTicks: Int,
        maxSlot: Int,
        tickOffset: Double,
        maxTicks: Int = 1
    ): MaceResult {
        initState(player, level, target, reach, tickOffset)
        this.maxTicks = maxTicks.coerceAtLeast(1)

        result.valid = false
        result.slot = NONE
        result.fallDistance = 0.0
        result.flag = false
        result.swapFirst = false

        var pos: Vec3 = player.position()
        var vel: Vec3 = player.getDeltaMovement()
        var fallDistance: Double = player.fallDistance.toDouble()

        var boostTicks = maxBoostTicks
        var firstTick = NONE
        var landingSlot = NONE
        var extraTick = false

        for (tick in 0 until MAX_STEPS) {

            val eyePos = pos.add(0.0, flyingEyeHeight, 0.0)
            val aim = eyePos.add(vel)

            // Aim is taken from the eye position advanced by the current velocity.
            val angles = getAimAngles(aim, vel.length(), tick.toDouble())
            val yaw = angles.first
            val pitch = angles.second

            // Only tick 0's angles are reported; they are stored before the collision check, so
            // they are set even when the path is blocked at once.
            if (tick == 0) {
                result.yaw = yaw
                result.pitch = pitch
            }

            fallDistance = MaceMotion.limitFallMultiplier(fallDistance, vel.y)

            var dir: Vec3 = MaceMotion.directionFromRotation(yaw, pitch)
            vel = MaceMotion.simulateFall(vel, dir, pitch, getGravityAt(vel.y))

            if (!isPathClear(flyingBox, pos, vel)) {
                if (firstTick == NONE) result.flag = true
                break
            }

            pos = pos.add(vel)

            // Fall distance grows by the tick's downward movement, e.g. vel.y of -0.8 adds 0.8.
            if (vel.y < 0) fallDistance -= vel.y.toDouble()

            if (boostTicks > 0) {

                vel = MaceMotion.blendVelocity(vel, dir)
                boostTicks--
            }


            val slot = if (isInReach(pos, vel, tick)) {
                findLanding(pos, vel, fallDistance, tick, maxSlot, boostTicks)
            } else NONE

            if (slot != NONE) {
                if (firstTick == NONE) {
                    firstTick = tick
                    landingSlot = slot
                    result.fallDistance = fallDistanceAtLand
                } else {
                    extraTick = true
                }
            }
            // A hit found on tick 0 runs one more tick so a second hit can set extraTick; a hit
            // found on a later tick stops the loop at once.
            if (firstTick != NONE && (firstTick > 0 || tick >= 1)) break
        }

        result.slot = landingSlot
        // Valid only when the hit starts on tick 0; an extra hit on tick 1 still passes if the
        // landing slot is at most 1 + maxSlot.
        result.valid = firstTick == 0 && (!extraTick || landingSlot <= 1 + maxSlot)
        // The hit comes within the swap's ticks: the swap is next, not another boost.
        result.swapFirst = firstTick != NONE && firstTick <= maxSlot
        return result
    }

    private fun initState(
        player: LocalPlayer, level: Level, target: LivingEntity,
        reach: Double, tickOffset: Double
    ) {
        this.player = player
        this.level = level

        val flying = player.getDimensions(Pose.FALL_FLYING)
        val standing = player.getDimensions(Pose.STANDING)
        flyingBox = flying.makeBoundingBox(0.0, 0.0, 0.0).deflate(EPSILON)
        standingBox = standing.makeBoundingBox(0.0, 0.0, 0.0).deflate(EPSILON)
        flyingEyeHeight = flying.eyeHeight().toDouble()
        standingEyeHeight = standing.eyeHeight().toDouble()

        targetBox = target.boundingBox
        targetX = target.x
        targetZ = target.z
        aimY = targetBox.maxY - TOP_OFFSET

        // Per-tick movement of the target since its previous position; vertical motion is ignored.
        velX = target.x - target.xo
        velZ = target.z - target.zo
        val horizontalSpeed = sqrt(velX * velX + velZ * velZ)
        // Speeds above one block per tick are scaled down, e.g. (3, 4) has length 5, so k is 0.2
        // and it becomes (0.6, 0.8).
        if (horizontalSpeed > UNIT) {
            val k = UNIT / horizontalSpeed
            velX *= k
            velZ *= k
        }

        this.tickOffset = tickOffset
        this.reach = reach
        // E.g. reach 3 gives 2.5, and any reach under 2 gives the floor 1.5.
        this.hitRadius = (reach - 0.5).coerceAtLeast(MIN_HIT_RADIUS)

        this.gravity = player.getGravity()
        this.slowFalling = player.hasEffect(MobEffects.SLOW_FALLING)
    }

    /**
     * Estimates travel time by iteration: each pass divides the distance to the predicted target
     * spot by the speed, floored at MIN_SPEED, caps the result at MAX_DELAY, and re-predicts the
     * spot for that time; e.g. distance 10 at speed 2 gives 5 ticks. The tickOffset parameter is
     * the simulation tick and shadows the field, which getPathPos adds on top.
     */
    private fun getAimAngles(eyePos: Vec3, speed: Double, tickOffset: Double): Pair<Float, Float> {
        var tick = 0.0
        for (i in 0 until ITERATIONS) {
            val targetPos = getPathPos(tickOffset + tick)
            tick = min(
                eyePos.distanceTo(targetPos) / max(speed, MIN_SPEED),
                MAX_DELAY
            )
        }
        return RotationMath.getAngleTo(eyePos, getPathPos(tickOffset + tick))
    }

    /**
     * Moves the target horizontally by its velocity over tick plus the stored offset, at the fixed
     * height aimY.
     */
    private fun getPathPos(tick: Double): Vec3 {
        return Vec3(
            targetX + velX * (tick + tickOffset),
            aimY,
            targetZ + velZ * (tick + tickOffset)
        )
    }

    private fun getGravityAt(velY: Double) = MaceMotion.clampFallSpeed(gravity, velY, slowFalling)

    // Keeps gliding for maxTicks, then free-falls in the standing pose looking for a hit position
    private fun findLanding(
        startPos: Vec3, startVel: Vec3, startFallDist: Double,
        tick: Int, maxSlot: Int, boostTicks: Int
    ): Int {
        var pos = startPos
        var vel = startVel
        var fallDist = startFallDist
        var remaining = boostTicks

        // Here slot counts gliding steps; the aim time handed on is tick + slot.
        for (slot in 1..maxTicks) {

            val eyePos = pos.add(0.0, flyingEyeHeight, 0.0)
            val aim = eyePos.add(vel)

            val angles = getAimAngles(aim, vel.length(), (tick + slot).toDouble())
            val yaw = angles.first
            val pitch = angles.second

            fallDist = MaceMotion.limitFallMultiplier(fallDist, vel.y)

            val dir: Vec3 = MaceMotion.directionFromRotation(yaw, pitch)
            vel = MaceMotion.simulateFall(vel, dir, pitch, getGravityAt(vel.y))

            if (!isPathClear(flyingBox, pos, vel)) return NONE

            pos = pos.add(vel)

            if (vel.y < 0) fallDist -= vel.y.toDouble()

            if (remaining > 0) {
                vel = MaceMotion.blendVelocity(vel, dir)
                remaining--
            }
        }

        // Scan slots are absolute simulation ticks starting right after the glide, and at most
        // LANDING_SCAN of them are tried.
        for (slot in (tick + maxTicks + 1) until (tick + maxTicks + 1 + LANDING_SCAN)) {

            // A landing needs at least maxSlot ticks after the current tick and more than
            // MIN_LANDING_FALL of fall distance.
            if (slot - tick >= maxSlot && fallDist > MIN_LANDING_FALL && canStandOn(pos, slot)) {
                fallDistanceAtLand = fallDist
                return slot
            }

            if (!isPathClear(standingBox, pos, vel)) return NONE

            pos = pos.add(vel)

            if (vel.y < 0) fallDist -= vel.y.toDouble()

            vel = MaceMotion.applyGravity(vel, getGravityAt(vel.y))
        }

        return NONE
    }

    /**
     * Coarse filter before findLanding: compares the distance to the target box's predicted centre
     * with reach plus what the player could cover in LANDING_SCAN ticks, e.g. reach 3 at speed 1
     * gives 3 + 1.6 * 8 = 15.8.
     */
    private fun isInReach(pos: Vec3, vel: Vec3, tick: Int): Boolean {

        val maxReach = reach + (vel.length() + REACH_PAD) * LANDING_SCAN
        val x = targetX + velX * (tick + tickOffset)
        val y = (targetBox.minY + targetBox.maxY) / 2
        val z = targetZ + velZ * (tick + tickOffset)

        val dx = x - pos.x
        val dy = y - pos.y
        val dz = z - pos.z

        return dx * dx + dy * dy + dz * dz <= maxReach * maxReach
    }

    /**
     * Measures from the standing eye point to the nearest point of the target box as predicted at
     * this slot; each axis term is zero when the point lies inside the box on that axis.
     */
    private fun canStandOn(pos: Vec3, slot: Int): Boolean {
        val box = targetBox.move(velX * (slot + tickOffset), 0.0, velZ * (slot + tickOffset))
        val eyeY = pos.y + standingEyeHeight

        val dx = max(box.minX - pos.x, max(0.0, pos.x - box.maxX))
        val dy = max(box.minY - eyeY, max(0.0, eyeY - box.maxY))
        val dz = max(box.minZ - pos.z, max(0.0, pos.z - box.maxZ))

        return dx * dx + dy * dy + dz * dz <= hitRadius * hitRadius
    }

    /**
     * Samples the box along the move at most SAMPLE_LENGTH apart, skipping the start, and fails on
     * the first sample that collides with blocks; e.g. a move of length 1.2 gives ceil(2.4) = 3
     * samples at t 1/3, 2/3 and 1.
     */
    private fun isPathClear(box: AABB, start: Vec3, delta: Vec3): Boolean {
        val steps = max(1, ceil(delta.length() / SAMPLE_LENGTH).toInt())
        for (i in 1..steps) {
            val t = i.toDouble() / steps
            val sampled = box.move(
                start.x + delta.x * t, start.y + delta.y * t, start.z + delta.z * t
            )
            if (!level.noBlockCollision(player, sampled)) return false
        }
        return true
    }

    companion object {
        const val NONE = -1

        private const val MAX_STEPS = 40
        private const val LANDING_SCAN = 8
        private const val MIN_LANDING_FALL = 1.5
        private const val SAMPLE_LENGTH = 0.5
        private const val MIN_HIT_RADIUS = 1.5
        private const val TOP_OFFSET = 0.2
        private const val ITERATIONS = 2
        private const val MIN_SPEED = 0.5
        private const val MAX_DELAY = 20.0
        private const val UNIT = 1.0
        private const val REACH_PAD = 0.6
        private const val EPSILON = 0.001
    }
}
