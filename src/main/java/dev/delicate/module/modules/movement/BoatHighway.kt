/*
 * Drives a boat along an ice highway and stops it before trouble. Each tick, while riding, it can
 * snap the boat's heading to an axis, then scan the lane ahead for non-ice floor, missing rails or
 * unloaded chunks. It compares the nearest hazard with a stopping distance worked out from the
 * current speed, and then halts, brakes or holds forward. Out of a boat, it remounts a nearby boat
 * or places one from the hotbar, up to an attempt limit. When halted with the bypass on, a phased
 * detour (dismount, break the boat, pick it up, walk with Baritone) takes over every tick until it
 * ends.
 */
package dev.delicate.module.modules.movement

import dev.delicate.event.ResetReason
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.on
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.oneDecimal
import dev.delicate.util.player.Interactions
import dev.delicate.util.player.InventoryManager

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.sounds.SoundEvents
import net.minecraft.tags.ItemTags
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.vehicle.boat.AbstractBoat
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.chunk.status.ChunkStatus
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.Vec3

/**
 * AFK-safe ice-highway travel: scans the whole lane ahead for hazards, brakes
 * to a full stop before reaching one, and remounts a boat when out of one.
 */
class BoatHighway : Module(
    "BoatHighway",
    "AFK-safe ice highway travel: full-lane hazard scanning and a guaranteed full stop",
    Category.MOVEMENT
) {
    /**
     * Every setting below is listed under one of these four pages through its .on(page, ...) call.
     */
    val page: EnumSetting = pages(PAGE_STEER, PAGE_SAFETY, PAGE_REBOAT, PAGE_BYPASS)

    /**
     * Entry order matches the option list order, because axisLockMode turns the setting's integer
     * into an entry by index.
     */
    private enum class AxisLock { OFF, CARDINAL, DIAGONAL }

    private val axisLock = enum("Axis Lock", listOf("Off", "Cardinal", "Diagonal"), 1,
        "Snap the boat's heading to a highway axis. Cardinal = 90 degree steps, Diagonal = 45").on(page, PAGE_STEER)

    /**
     * Out-of-range stored values are clamped, so a value of 5 maps to DIAGONAL (lastIndex 2) and
     * -1 maps to OFF.
     */
    private val axisLockMode: AxisLock
        get() = AxisLock.entries[axisLock.value.coerceIn(0, AxisLock.entries.lastIndex)]

    private val lockView = bool("Lock View",
        "Snap your camera to the locked axis as well", false).on(page, PAGE_STEER)

    private val autoForward = bool("Auto Forward",
        "Hold forward automatically so the boat drives itself. Released instantly on any halt or brake", true).on(page, PAGE_STEER)

    /**
     * Halved with integer division in scan, so width 3 checks offsets -1..1, and an even width
     * such as 4 checks the same five columns as width 5.
     */
    private val laneWidth = int("Lane Width",
        "Width of the ice lane in blocks. Standard 2b2t highways are 3", 3, 1, 9).on(page, PAGE_STEER)

    /**
     * scan checks one step per block from 1 up to this value; neverOutrunScan also compares the
     * stopping distance against it.
     */
    private val lookAhead = int("Look Ahead",
        "Blocks ahead to scan. This is your stopping room, so do not set it short", 48, 8, 160).on(page, PAGE_SAFETY)

    private val checkRails = bool("Check Guard Rails",
        "Treat a missing guard rail beside the lane as a hazard. The likeliest source of false stops on an unrailed highway", true)
        .on(page, PAGE_SAFETY)

    private val chunkLookAhead = int("Chunk Look Ahead",
        "Chunks ahead that must be loaded", 3, 1, 16).on(page, PAGE_SAFETY)

    /**
     * brake multiplies horizontal velocity by this, and requiredStopDistance divides speed by one
     * minus this.
     */
    private val brakeStrength = float("Brake Strength",
        "Fraction of speed kept each tick while braking. Lower stops harder", 0.55f, 0.05f, 0.95f).on(page, PAGE_SAFETY)

    private val safetyFactor = float("Safety Factor",
        "Multiplier on the computed stopping distance. 2 means it starts stopping twice as early as the maths says",
        2.0f, 1.0f, 6.0f).on(page, PAGE_SAFETY)

    /**
     * Added after the safety factor is applied, so it is never multiplied.
     */
    private val clearance = int("Clearance",
        "Blocks of margin to leave between where you stop and the hazard", 6, 0, 32).on(page, PAGE_SAFETY)

    private val neverOutrunScan = bool("Never Outrun Scan",
        "Brake whenever stopping distance exceeds the scan range, keeping you at a speed you can always stop from", true)
        .on(page, PAGE_SAFETY)

    private val alertSound = bool("Alert Sound",
        "Play a sound on halt, so a halt is noticeable if you are near the machine", true).on(page, PAGE_SAFETY)

    private val showStatus = bool("Show Status",
        "Print speed and distance travelled to the action bar", false).on(page, PAGE_SAFETY)

    private val autoReboat = bool("Auto Reboat",
        "Remount, or place and mount a fresh boat, when you end up out of one", true).on(page, PAGE_REBOAT)

    private val mountRange = float("Mount Range",
        "How far away an existing boat may be to remount it", 4.0f, 1.0f, 6.0f).on(page, PAGE_REBOAT)

    /**
     * Used only after interacting with an existing boat; placing a new boat waits a fixed 5 ticks
     * instead.
     */
    private val reboatDelay = int("Reboat Delay", "Ticks between remount attempts",
        20, 1, 100).on(page, PAGE_REBOAT)

    /**
     * The count resets on any tick spent in a boat and when a bypass ends, so it limits
     * consecutive failures only.
     */
    private val maxReboatAttempts = int("Max Attempts",
        "Give up remounting after this many tries rather than placing boats forever while you are away", 5, 1, 30).on(page, PAGE_REBOAT)

    // Baritone has no vehicle pathing, so a detour around an obstacle is always
    // on foot: dismount, let Baritone walk past it, then re-boat.
    private val baritoneBypass = bool("Baritone Bypass",
        "On a halt, dismount and let Baritone walk past the obstacle on foot, then re-boat. Baritone has no vehicle pathing, so the detour is always on foot",
        false).on(page, PAGE_BYPASS)
    private val bypassDistance = int("Bypass Distance",
        "Blocks further along the axis to aim for, past the obstacle", 64, 16, 256).on(page, PAGE_BYPASS)
    /**
     * Converted to ticks at 20 per second in tickBypass and measured across all phases together.
     */
    private val bypassTimeout = int("Bypass Timeout",
        "Seconds before giving up on the detour and halting for good", 180, 15, 900).on(page, PAGE_BYPASS)
    private val reclaimBoat = bool("Reclaim Boat",
        "Break the boat and pick it up before walking, instead of abandoning one boat per obstacle", true)
        .on(page, PAGE_BYPASS)
    /**
     * Compared against bypassesUsed, which only resetState clears, so the limit holds until the
     * module is re-enabled or reset.
     */
    private val maxBypasses = int("Max Bypasses",
        "Stop attempting detours after this many, so a bad stretch cannot loop forever", 3, 1, 20).on(page, PAGE_BYPASS)

    /**
     * Ticks left before the next remount attempt; handleReboat counts it down once per tick.
     */
    private var reboatTimer = 0
    private var reboatAttempts = 0

    /**
     * Rewritten by every scan; -1 with NONE means nothing was found within range.
     */
    private var hazard = Hazard.NONE
    private var hazardDistance = -1
    /**
     * Latch: once set, onTick keeps halting while any hazard is reported, even if hazardDistance
     * grows past the stopping distance.
     */
    private var halted = false
    /**
     * These record presses made by this module, so the release helpers never clear a key the
     * module did not press.
     */
    private var forwardHeld = false
    private var sneakHeld = false

    /**
     * While true, onTick hands the whole tick to tickBypass and skips scanning and reboating.
     */
    private var bypassing = false
    private var bypassGoalSet = false
    /**
     * Tells "Baritone pathed and finished" apart from "Baritone never started" in tickWalk.
     */
    private var bypassPathingSeen = false
    private var bypassTicks = 0
    private var bypassesUsed = 0
    private var bypassPhase = BypassPhase.DISMOUNT
    private var phaseTicks = 0
    /**
     * Entity id of the boat that tickReclaim should attack; captured when the detour starts.
     */
    private var bypassBoatId = -1
    private var bypassTargetX = 0
    private var bypassTargetZ = 0
    private var warnedNoBaritone = false

    private enum class BypassPhase { DISMOUNT, RECLAIM, PICKUP, WALK }

    /**
     * Horizontal blocks moved by the player, in or out of a boat, shown in kilometres by
     * updateStatus.
     */
    private var traveled = 0.0
    private var lastX = 0.0
    private var lastZ = 0.0
    private var distanceSeeded = false
    private var statusTicks = 0

    /**
     * The description text is inserted into the halt and detour chat messages.
     */
    private enum class Hazard(val description: String) {
        NONE("clear"),
        HOLE("gap in the lane"),
        FLUID("liquid in the lane"),
        LANE_END("end of the ice"),
        MISSING_RAIL("missing guard rail"),
        UNLOADED("unloaded chunk")
    }

    /**
     * Seeds the last position so the first tick adds no distance from stale coordinates; without a
     * player, trackDistance seeds itself later.
     */
    override fun onEnable() {
        resetState()
        mc.player?.let {
            lastX = it.x
            lastZ = it.z
            distanceSeeded = true
        }
        onEvent<TickEvent> { event -> onTick(event.mc) }
    }

    /**
     * Baritone is cancelled only if a detour was running; the rest of the state is cleared by
     * resetState on the next enable.
     */
    override fun onDisable() {
        releaseForward()
        releaseSneak()
        if (bypassing && BaritoneBridge.isAvailable()) BaritoneBridge.cancel()
        bypassing = false
    }

    override fun onReset(reason: ResetReason) {
        releaseForward()
        releaseSneak()
        resetState()
    }

    /**
     * lastX and lastZ are left as they are; clearing distanceSeeded makes the next trackDistance
     * call reseed them.
     */
    private fun resetState() {
        reboatTimer = 0
        reboatAttempts = 0
        hazard = Hazard.NONE
        hazardDistance = -1
        halted = false
        forwardHeld = false
        sneakHeld = false
        bypassing = false
        bypassGoalSet = false
        bypassPathingSeen = false
        bypassTicks = 0
        bypassesUsed = 0
        bypassPhase = BypassPhase.DISMOUNT
        phaseTicks = 0
        bypassBoatId = -1
        warnedNoBaritone = false
        traveled = 0.0
        distanceSeeded = false
        statusTicks = 0
    }

    /**
     * Order per tick: count distance, then run a detour if one is active, else reboat if out of a
     * boat, else steer, scan and decide between halt, brake or drive.
     */
    private fun onTick(mc: net.minecraft.client.Minecraft) {
        val player = mc.player ?: return
        if (mc.level == null || mc.gameMode == null) return

        trackDistance(player)

        if (bypassing) {
            tickBypass(mc)
            return
        }

        val boat = player.vehicle as? AbstractBoat
        if (boat == null) {
            releaseForward()
            handleReboat(mc)
            return
        }

        // Any tick spent in a boat clears the remount counters.
        reboatTimer = 0
        reboatAttempts = 0

        val mode = axisLockMode
        if (mode != AxisLock.OFF) {
            // For example, yaw 100 becomes 90 with step 90 (100/90 rounds to 1), and yaw 120
            // becomes 135 with step 45 (120/45 = 2.67 rounds to 3).
            val step = if (mode == AxisLock.CARDINAL) 90f else 45f
            val target = snap(boat.yRot, step)
            boat.yRot = target
            if (lockView.value) player.yRot = target
        }

        // Runs after the snap, so the scan follows the snapped heading.
        scan(mc, boat)
        val stopDistance = requiredStopDistance(boat)

        // hazardDistance is the nearest bad step in whole blocks. The module halts once that
        // distance falls within the stopping distance for the current speed, and stays halted
        // while a hazard remains ahead.
        if (hazard != Hazard.NONE && (halted || hazardDistance <= stopDistance)) {
            // maybeStartBypass is called on every halted tick but does nothing until the boat has
            // almost stopped.
            releaseForward()
            halt(player, boat)
            maybeStartBypass(boat)
            return
        } else {
            // clearHalt announces only on the change from halted to clear.
            clearHalt()
        }

        // Keeps the speed low enough that the stopping distance fits inside the scanned range;
        // forward is released so the brake is not fought.
        if (neverOutrunScan.value && stopDistance > lookAhead.value) {
            releaseForward()
            brake(boat)
            return
        }

        // The status line is only updated while driving normally, not while halted or braking.
        holdForward()
        updateStatus(player, boat)
    }

    /**
     * With Auto Forward off, this also releases a press left from when it was on.
     */
    private fun holdForward() {
        if (!autoForward.value) {
            releaseForward()
            return
        }
        mc.options.keyUp.isDown = true
        forwardHeld = true
    }

    private fun releaseForward() {
        if (!forwardHeld) return
        mc.options.keyUp.isDown = false
        forwardHeld = false
    }

    /**
     * Holding sneak is the vanilla way to leave a vehicle; tickDismount holds it until the player
     * is no longer a passenger.
     */
    private fun holdSneak() {
        mc.options.keyShift.isDown = true
        sneakHeld = true
    }

    private fun releaseSneak() {
        if (!sneakHeld) return
        mc.options.keyShift.isDown = false
        sneakHeld = false
    }

    /**
     * Starts a detour only when enabled, under the limit and with Baritone present; the
     * missing-Baritone warning is shown once per reset.
     */
    private fun maybeStartBypass(boat: AbstractBoat) {
        if (!baritoneBypass.value || bypassing) return
        if (bypassesUsed >= maxBypasses.value) return
        if (!BaritoneBridge.isAvailable()) {
            if (!warnedNoBaritone) {
                warnedNoBaritone = true
                announce("Baritone bypass is enabled but Baritone is not installed.")
            }
            return
        }
        // Waits until horizontal speed is at most 0.05 blocks per tick, so the detour target is
        // taken from a boat at rest.
        if (boat.deltaMovement.let { sqrt(it.x * it.x + it.z * it.z) } > 0.05) return

        val forward = heading(boat)
        // With yaw 0, heading is (0, 0, 1); at z = 100.3 and a distance of 64 the target z is
        // floor(164.3) = 164.
        bypassTargetX = Mth.floor(boat.x + forward.x * bypassDistance.value)
        bypassTargetZ = Mth.floor(boat.z + forward.z * bypassDistance.value)
        bypassing = true
        bypassGoalSet = false
        bypassPathingSeen = false
        bypassTicks = 0
        bypassBoatId = boat.id
        // Counted at the start, so a detour that later times out still uses up one of the allowed
        // bypasses.
        bypassesUsed++
        enterPhase(BypassPhase.DISMOUNT)
        announce("Detouring on foot past ${hazard.description} ($bypassesUsed/${maxBypasses.value}).")
    }

    /**
     * The timeout is checked before the phase runs, and bypassTicks keeps counting across phase
     * changes while phaseTicks restarts on each one.
     */
    private fun tickBypass(mc: net.minecraft.client.Minecraft) {
        releaseForward()
        bypassTicks++
        phaseTicks++
        if (bypassTicks > bypassTimeout.value * 20) return endBypass("timed out")

        when (bypassPhase) {
            BypassPhase.DISMOUNT -> tickDismount(mc)
            BypassPhase.RECLAIM -> tickReclaim(mc)
            BypassPhase.PICKUP -> tickPickup()
            BypassPhase.WALK -> tickWalk()
        }
    }

    /**
     * Dismount has no timeout of its own; only the overall bypass timeout ends it.
     */
    private fun tickDismount(mc: net.minecraft.client.Minecraft) {
        val player = mc.player ?: return
        if (!player.isPassenger) {
            releaseSneak()
            return enterPhase(if (reclaimBoat.value) BypassPhase.RECLAIM else BypassPhase.WALK)
        }
        holdSneak()
    }

    private fun tickReclaim(mc: net.minecraft.client.Minecraft) {
        val player = mc.player ?: return
        val world = mc.level ?: return
        // A boat that has despawned or been destroyed counts as broken and moves on to pickup.
        val boat = world.getEntity(bypassBoatId) as? AbstractBoat
        if (boat == null || !boat.isAlive) {
            return enterPhase(BypassPhase.PICKUP)
        }
        // Give up on breaking the boat after three seconds and walk without it.
        if (phaseTicks > 60) {
            announce("Couldn't break the boat \u2014 leaving it behind.")
            return enterPhase(BypassPhase.WALK)
        }
        // Attacks only within 5 blocks (25 squared); a farther boat just runs down the
        // three-second limit.
        if (player.distanceToSqr(boat) <= 25.0) {
            mc.gameMode?.attack(player, boat)
            Interactions.swingAttack(player)
        }
    }

    private fun tickPickup() {
        // Give the dropped boat item a moment to be picked up.
        if (phaseTicks >= 15) enterPhase(BypassPhase.WALK)
    }

    /**
     * The first call only sets the Baritone goal; later calls wait for pathing to start and then
     * finish, allowing 200 ticks (10 s) for it to start.
     */
    private fun tickWalk() {
        if (!bypassGoalSet) {
            if (!BaritoneBridge.pathTo(bypassTargetX, bypassTargetZ)) {
                return endBypass("Baritone unavailable")
            }
            bypassGoalSet = true
            return
        }
        if (BaritoneBridge.isPathing()) {
            bypassPathingSeen = true
            return
        }
        if (bypassPathingSeen) {
            endBypass("detour complete")
        } else if (phaseTicks > 200) {
            endBypass("Baritone never started pathing")
        }
    }

    private fun enterPhase(phase: BypassPhase) {
        bypassPhase = phase
        phaseTicks = 0
    }

    /**
     * Clearing halted makes the next tick rescan from scratch, and clearing the reboat counters
     * lets handleReboat remount at once; bypassPhase is set again by the next maybeStartBypass.
     */
    private fun endBypass(reason: String) {
        if (BaritoneBridge.isAvailable()) BaritoneBridge.cancel()
        releaseSneak()
        bypassing = false
        bypassGoalSet = false
        bypassPathingSeen = false
        bypassTicks = 0
        reboatAttempts = 0
        reboatTimer = 0
        halted = false
        announce("Bypass ended: $reason.")
    }

    /**
     * Steps one block at a time along the heading and returns at the first problem, so
     * hazardDistance is always the nearest one. Each step checks the chunk first, then every lane
     * column at floor level, then the rails. floorY is 0.35 below the boat so that the block under
     * it is sampled.
     */
    private fun scan(mc: net.minecraft.client.Minecraft, boat: AbstractBoat) {
        hazard = Hazard.NONE
        hazardDistance = -1

        val world = mc.level ?: return
        val forward = heading(boat)
        // Forward turned 90 degrees in the horizontal plane; forward (0, 0, 1) gives side (-1, 0,
        // 0).
        val side = Vec3(-forward.z, 0.0, forward.x)
        val half = laneWidth.value / 2
        val floorY = boat.y - 0.35

        for (d in 1..lookAhead.value) {
            val cx = boat.x + forward.x * d
            val cz = boat.z + forward.z * d

            // shr 4 gives chunk coordinates (floor division by 16); passing false asks for the
            // chunk without loading it, and null means it is not fully loaded.
            if (world.chunkSource.getChunk(Mth.floor(cx) shr 4, Mth.floor(cz) shr 4, ChunkStatus.FULL, false) == null) {
                report(Hazard.UNLOADED, d)
                return
            }

            for (offset in -half..half) {
                val pos = BlockPos.containing(cx + side.x * offset, floorY, cz + side.z * offset)
                val state = world.getBlockState(pos)
                if (isIce(state)) continue

                // Fluid is checked first, so any non-ice block holding fluid is FLUID; plain air
                // is HOLE; any other solid block is LANE_END.
                when {
                    !state.fluidState.isEmpty -> report(Hazard.FLUID, d)
                    state.isAir -> report(Hazard.HOLE, d)
                    else -> report(Hazard.LANE_END, d)
                }
                return
            }

            if (checkRails.value && railMissing(world, cx, cz, side, half, floorY)) {
                report(Hazard.MISSING_RAIL, d)
                return
            }
        }

        // Reached only when the whole scanned lane is clear; a far unloaded chunk is then reported
        // at the scan's edge.
        if (chunkAheadUnloaded(world, boat)) {
            report(Hazard.UNLOADED, lookAhead.value)
        }
    }

    // A rail counts as missing when the block one above the floor on either
    // side of the lane is air.
    private fun railMissing(world: ClientLevel, cx: Double, cz: Double, side: Vec3, half: Int, floorY: Double): Boolean {
        // The rail column sits one past the lane edge, so width 3 (half 1) checks offsets -2 and
        // +2.
        for (sign in intArrayOf(-1, 1)) {
            val pos = BlockPos.containing(
                cx + side.x * (half + 1) * sign,
                floorY + 1.0,
                cz + side.z * (half + 1) * sign
            )
            if (world.getBlockState(pos).isAir) return true
        }
        return false
    }

    private fun report(type: Hazard, distance: Int) {
        hazard = type
        hazardDistance = distance
    }

    /**
     * Checks a single chunk, chunkLookAhead × 16 blocks ahead; for example, 3 gives 48 blocks.
     */
    private fun chunkAheadUnloaded(world: ClientLevel, boat: AbstractBoat): Boolean {
        val forward = heading(boat)
        val lookDistance = chunkLookAhead.value * 16.0
        val tx = Mth.floor(boat.x + forward.x * lookDistance) shr 4
        val tz = Mth.floor(boat.z + forward.z * lookDistance) shr 4
        return world.chunkSource.getChunk(tx, tz, ChunkStatus.FULL, false) == null
    }

    // Stopping distance from the boat's current speed and the brake decay,
    // scaled by the safety factor plus a fixed clearance.
    private fun requiredStopDistance(boat: AbstractBoat): Double {
        val velocity = boat.deltaMovement
        val speed = sqrt(velocity.x * velocity.x + velocity.z * velocity.z)
        // This is speed / (1 − k), which bounds the total distance when speed shrinks by factor k
        // each tick. With speed 0.8, brake 0.55, safety 2 and clearance 6, that is 0.8 / 0.45 ≈
        // 1.78, then × 2 + 6 ≈ 9.6 blocks. max keeps the divisor at 0.05 or more.
        val physical = speed / max(0.05, 1.0 - brakeStrength.value)
        return physical * safetyFactor.value + clearance.value
    }

    private fun halt(player: LocalPlayer, boat: AbstractBoat) {
        brake(boat)

        // Once slow enough, zero the horizontal velocity so the boat comes
        // fully to rest.
        val velocity = boat.deltaMovement
        if (sqrt(velocity.x * velocity.x + velocity.z * velocity.z) < 0.02) {
            boat.deltaMovement = Vec3(0.0, velocity.y, 0.0)
        }

        // The chat message and sound play only on the first halted tick; braking continues every
        // tick.
        if (halted) return
        halted = true
        announce("Halted ${hazardDistance} blocks from ${hazard.description}.")
        if (alertSound.value) player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.0f)
    }

    private fun clearHalt() {
        if (!halted) return
        halted = false
        announce("Lane clear \u2014 resuming.")
    }

    private fun brake(boat: AbstractBoat) {
        val velocity = boat.deltaMovement
        val factor = brakeStrength.value.toDouble()
        // Only the horizontal parts are scaled; vertical velocity is kept so gravity and bobbing
        // are untouched.
        boat.deltaMovement = Vec3(velocity.x * factor, velocity.y, velocity.z * factor)
    }

    /**
     * An existing boat in range is preferred over placing a new one. Each interact or placement
     * counts as one attempt, and the delay counter spaces attempts apart.
     */
    private fun handleReboat(mc: net.minecraft.client.Minecraft) {
        if (!autoReboat.value) return
        if (reboatAttempts >= maxReboatAttempts.value) return
        if (reboatTimer > 0) {
            reboatTimer--
            return
        }
        val player = mc.player ?: return
        val gameMode = mc.gameMode ?: return

        val nearest = nearestBoat(mc)
        if (nearest != null) {
            gameMode.interact(player, nearest, EntityHitResult(nearest), InteractionHand.MAIN_HAND)
            reboatTimer = reboatDelay.value
            reboatAttempts++
            return
        }

        // No boat in range: place one from the hotbar.
        val slot = InventoryManager.findHotbarSlot { it.`is`(ItemTags.BOATS) }
        if (slot == -1) {
            // Setting attempts to the limit blocks further tries until the player is back in a
            // boat, a bypass ends or the module resets.
            reboatAttempts = maxReboatAttempts.value
            announce("Out of a boat with none in the hotbar \u2014 stopping here.")
            return
        }

        InventoryManager.withHeldSlot(slot) {
            gameMode.useItem(player, InteractionHand.MAIN_HAND)
        }
        // A short fixed wait, so the placed boat can appear and nearestBoat can find it on the
        // next attempt.
        reboatTimer = 5
        reboatAttempts++
        if (reboatAttempts >= maxReboatAttempts.value) {
            announce("Gave up remounting after $reboatAttempts attempts.")
        }
    }

    private fun nearestBoat(mc: net.minecraft.client.Minecraft): AbstractBoat? {
        val player = mc.player ?: return null
        val world = mc.level ?: return null
        var best: AbstractBoat? = null
        // Starts at the squared mount range, so only boats within range qualify; each closer free
        // boat tightens the bound (range 4 gives 16).
        var bestSq = (mountRange.value * mountRange.value).toDouble()

        world.entitiesForRendering().forEach {
            if (it is AbstractBoat && !it.isVehicle && it.distanceToSqr(player) <= bestSq) {
                bestSq = it.distanceToSqr(player)
                best = it
            }
        }
        return best
    }

    /**
     * The first call after a reset only stores the position, so a teleport or reload does not add
     * a large jump.
     */
    private fun trackDistance(player: LocalPlayer) {
        if (!distanceSeeded) {
            lastX = player.x
            lastZ = player.z
            distanceSeeded = true
            return
        }
        val dx = player.x - lastX
        val dz = player.z - lastZ
        traveled += sqrt(dx * dx + dz * dz)
        lastX = player.x
        lastZ = player.z
    }

    private fun updateStatus(player: LocalPlayer, boat: AbstractBoat) {
        if (!showStatus.value) return
        // Updates every 10 ticks; speed in blocks per tick times 20 gives blocks per second.
        statusTicks++
        if (statusTicks < 10) return
        statusTicks = 0

        val velocity = boat.deltaMovement
        val perSecond = sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * 20.0
        val km = oneDecimal((traveled / 1000.0).toFloat())
        player.sendOverlayMessage(Component.literal("BoatHighway: ${perSecond.roundToInt()} b/s | $km km"))
    }

    private fun snap(yaw: Float, step: Float): Float {
        val wrapped = Mth.wrapDegrees(yaw)
        // Wraps before and after rounding, so the result stays in -180..180 and yaw 179 with step
        // 90 snaps to 180.
        return Mth.wrapDegrees((wrapped / step).roundToInt() * step)
    }

    private fun heading(boat: AbstractBoat): Vec3 {
        val radians = Math.toRadians(boat.yRot.toDouble())
        // yaw 0 gives +Z (0, 0, 1) and yaw 90 gives −X (-1, 0, 0), which is Minecraft's yaw
        // convention.
        return Vec3(-sin(radians), 0.0, cos(radians))
    }

    /**
     * Only these four blocks count as lane floor; anything else at floor level is a hazard.
     */
    private fun isIce(state: BlockState): Boolean =
        state.`is`(Blocks.ICE) || state.`is`(Blocks.PACKED_ICE) || state.`is`(Blocks.BLUE_ICE) || state.`is`(Blocks.FROSTED_ICE)

    /**
     * The message is shown only in the local player's own chat, prefixed with the module name.
     */
    private fun announce(message: String) {
        mc.player?.sendSystemMessage(Component.literal("BoatHighway: $message"))
    }

    /**
     * Page names that the settings above use to group themselves under the page selector.
     */
    private companion object {
        private const val PAGE_STEER = "Steer"
        private const val PAGE_SAFETY = "Safety"
        private const val PAGE_REBOAT = "Reboat"
        private const val PAGE_BYPASS = "Bypass"
    }
}
