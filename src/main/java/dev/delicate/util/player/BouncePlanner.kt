package dev.delicate.util.player

import dev.delicate.util.player.BouncePlanner.Action.BRAKE
import dev.delicate.util.player.BouncePlanner.Action.COAST
import dev.delicate.util.player.BouncePlanner.Action.DRIVE
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.SectionPos
import net.minecraft.tags.BlockTags
import net.minecraft.tags.FluidTags
import net.minecraft.util.Mth
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Plans bounces along a [BounceCourse] by simulating them.
 *
 * Each candidate is some run of drives and coasts that ends with the body
 * standing still. The plan only has to choose the first action, so the whole
 * run is stepped and the line that gets furthest without dying wins.
 */
class BouncePlanner {
    enum class Action { DRIVE, COAST, BRAKE }

    /**
     * ahead is the course length left past the body's current projection.
     */
    class Plan(val yaw: Float, val action: Action, val ahead: Double)

    /**
     * One touched block: its solid bounds, and whether touching it kills or burns.
     */
    private class Cell(val minY: Double, val maxY: Double, val danger: Boolean, val burns: Boolean)

    /**
     * y is height above the floor; lastX and lastZ hold the previous tick's position for the
     * corner checks.
     */
    private class Body(
        var x: Double, var y: Double, var z: Double,
        var vx: Double, var vy: Double, var vz: Double,
        var grounded: Boolean, var gliding: Boolean,
    ) {
        var airTicks = 0
        var segment = 0
        var distance = 0.0
        var lastX = x
        var lastZ = z

        /**
         * Must carry every var, or state leaks between simulated lines.
         */
        fun copy() = Body(x, y, z, vx, vy, vz, grounded, gliding).also {
            it.airTicks = airTicks
            it.segment = segment
            it.distance = distance
            it.lastX = lastX
            it.lastZ = lastZ
        }
    }

    private class Steer(val yaw: Float, val distance: Double, val segment: Int)

    private val cells = HashMap<Long, Cell>()

    private val cursor = BlockPos.MutableBlockPos()

    private val point = DoubleArray(2)


    /**
     * Per-call state lives in fields, so one planner must not run two plans at once.
     */
    private lateinit var level: Level

    private lateinit var course: BounceCourse

    private var floor = 0.0

    private var pitch = 0.0

    private var boostBelow = Double.MAX_VALUE

    private var closeTicks = 1

    private var friction = 0.546

    fun plan(
        level: Level, course: BounceCourse,
        x: Double, y: Double, z: Double,
        vx: Double, vy: Double, vz: Double,
        grounded: Boolean, gliding: Boolean,
        floor: Double, pitch: Float, boostBelow: Double, closeTicks: Int,
    ): Plan {
        this.level = level
        this.course = course
        this.floor = floor
        this.pitch = Math.toRadians(pitch.toDouble())
        this.boostBelow = boostBelow
        this.closeTicks = closeTicks
        // Cells are valid for one plan only, since blocks may change between calls.
        cells.clear()


        // Ground friction is the floor block's friction times air drag; a block friction of 0.6
        // gives the default 0.546.
        friction = level.getBlockState(BlockPos.containing(x, floor - 0.5, z)).block
            .friction * AIR_DRAG

        // Heights are simulated relative to the floor: y is 0 on the ground, and move() lands any
        // y at or below 0 on a flat floor.
        val root = Body(x, y - floor, z, vx, vy, vz, grounded, gliding)
        root.segment = course.project(x, z, 0).segment

        val now = steer(root)
        val ahead = course.length - now.distance

        /*
         * Every comparison is measured from the same touch-down: an airborne
         * body first coasts to its landing.
         */
        val snapshot = root.copy()
        if (snapshot.grounded || hop(snapshot, COAST)) {
            // With DEPTH 3, each first action expands to 1 + 2 + 4 = 7 simulated hops.
            val drive = reach(snapshot, DRIVE, DEPTH)
            val coast = reach(snapshot, COAST, DEPTH)
            val action = when {
                // Drive wins within TIE: a drive reaching 10.2 against a coast reaching 11.0 still
                // drives.
                drive >= 0.0 && drive >= coast - TIE -> DRIVE

                coast >= 0.0 -> COAST

                /*
                 * No line ends in a stop: drive if the body cannot stop anyway
                 * and a drive hop still lands.
                 */
                !stops(snapshot.copy()) && hop(snapshot.copy(), DRIVE) -> DRIVE

                else -> BRAKE
            }
            return Plan(now.yaw, action, ahead)
        }
        // An airborne body that does not land within HOP_TICKS brakes.
        return Plan(now.yaw, BRAKE, ahead)
    }

    /**
     * Aim at a point ahead on the course, further ahead the faster the body moves.
     */
    private fun steer(b: Body): Steer {
        val here = course.project(b.x, b.z, b.segment)
        val speed = Mth.length(b.vx, b.vz)
        // Speed 0.5 looks 6.5 ahead; speed 0.1 is raised to 3 and 2.5 is capped at 28.
        val look = (speed * LOOK_PER_SPEED).coerceIn(LOOK_MIN, LOOK_MAX)
        course.pointAt(min(here.distance + look, course.length), here.segment, point)
        val dx = point[0] - b.x
        val dz = point[1] - b.z
        /*
         * Reached the aim point: keep the heading the body is already moving along.
         */
        var yaw = if (dx * dx + dz * dz < 0.5 * 0.5) yawOf(b.vx, b.vz) else yawOf(dx, dz)
        if (speed > LEAD_SPEED) {
            /*
             * Lead the turn from the travel direction, limited to [MAX_LEAD] degrees.
             */
            val motion = yawOf(b.vx, b.vz)
            // The error is doubled before clamping: aiming 20 degrees off the motion steers 40
            // off, and 30 degrees off caps at 45.
            val lag = Mth.wrapDegrees(yaw - motion) * 2.0
            yaw = motion + lag.coerceIn(-MAX_LEAD, MAX_LEAD)
        }
        return Steer(Mth.wrapDegrees(yaw).toFloat(), here.distance, here.segment)
    }

    /**
     * Yaw 0 faces +z and 90 faces -x, matching the -sin/+cos velocity updates in step.
     */
    private fun yawOf(dx: Double, dz: Double) = Math.toDegrees(atan2(-dx, dz))

    /**
     * The furthest distance the body can end up having walked after [first] and
     * then the best hops that follow, or -1 when no line survives.
     */
    private fun reach(b: Body, first: Action, depth: Int): Double {
        // Each first action starts from its own copy, so siblings share the same start.
        val next = b.copy()
        if (!hop(next, first)) return -1.0

        var best = -1.0
        if (depth > 1) {
            for (later in HOPS) {
                val further = reach(next, later, depth - 1)
                if (further > best) best = further
            }
        }

        /*
         * With no longer line, stopping after this hop counts as its own line.
         */
        if (best < 0.0 && stops(next.copy())) best = next.distance
        return best
    }

    /**
     * Step a hop until the body lands again; false if it hits something,
     * overshoots the course or does not land in time.
     */
    private fun hop(b: Body, action: Action): Boolean {
        /*
         * An airborne body returns on its first landing.
         */
        var airborne = !b.grounded
        for (tick in 1..HOP_TICKS) {
            // Drive only changes the jump tick: its boost and its walk control.
            step(b, jump = tick == 1 && b.grounded, drive = action == DRIVE)
            if (!clear(b) || b.distance > course.length + OVERSHOOT) return false
            // A grounded start must leave the ground before a landing counts.
            if (!b.grounded) airborne = true
            else if (airborne) return true
        }
        // Staying grounded or airborne for all HOP_TICKS fails the hop.
        return false
    }

    /**
     * Walk the run out to a still body without further input.
     */
    private fun stops(b: Body): Boolean {
        /*
         * Gliding only ends after more than [closeTicks] grounded ticks.
         */
        var groundTicks = 0
        for (tick in 1..STOP_TICKS) {
            step(b, jump = false, drive = false)
            if (b.grounded) {
                groundTicks++
                if (groundTicks > closeTicks) b.gliding = false
            }
            if (!clear(b) || b.distance > course.length + OVERSHOOT) return false
            // Stopped means grounded, no longer gliding and under 0.05 horizontal speed.
            if (b.grounded && !b.gliding && Mth.length(b.vx, b.vz) < STOPPED) return true
        }
        return false
    }

    /**
     * One simulated tick of the body.
     */
    private fun step(b: Body, jump: Boolean, drive: Boolean) {
        val s = steer(b)
        b.segment = s.segment
        b.distance = s.distance
        val yaw = Math.toRadians(s.yaw.toDouble())

        if (jump) {
            b.vy = max(JUMP_POWER, b.vy)
            if (drive && Mth.length(b.vx, b.vz) < boostBelow) {
                b.vx -= sin(yaw) * SPRINT_BOOST
                b.vz += cos(yaw) * SPRINT_BOOST
            }
            // airTicks of 2 makes the second airborne tick after the jump switch gliding on.
            if (!b.gliding) b.airTicks = 2
        }

        if (b.gliding) {
            glide(b, yaw)
            move(b)
        } else if (b.airTicks <= 0 && b.grounded) {
            move(b)
            b.vx *= friction
            b.vz *= friction
            b.vy = 0.0
        } else {
            // Read before move, so this is true only on the takeoff tick.
            val onGround = b.grounded
            // The takeoff tick gets walk control and ground friction; later
            // ticks get air control and air drag.
            val control = if (onGround) if (drive) SPRINT_WALK else WALK else AIR_CONTROL
            val keep = if (onGround) friction else AIR_DRAG
            b.vx -= sin(yaw) * control
            b.vz += cos(yaw) * control
            move(b)
            b.vx *= keep
            b.vz *= keep
            // Worked example: a vy of 0.42 becomes (0.42 - 0.08) * 0.98 = 0.3332.
            b.vy = (b.vy - GRAVITY) * VERTICAL_DRAG

            // Pre-decrement: gliding starts on the tick airTicks reaches 0, and never when it was
            // already 0.
            if (b.airTicks > 0 && --b.airTicks == 0) b.gliding = true
        }
    }

    private fun move(b: Body) {
        b.lastX = b.x
        b.lastZ = b.z
        b.x += b.vx
        b.z += b.vz
        b.y += b.vy
        b.grounded = b.y <= 0.0
        if (b.grounded) {
            b.y = 0.0
            b.vy = 0.0
        }
    }

    /**
     * One tick of elytra flight at the planned pitch.
     */
    private fun glide(b: Body, yaw: Double) {
        val cosPitch = cos(pitch)
        val lookX = -sin(yaw) * cosPitch
        val lookZ = cos(yaw) * cosPitch
        val lookY = sin(pitch)
        val horizontal = Mth.length(b.vx, b.vz)
        val incidence = cosPitch * cosPitch

        // incidence is cos² of the pitch; at pitch 0 this adds 0.08 * -0.25 = -0.02 per tick.
        b.vy += GRAVITY * (-1.0 + incidence * 0.75)
        if (b.vy < 0.0) {
            val lift = b.vy * -0.1 * incidence
            // lookX / cosPitch is the unit heading, -sin(yaw), so pitch must stay off ±90 degrees
            // or this divides by zero.
            b.vx += lookX * lift / cosPitch
            b.vz += lookZ * lift / cosPitch
            b.vy += lift
        }
        // Negative pitch makes -lookY positive, trading dive of horizontal speed for 3.2 times
        // that in climb.
        if (pitch < 0.0) {
            val dive = horizontal * -lookY * 0.04
            b.vx += -lookX * dive / cosPitch
            b.vy += dive * 3.2
            b.vz += -lookZ * dive / cosPitch
        }

        // Turns 10% of the way toward the heading each tick while keeping the current horizontal
        // speed.
        b.vx += (lookX / cosPitch * horizontal - b.vx) * 0.1
        b.vz += (lookZ / cosPitch * horizontal - b.vz) * 0.1
        b.vx *= HORIZONTAL_DRAG
        b.vy *= VERTICAL_DRAG
        b.vz *= HORIZONTAL_DRAG
    }

    /**
     * Whether the body's position this tick is loaded, unobstructed and, when
     * landing, supported by a safe block. Uses cached cells only.
     */
    private fun clear(b: Body): Boolean {
        // Positions in unloaded chunks always fail.
        if (!level.chunkSource.hasChunk(
                SectionPos.posToSectionCoord(b.x),
                SectionPos.posToSectionCoord(b.z)
            )
        ) return false
        val top = floor + b.y + 0.6 + 0.05
        /*
         * Check the new position and both corner passes from the last one.
         */
        val tallBottom = floor + max(b.y, 0.6)
        if (blocked(b.x, b.z, tallBottom, top, floor + b.y)) return false
        if (blocked(b.x, b.lastZ, tallBottom, top, floor + b.y)) return false
        if (blocked(b.lastX, b.z, tallBottom, top, floor + b.y)) return false
        /*
         * Support comes from the block row just under the floor.
         */
        val landY = Mth.floor(floor - 0.01)
        // && binds before ||: landing means grounded, or falling while below 0.5.
        val landing = b.grounded || b.vy < 0.0 && b.y < 0.5
        var supported = false
        for (bx in Mth.floor(b.x - 0.3)..Mth.floor(b.x + 0.3))
            for (bz in Mth.floor(b.z - 0.3)..Mth.floor(b.z + 0.3)) {
                val c = cell(bx, landY, bz)
                if (c.danger) return false
                /*
                 * Burning blocks only count while standing on them.
                 */
                if (c.burns && b.grounded) return false
                // Support needs a block top within 0.05 under the floor. With floor 64, a full
                // block at row 63 (top 64) supports, while a shape topping out at 63.5 does not.
                if (c.minY.isNaN() || landY + c.maxY < floor - 0.05) continue

                supported = true
            }
        // Mid-air away from the floor needs no support, so gaps can be crossed.
        return supported || !landing
    }

    /**
     * Whether a column of touched blocks blocks the body: a wall, or a danger at
     * standing level.
     */
    private fun blocked(x: Double, z: Double, bottom: Double, top: Double, feet: Double): Boolean {
        // This is wider than the 0.3 footprint used for support.
        val half = 0.35
        for (bx in Mth.floor(x - half)..Mth.floor(x + half))
            for (bz in Mth.floor(z - half)..Mth.floor(z + half))
                // Starting one block below catches shapes whose top rises above their own cell.
                for (by in Mth.floor(bottom) - 1..Mth.floor(top)) {
                    val c = cell(bx, by, bz)
                    // Dangers count from the feet up, even below the bottom where walls are
                    // ignored.
                    if (c.danger && by + 1.0 > feet && by < top) return true
                    if (c.minY.isNaN()) continue

                    // Strict comparisons: a block top exactly at bottom is not a wall.
                    if (by + c.maxY > bottom && by + c.minY < top) return true
                }
        return false
    }

    /**
     * Empty collision shapes get NaN bounds; callers must test isNaN because every NaN comparison
     * is false.
     */
    private fun cell(x: Int, y: Int, z: Int): Cell {
        val key = BlockPos.asLong(x, y, z)
        cells[key]?.let { return it }
        cursor.set(x, y, z)
        val state = level.getBlockState(cursor)
        val shape = state.getCollisionShape(level, cursor)
        return (if (shape.isEmpty) Cell(Double.NaN, Double.NaN, dangerous(state), burns(state))
        else Cell(shape.min(Direction.Axis.Y), shape.max(Direction.Axis.Y), dangerous(state), burns(state)))
            .also { cells[key] = it }
    }

    companion object {

        const val DEPTH = 3

        /**
         * A drive wins over a coast when it reaches within this distance of it.
         */
        const val TIE = 1.0
        const val GRAVITY = 0.08
        const val JUMP_POWER = 0.42
        const val SPRINT_BOOST = 0.2

        const val HORIZONTAL_DRAG = 0.99
        const val VERTICAL_DRAG = 0.98
        const val AIR_DRAG = 0.91

        /** Half-width, height, step height and margin of the body's box. */
        const val HALF_WIDTH = 0.3
        const val BOX_HEIGHT = 0.6
        const val STEP_HEIGHT = 0.6
        const val MARGIN = 0.05
        const val SUPPORT_HEIGHT = 0.5
        const val HOP_TICKS = 40

        const val STOP_TICKS = 80

        const val REOPEN_TICKS = 2

        /** Air control while not gliding. */
        const val AIR_CONTROL = 0.026

        /** Walk control on the takeoff tick, with and without a drive. */
        const val SPRINT_WALK = 0.13
        const val WALK = 0.1
        const val STOPPED = 0.05

        /**
         * How far past the end of the course a simulation may run.
         */
        const val OVERSHOOT = 0.75

        /**
         * Aim this far ahead of the projection, growing with speed.
         */
        const val LOOK_PER_SPEED = 13.0
        const val LOOK_MIN = 3.0
        const val LOOK_MAX = 28.0

        /** How the drive answers for a turn, and how far it will lead one. */
        const val LEAD_SPEED = 0.4
        const val LEAD_GAIN = 1.0
        const val MAX_LEAD = 45.0

        private val HOPS = arrayOf(DRIVE, COAST)

        /**
         * Blocks the body must not touch.
         */
        fun dangerous(state: BlockState): Boolean =
            state.fluidState.`is`(FluidTags.LAVA) || state.`is`(Blocks.WATER)
                    || state.`is`(Blocks.BUBBLE_COLUMN) || state.`is`(BlockTags.FIRE)
                    || state.`is`(BlockTags.PORTALS) || state.`is`(Blocks.COBWEB)
                    || state.`is`(Blocks.SWEET_BERRY_BUSH) || state.`is`(Blocks.CACTUS)
                    || state.`is`(Blocks.POWDER_SNOW) || state.`is`(Blocks.WITHER_ROSE)


        /**
         * Blocks that only hurt when standing on them.
         */
        fun burns(state: BlockState): Boolean =
            state.`is`(Blocks.MAGMA_BLOCK) || state.`is`(BlockTags.CAMPFIRES)


        /** Whether any dangerous block lies in the body's column between [bottom] and [top]. */
        fun dangerIn(level: Level, x: Double, z: Double, bottom: Double, top: Double): Boolean {
            val pos = BlockPos.MutableBlockPos()
            // Uncached, and uses the 0.3 half-width rather than the wider one in blocked.
            for (bx in Mth.floor(x - HALF_WIDTH)..Mth.floor(x + HALF_WIDTH))
                for (bz in Mth.floor(z - HALF_WIDTH)..Mth.floor(z + HALF_WIDTH))
                    for (by in Mth.floor(bottom)..Mth.floor(top))
                        if (dangerous(level.getBlockState(pos.set(bx, by, bz))))
                            return true
            return false
        }
    }
}
