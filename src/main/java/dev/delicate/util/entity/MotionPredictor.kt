package dev.delicate.util.entity

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Keeps a ring buffer of recent positions per entity id, back-tests several motion modes against
 * what actually happened, and extrapolates with the mode that scored best.
 */
object MotionPredictor : EventListener {
    private const val HISTORY_SIZE = 24
    private const val SMOOTHING = 0.35
    private const val MAX_JUMP_DISTANCE = 2.0
    private const val STALE_TICKS = 40L
    private const val RECENT_TICKS = 60L

    private const val GRAVITY = 0.08
    private const val VERTICAL_DRAG = 0.98
    private const val TERMINAL_VELOCITY = -3.92

    private const val GROUND_FRICTION = 0.546
    private const val AIR_FRICTION = 0.91
    private const val MIN_SPEED = 0.45

    private val SEGMENT_LENGTHS = intArrayOf(2, 5, 9)
    private val MODES = MotionMode.entries.toTypedArray()
    private const val BLEND = 0.15f
    private const val MIN_SAMPLES = 6

    private const val DECAY_SCALE = 0.5

    private val histories = Int2ObjectOpenHashMap<MotionHistory>()
    private val living = ArrayList<LivingEntity>(64)
    val livingEntities: List<LivingEntity>
        get() = living
    private var tick = 0L

    private val scratch = DoubleArray(2)
    private val scratchState = EntityOffset()

    fun sampleWorld() {
        val world = Minecraft.getInstance().level ?: return
        tick++
        living.clear()
        for (entity in world.entitiesForRendering()) {
            if (entity is LivingEntity && entity.isAlive) {
                living.add(entity)
                recordSample(entity)
            }
        }
        // Pruning runs only once histories exceed twice the living count, for example above 60
        // histories with 30 living entities.
        if (histories.size > living.size * 2) pruneStale()
    }

    fun markSeen(entity: Entity) {
        histories[entity.id]?.lastSeen = tick
    }

    private fun recordSample(entity: LivingEntity) {
        val history = histories.getOrPut(entity.id) { MotionHistory() }
        // A jump over 2.0 on any axis resets size and smoothing, so samples from before the jump
        // are never read again.
        if (history.size > 0) {
            val previous = history.wrapIndex(0)
            val deltaX = entity.x - history.xs[previous]
            val deltaY = entity.y - history.ys[previous]
            val deltaZ = entity.z - history.zs[previous]
            if (abs(deltaX) > MAX_JUMP_DISTANCE || abs(deltaY) > MAX_JUMP_DISTANCE || abs(deltaZ) > MAX_JUMP_DISTANCE) {
                history.size = 0
                history.smoothedDx = 0.0
                history.smoothedDy = 0.0
                history.smoothedDz = 0.0
                history.lastDy = 0.0
            } else {
                history.lastDy = deltaY
                // Exponential smoothing at 0.35: a smoothed 0.2 and a new delta of 1.2 give 0.2 +
                // 1.0 * 0.35 = 0.55.
                history.smoothedDx += (deltaX - history.smoothedDx) * SMOOTHING
                history.smoothedDy += (deltaY - history.smoothedDy) * SMOOTHING
                history.smoothedDz += (deltaZ - history.smoothedDz) * SMOOTHING
            }
        }
        // head starts at -1, so the first sample lands in slot 0.
        history.head = (history.head + 1) % HISTORY_SIZE
        history.xs[history.head] = entity.x
        history.ys[history.head] = entity.y
        history.zs[history.head] = entity.z
        history.grounded[history.head] = entity.onGround()
        if (history.size < HISTORY_SIZE) history.size++
        history.lastUpdate = tick
        // Scoring runs only within 60 ticks of markSeen; the initial lastSeen lies so far below
        // any tick that unmarked entities are never scored.
        if (tick - history.lastSeen <= RECENT_TICKS) updateErrors(history)
    }

    /**
     * Predicts from the sample segmentLength ticks back over segmentLength ticks and compares with
     * the real horizontal displacement since then.
     */
    private fun updateErrors(history: MotionHistory) {
        if (!history.hasSamples(3)) return
        val current = history.wrapIndex(0)
        for (segIndex in SEGMENT_LENGTHS.indices) {
            val segmentLength = SEGMENT_LENGTHS[segIndex]
            // segmentLength + 4 samples leaves the two older samples predictOffset needs behind
            // the starting sample.
            if (!history.hasSamples(segmentLength + 4)) continue
            val actualDx = history.xs[current] - history.xs[history.wrapIndex(segmentLength)]
            val actualDz = history.zs[current] - history.zs[history.wrapIndex(segmentLength)]
            for (modeIndex in MODES.indices) {
                predictOffset(history, segmentLength, MODES[modeIndex], segmentLength, scratch)
                val errX = scratch[0] - actualDx
                val errZ = scratch[1] - actualDz
                val error = kotlin.math.sqrt(errX * errX + errZ * errZ).toFloat()
                val index = modeIndex * SEGMENT_LENGTHS.size + segIndex
                // The first score is taken as is; later ones blend in at 0.15.
                history.errors[index] = if (history.counts[segIndex] == 0) error
                else history.errors[index] + (error - history.errors[index]) * BLEND
            }
            history.counts[segIndex]++
        }
    }

    /**
     * Writes the horizontal x and z offset over ticks into out, starting from the sample
     * sampleIndex ticks back; both stay zero for HOLD or too little history.
     */
    private fun predictOffset(history: MotionHistory, sampleIndex: Int, mode: MotionMode, ticks: Int, out: DoubleArray) {
        out[0] = 0.0
        out[1] = 0.0
        if (mode == MotionMode.HOLD || !history.hasSamples(sampleIndex + 2)) return
        val current = history.wrapIndex(sampleIndex)
        val previous = history.wrapIndex(sampleIndex + 1)
        val older = history.wrapIndex(sampleIndex + 2)
        val velocityX = history.xs[current] - history.xs[previous]
        val velocityZ = history.zs[current] - history.zs[previous]
        when (mode) {
            MotionMode.LINEAR -> {
                // Half the two-tick displacement, i.e. the average per-tick step.
                val accelerationX = (history.xs[current] - history.xs[older]) / 2.0
                val accelerationZ = (history.zs[current] - history.zs[older]) / 2.0
                out[0] = accelerationX * ticks
                out[1] = accelerationZ * ticks
            }

            MotionMode.DAMPED -> {
                val factor = if (history.grounded[current]) GROUND_FRICTION else AIR_FRICTION
                var multiplier = 0.0
                var decay = factor
                // A geometric sum of the friction factor: on ground over 3 ticks, 0.546 + 0.298 +
                // 0.163 ≈ 1.007 times the last step.
                for (i in 0 until ticks) {
                    multiplier += decay
                    decay *= factor
                }
                out[0] = velocityX * multiplier
                out[1] = velocityZ * multiplier
            }

            MotionMode.ACCEL -> {
                var distanceX = 0.0
                var distanceZ = 0.0
                var offsetX = velocityX
                var offsetZ = velocityZ
                val accelX = velocityX - (history.xs[previous] - history.xs[older])
                val accelZ = velocityZ - (history.zs[previous] - history.zs[older])
                // The speed cap is the current speed, but never below 0.45 per tick.
                val maxSpeed = maxOf(kotlin.math.sqrt(velocityX * velocityX + velocityZ * velocityZ), MIN_SPEED)
                for (i in 0 until ticks) {
                    offsetX += accelX
                    offsetZ += accelZ
                    val speed = kotlin.math.sqrt(offsetX * offsetX + offsetZ * offsetZ)
                    if (speed > maxSpeed) {
                        offsetX *= maxSpeed / speed
                        offsetZ *= maxSpeed / speed
                    }
                    distanceX += offsetX
                    distanceZ += offsetZ
                }
                out[0] = distanceX
                out[1] = distanceZ
            }

            MotionMode.STRAFE -> predictBounce(history, sampleIndex, ticks, velocityX, velocityZ, out)
            MotionMode.HOLD -> {}
        }
    }

    // Detects back-and-forth movement and extrapolates it by flipping direction every measured period.
    private fun predictBounce(history: MotionHistory, sampleIndex: Int, ticks: Int, velocityX: Double, velocityZ: Double, out: DoubleArray) {
        var lastReversal = -1
        var reversalSpacingSum = 0
        var reversalCount = 0
        var index = sampleIndex + 1
        while (index + 1 < history.size && index < sampleIndex + 16 && reversalCount < 3) {
            val prevIndex = history.wrapIndex(index - 1)
            val midIndex = history.wrapIndex(index)
            val nextIndex = history.wrapIndex(index + 1)
            val inX = history.xs[prevIndex] - history.xs[midIndex]
            val inZ = history.zs[prevIndex] - history.zs[midIndex]
            val outX = history.xs[midIndex] - history.xs[nextIndex]
            val outZ = history.zs[midIndex] - history.zs[nextIndex]
            // A reversal is a turn sharper than about 107 degrees (cosine below -0.3); two
            // zero-length steps also pass because of the 1e-9 term.
            if (inX * outX + inZ * outZ < -0.3 * kotlin.math.sqrt((inX * inX + inZ * inZ) * (outX * outX + outZ * outZ)) + 1e-9) {
                if (lastReversal >= 0) reversalSpacingSum += index - lastReversal
                lastReversal = index
                reversalCount++
            }
            index++
        }
        if (reversalCount < 2 || lastReversal < 0) {
            out[0] = velocityX * ticks
            out[1] = velocityZ * ticks
            return
        }
        // Integer mean spacing, at least 2: reversals at indices 3 and 7 give a period of 4.
        val period = maxOf(2, reversalSpacingSum / (reversalCount - 1))
        var signX = velocityX
        var signZ = velocityZ
        var displacementX = 0.0
        var displacementZ = 0.0
        // The phase starts from the ticks back to the nearest direction change of any angle, or 0
        // if none is found.
        var sinceFlip = findReversal(history, sampleIndex)
        for (i in 0 until ticks) {
            sinceFlip++
            if (sinceFlip >= period) {
                signX = -signX
                signZ = -signZ
                sinceFlip = 0
            }
            displacementX += signX
            displacementZ += signZ
        }
        out[0] = displacementX
        out[1] = displacementZ
    }

    private fun findReversal(history: MotionHistory, sampleIndex: Int): Int {
        var index = sampleIndex + 1
        while (index + 1 < history.size && index < sampleIndex + 16) {
            val prevIndex = history.wrapIndex(index - 1)
            val midIndex = history.wrapIndex(index)
            val nextIndex = history.wrapIndex(index + 1)
            val inX = history.xs[prevIndex] - history.xs[midIndex]
            val inZ = history.zs[prevIndex] - history.zs[midIndex]
            val outX = history.xs[midIndex] - history.xs[nextIndex]
            val outZ = history.zs[midIndex] - history.zs[nextIndex]
            if (inX * outX + inZ * outZ < 0.0) return index - sampleIndex
            index++
        }
        return 0
    }

    /**
     * Buckets match SEGMENT_LENGTHS: 1-3 ticks use 2, 4-7 use 5, 8 or more use 9.
     */
    private fun sizeBucket(ticks: Int): Int = if (ticks <= 3) 0 else if (ticks <= 7) 1 else 2

    private fun selectMode(history: MotionHistory, bucket: Int): Pair<MotionMode, Float> {
        // Below 6 scored samples LINEAR is used, and NaN tells predictInto that no error score
        // exists.
        if (history.counts[bucket] < MIN_SAMPLES) return MotionMode.LINEAR to Float.NaN
        var bestMode = 0
        for (modeIndex in 1 until MODES.size) {
            // Ties keep the earlier mode.
            if (history.errors[modeIndex * SEGMENT_LENGTHS.size + bucket] < history.errors[bestMode * SEGMENT_LENGTHS.size + bucket]) bestMode = modeIndex
        }
        return MODES[bestMode] to history.errors[bestMode * SEGMENT_LENGTHS.size + bucket]
    }

    fun predictInto(entity: Entity, ticks: Int, out: EntityOffset) {
        // Defaults to standing still at the current position in HOLD with scale 1, so every early
        // return leaves a usable result.
        out.offsetX = entity.x
        out.offsetY = entity.y
        out.offsetZ = entity.z
        out.motionX = 0.0
        out.motionY = 0.0
        out.motionZ = 0.0
        out.tickDelay = ticks
        out.scale = 1f
        out.speed = 0.0
        out.mode = MotionMode.HOLD
        if (ticks <= 0) return
        val history = histories[entity.id] ?: return
        val state = history
        if (!state.hasSamples(3)) return
        val bucket = sizeBucket(ticks)
        val (mode, errorSum) = selectMode(state, bucket)
        predictOffset(state, 0, mode, ticks, scratch)
        var horizontalX = scratch[0]
        var horizontalZ = scratch[1]
        var verticalOffset = 0.0
        // Vertical motion is simulated only when airborne or rising; from lastDy 0, two ticks give
        // -0.0784 and -0.1552, an offset of about -0.234.
        if (!entity.onGround() || state.lastDy > 0.0) {
            var verticalVelocity = state.lastDy
            for (i in 0 until ticks) {
                verticalVelocity = ((verticalVelocity - GRAVITY) * VERTICAL_DRAG).coerceAtLeast(TERMINAL_VELOCITY)
                verticalOffset += verticalVelocity
            }
            out.motionY = verticalVelocity
        }
        val horizontalVec = Vec3(horizontalX, verticalOffset, horizontalZ)
        if (horizontalVec.lengthSqr() > 1e-8) {
            // Collision against the level keeps the predicted offset from passing through blocks;
            // no extra entity shapes are passed.
            val blocked = Entity.collideBoundingBox(entity, horizontalVec, entity.boundingBox, entity.level(), emptyList())
            horizontalX = blocked.x
            verticalOffset = blocked.y
            horizontalZ = blocked.z
        }
        out.offsetX += horizontalX
        out.offsetY += verticalOffset
        out.offsetZ += horizontalZ
        val current = state.wrapIndex(0)
        val previous = state.wrapIndex(1)
        // motionX and motionZ hold the last observed step, not the predicted one.
        out.motionX = state.xs[current] - state.xs[previous]
        out.motionZ = state.zs[current] - state.zs[previous]
        out.mode = mode
        // scale is exp(-speed / 0.5); with an error of 0.2 in bucket 1 and 5 ticks, speed is 0.2
        // and scale is about 0.67.
        if (errorSum.isNaN()) {
            out.speed = DECAY_SCALE * Math.sqrt(state.smoothedDx * state.smoothedDx + state.smoothedDz * state.smoothedDz) * ticks
            out.scale = kotlin.math.exp(-out.speed / DECAY_SCALE).toFloat()
        } else {
            out.speed = errorSum.toDouble() * ticks / SEGMENT_LENGTHS[bucket]
            out.scale = kotlin.math.exp(-out.speed / DECAY_SCALE).toFloat()
        }
    }

    /**
     * Shares scratchState and scratch with the other calls, so calls must not overlap.
     */
    fun predict(entity: Entity, ticks: Int, out: DoubleArray) {
        predictInto(entity, ticks, scratchState)
        out[0] = scratchState.offsetX
        out[1] = scratchState.offsetY
        out[2] = scratchState.offsetZ
    }

    private fun pruneStale() {
        val iterator = histories.int2ObjectEntrySet().fastIterator()
        while (iterator.hasNext()) {
            if (tick - iterator.next().value.lastUpdate > STALE_TICKS) iterator.remove()
        }
    }

    fun forget(entity: Entity) {
        histories.remove(entity.id)
    }

    override fun onEvent(event: GameEventType) {
        histories.clear()
        living.clear()
    }

    private class MotionHistory {
        val xs = DoubleArray(HISTORY_SIZE)
        val ys = DoubleArray(HISTORY_SIZE)
        val zs = DoubleArray(HISTORY_SIZE)
        val grounded = BooleanArray(HISTORY_SIZE)
        var size = 0
        var head = -1
        var smoothedDx = 0.0
        var smoothedDy = 0.0
        var smoothedDz = 0.0
        var lastDy = 0.0
        var lastUpdate = 0L

        var lastSeen = -4611686018427387904L

        // Per mode and segment length, indexed as modeIndex * SEGMENT_LENGTHS.size + segIndex.
        val errors = FloatArray(MODES.size * SEGMENT_LENGTHS.size)
        val counts = IntArray(SEGMENT_LENGTHS.size)

        /**
         * ticksBack 0 is the newest sample; floorMod wraps negatives, so head 1 with ticksBack 3
         * gives 22.
         */
        fun wrapIndex(ticksBack: Int): Int = Math.floorMod(head - ticksBack, HISTORY_SIZE)

        /**
         * Strictly greater: hasSamples(3) needs at least 4 samples.
         */
        fun hasSamples(required: Int): Boolean = required < size
    }
}
