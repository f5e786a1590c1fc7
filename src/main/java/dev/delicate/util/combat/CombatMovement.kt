/*
 * Plans one movement step for the local player relative to a tracked living target. planMove reads
 * the target's predicted position and velocity from an EntityMotionTracker, picks one of five
 * phases, builds a velocity for that phase, limits it to the horizontal and vertical caps and
 * raises it when a collision lies ahead. The attacking, wasStriking and lastTick fields carry
 * decisions from one call to the next, so calls are expected once per tick, and reset() clears
 * them.
 */
package dev.delicate.util.combat

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class CombatMovement {
    private enum class AttackPhase { STRIKE, HOLD, SET_UP, OPEN, PURSUE }

    /**
     * position is the planned step; fallback is a unit direction bent away from the line to the
     * target, or null when the step should be used as is.
     */
    class MoveResult(val position: Vec3, val fallback: Vec3?)

    /**
     * Latched once an attack begins and kept until a tick gap, a weak approach or a widening gap
     * clears it.
     */
    private var attacking = false
    /**
     * Holds the previous call's push decision; when true the lead distance grows by advance times
     * one instead of two.
     */
    private var wasStriking = false
    private var lastTick = 0

    fun planMove(
        player: LocalPlayer,
        entity: LivingEntity,
        track: EntityMotionTracker,
        estTicks: Double,
        tick: Int,
        horizSpeed: Double,
        vertSpeed: Double,
        eyeHeight: Double,
        scoreFn: (Double) -> Double
    ): MoveResult {
        val yOffset = entity.bbHeight / 2.0
        val vec = player.position().add(0.0, eyeHeight, 0.0)
        // Aims at the vertical middle of the target's box at the estimated future time, measured
        // from the player's eyes.
        var aim = track.predictPosition(estTicks).add(0.0, yOffset, 0.0)
        val diff = aim.subtract(vec)
        val dist = diff.length()
        val vel = track.velocity
        val pVel = Vec3(player.x - player.xo, player.y - player.yo, player.z - player.zo)
        // Own motion counts only when its squared length per tick exceeds MIN_SPRINT, so 0.4
        // blocks per tick (0.16 squared) is treated as standing.
        val pDir = if (pVel.lengthSqr() > MIN_SPRINT) pVel else null
        val pNorm = pDir?.normalize()

        // Inside CLOSE_RANGE the phase logic is skipped and the attack state reset; the step
        // follows the player's current motion, or heads at the target when standing.
        if (dist < CLOSE_RANGE) {
            attacking = false
            wasStriking = false
            val dir = pNorm ?: diff.normalize()
            val hit = limitStep(dir, horizSpeed, vertSpeed)
            val sifted = adjustForCollision(player, hit, vertSpeed)
            return MoveResult(sifted, clampToSlope(sifted, diff))
        }

        val range = RANGE_BUFFER
        val norm = diff.scale(1.0 / dist)
        val horizV = Vec3(vel.x, 0.0, vel.z)
        val horizD = if (horizV.lengthSqr() > MIN_HORIZ_SQ) horizV.normalize() else null
        // advance is how much speed can be added toward the target on top of the target's velocity
        // before a cap is hit; escape does the same along the target's reversed horizontal
        // heading.
        val advance = timeToBoundary(norm, vel, horizSpeed, vertSpeed)
        val strafeDir = horizD?.scale(-1.0) ?: norm
        val escape = timeToBoundary(strafeDir, vel, horizSpeed, vertSpeed)
        // Reach grows with closing speed: with vel·norm 0.1 and advance 0.5, bound is 4.9 + 0.6 =
        // 5.5.
        val bound = range + max(0.0, vel.dot(norm) + advance)
        val lead = 2.5 + advance * if (wasStriking) 1.0 else 2.0
        // Ticks needed to cover the gap beyond bound, at least one: dist 8.5, bound 5.5, advance
        // 0.5 gives ceil(6) = 6.
        val lastSafe = max(1.0, ceil((dist - bound) / max(advance, TINY)))
        // A tick number that skips ahead by more than one breaks the run of calls and drops any
        // latched attack.
        val newTick = tick > lastTick + 1
        lastTick = tick
        // True when the target's velocity relative to the player points away along norm, so the
        // gap is widening, while still inside bound.
        val chasing = pVel.subtract(vel).dot(norm) < 0.0 && dist < bound
        if (attacking && (newTick || advance < MIN_APPROACH || chasing)) {
            attacking = false
        }
        val clear = dist >= lead
        val approachDir = norm.scale(-1.0)
        val approachSpeed = timeToBoundary(approachDir, vel, horizSpeed, vertSpeed)
        // Nearer than lead, pad adds the ticks needed to back out to lead, never dividing by less
        // than MIN_APPROACH.
        val pad = if (clear) 0.0 else (lead - dist) / max(approachSpeed, MIN_APPROACH)
        // Direct-attack score divides scoreFn of the closing speed by the wait; TIME_PENALTY keeps
        // the divisor at least 11.
        val score = if (advance < MIN_APPROACH) 0.0 else scoreFn(advance) / (max(lastSafe, tick.toDouble()) + pad + TIME_PENALTY)

        val sideSpeed = if (horizD != null) timeToBoundary(horizD, vel, horizSpeed, vertSpeed) else 0.0
        // A set-up point exists only when the target moves horizontally and at least
        // SIDE_THRESHOLD can be added along its heading; it lies SIDE_OFFSET_DIST ahead of the aim
        // and SIDE_HEIGHT above it.
        val setup = if (horizD != null && sideSpeed >= SIDE_THRESHOLD) {
            aim.add(horizD.scale(SIDE_OFFSET_DIST)).add(0.0, SIDE_HEIGHT, 0.0)
        } else {
            null
        }
        val setupDir = setup?.subtract(vec)?.normalize()
        val setupSpeed = setupDir?.let { timeToBoundary(it, vel, horizSpeed, vertSpeed) } ?: 0.0
        val setupTime = setup?.distanceTo(vec)?.div(max(setupSpeed, TINY)) ?: Double.MAX_VALUE
        val point = if (setup != null && setupSpeed >= MIN_APPROACH) {
            // The set-up score decays with travel time: at setupTime 15 the factor is exp(-1),
            // about 0.37.
            scoreFn(escape) * exp(-setupTime / DECAY_DIST) / (max(setupTime + 1.0, tick.toDouble()) + TIME_PENALTY)
        } else {
            0.0
        }
        // The direct attack wins ties with the set-up score.
        val ready = score >= point && advance >= MIN_APPROACH
        val inWindow = clear && lastSafe >= tick
        // An attack starts only when not latched, ready, clear of lead, with lastSafe at or past
        // tick, and within bound plus advance.
        val begin = !attacking && ready && inWindow && dist <= bound + advance
        if (begin) attacking = true

        // Order matters: a latched or ready-in-window attack overrides everything, and PURSUE is
        // reached only when nothing else applies.
        val phase = when {
            attacking || (ready && inWindow) -> AttackPhase.STRIKE
            ready && clear -> AttackPhase.HOLD
            setupDir != null && setupSpeed >= MIN_APPROACH -> AttackPhase.SET_UP
            ready -> AttackPhase.OPEN
            else -> AttackPhase.PURSUE
        }

        val vel2 = when (phase) {
            AttackPhase.STRIKE -> vel.add(norm.scale(advance))
            AttackPhase.HOLD -> clampStep(vel, horizSpeed, vertSpeed)
            AttackPhase.SET_UP -> vel.add(setupDir!!.scale(setupSpeed))
            AttackPhase.OPEN -> vel.add(norm.scale(-approachSpeed))
            // PURSUE ignores the target's velocity and returns a capped step toward an iterated
            // intercept point.
            AttackPhase.PURSUE -> solveChasePoint(vec, track, estTicks, yOffset, horizSpeed, vertSpeed)
        }

        val plan = adjustForCollision(player, clampStep(vel2, horizSpeed, vertSpeed), vertSpeed)
        // seek holds when, even after the planned step's closing motion, the target stays farther
        // than the reach plus HEIGHT_MARGIN.
        val seek = dist - 2.0 * max(0.0, plan.subtract(vel).dot(norm)) > range + max(0.0, plan.dot(norm)) + HEIGHT_MARGIN
        // With tick above 2 push is always true, so a fallback is offered only in the first ticks
        // of HOLD, SET_UP or OPEN.
        val push = phase == AttackPhase.STRIKE || phase == AttackPhase.PURSUE || tick > 2 || seek
        wasStriking = push
        return MoveResult(plan, if (push) null else clampToSlope(plan, diff))
    }

    // Keeps the direction away from the target line; falls back to an upward-leaning slide
    private fun clampToSlope(v: Vec3, diff: Vec3): Vec3 {
        val n = diff.normalize()
        val norm = if (v.lengthSqr() > EPSILON) v.normalize() else UpVector
        // Directions already further off the target line than COS_LIMIT allows are kept; otherwise
        // the part along the line is removed.
        if (norm.dot(n) < COS_LIMIT) return norm
        val slide = norm.subtract(n.scale(norm.dot(n)))
        val dir = if (slide.lengthSqr() > EPSILON) slide else UpVector.subtract(n.scale(n.y))
        return dir.normalize()
    }

    private fun solveChasePoint(vec: Vec3, track: EntityMotionTracker, ticks: Double, yOff: Double, horizSpeed: Double, vertSpeed: Double): Vec3 {
        var aim = track.predictPosition(ticks).add(0.0, yOff, 0.0)
        // Fixed-point intercept: each pass re-predicts the target at the time needed to reach the
        // last guess at horizSpeed, lookahead capped at MAX_STEP, over SAMPLE_COUNT passes.
        var t = aim.subtract(vec).length() / horizSpeed
        repeat(SAMPLE_COUNT) {
            aim = track.predictPosition(ticks + t.coerceAtMost(MAX_STEP)).add(0.0, yOff, 0.0)
            t = aim.subtract(vec).length() / horizSpeed
        }
        val norm = aim.subtract(vec).normalize()
        return limitStep(norm, horizSpeed, vertSpeed)
    }

    // How far one can move along dir on top of vel before exceeding the horizontal or vertical limit
    private fun timeToBoundary(dir: Vec3, vel: Vec3, horizSpeed: Double, vertSpeed: Double): Double {
        // Solves |vel_h + t·dir_h| = horizSpeed for the larger root; dir (1,0,0), zero vel and
        // horizSpeed 0.5 give a=1, b=0, c=-0.25, t=0.5.
        val a = dir.x * dir.x + dir.z * dir.z
        val b = vel.x * dir.x + vel.z * dir.z
        val c = vel.x * vel.x + vel.z * vel.z - horizSpeed * horizSpeed
        val horiz = if (a > TINY) {
            val disc = b * b - a * c
            if (disc >= 0.0) (-b + sqrt(disc)) / a else 0.0
        } else {
            // A purely vertical dir is unlimited horizontally if vel is within the cap, otherwise
            // nothing is allowed.
            if (c <= 0.0) Double.MAX_VALUE else 0.0
        }
        val vert = if (dir.y > TINY) {
            (vertSpeed - vel.y) / dir.y
        } else if (dir.y < -TINY) {
            (vertSpeed + vel.y) / -dir.y
        } else {
            if (abs(vel.y) <= vertSpeed) Double.MAX_VALUE else 0.0
        }
        val got = min(horiz, vert)
        // If neither axis limits the move, 0 is returned instead of an unbounded amount; negative
        // results become 0.
        return if (got == Double.MAX_VALUE) 0.0 else got.coerceAtLeast(0.0)
    }

    private fun limitStep(dir: Vec3, horizSpeed: Double, vertSpeed: Double): Vec3 {
        val hLen = sqrt(dir.x * dir.x + dir.z * dir.z)
        val yLen = abs(dir.y)
        // Scales dir until the first cap is met, so it may grow or shrink: (0.6,0.8,0) with caps
        // 0.5 and 0.3 takes min(0.833, 0.375) and becomes (0.225,0.3,0); a zero dir gives
        // Vec3.ZERO.
        val scale = min(if (hLen > TINY) horizSpeed / hLen else Double.MAX_VALUE, if (yLen > TINY) vertSpeed / yLen else Double.MAX_VALUE)
        return if (scale == Double.MAX_VALUE) Vec3.ZERO else dir.scale(scale)
    }

    private fun clampStep(dir: Vec3, horizSpeed: Double, vertSpeed: Double): Vec3 {
        val hLen = sqrt(dir.x * dir.x + dir.z * dir.z)
        val yLen = abs(dir.y)
        // Unlike limitStep the scale never exceeds 1, so vectors already within both caps pass
        // unchanged.
        val scale = min(1.0, min(if (hLen > TINY) horizSpeed / hLen else 1.0, if (yLen > TINY) vertSpeed / yLen else 1.0))
        return dir.scale(scale)
    }

    // Replaces the vertical component when the step would collide within the next few ticks
    private fun adjustForCollision(player: LocalPlayer, v: Vec3, vertSpeed: Double): Vec3 {
        val lvl = player.level()
        val box = player.boundingBox
        for (i in 1..STEP_LIMIT) {
            // Tests the box shifted by one, two and three steps; on the first overlap the vertical
            // component becomes vertSpeed.
            if (!lvl.noCollision(player, box.move(v.scale(i.toDouble())))) return Vec3(v.x, vertSpeed, v.z)
        }
        return v
    }

    private companion object {
        const val CLOSE_RANGE = 2.0
        const val RANGE_BUFFER = 4.9
        const val HALF = 0.5
        const val MIN_APPROACH = 0.25
        const val SIDE_THRESHOLD = 0.8
        const val SIDE_OFFSET_DIST = 12.0
        const val SIDE_HEIGHT = 3.5
        const val TIME_PENALTY = 10.0
        const val DECAY_DIST = 15.0
        const val HEIGHT_MARGIN = 1.5
        const val COS_LIMIT = 0.766
        const val EPSILON = 1.0e-4
        const val SAMPLE_COUNT = 3
        const val MAX_STEP = 20.0
        const val STEP_LIMIT = 3
        const val MIN_SPRINT = 0.25
        const val MIN_HORIZ_SQ = 0.04
        const val TINY = 1.0e-6
        private val UpVector = Vec3(0.0, 1.0, 0.0)

        fun getUpVector(): Vec3 = UpVector
    }

    /**
     * Clears the state carried between planMove calls.
     */
    fun reset() {
        attacking = false
        wasStriking = false
        lastTick = 0
    }
}
