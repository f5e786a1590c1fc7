/*
 * Drives a boat along a straight ice lane by holding the forward key, scanning the blocks ahead
 * for gaps, fluids, non-ice, missing rails or unloaded chunks, and braking in time to stop short
 * of them. driveBoat is the single entry point, registered in onEnable. On each call it takes one
 * of three paths: a running on-foot detour handled by bypassTick, remounting when the player is
 * out of a boat, or steering, scanning, braking and forward control while riding. The hazard,
 * halt, key-held, reboat and bypass fields carry state between calls, and resetState clears all of
 * them together.
 */
package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.FloatFormatter
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.HotbarSwitcher
import kotlin.math.cos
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

class BoatHighwayModule : Module(
    "BoatHighway",
    "AFK-safe ice highway travel: full-lane hazard scanning and a guaranteed full stop",
    ModuleCategory.MOVEMENT
) {

    /**
     * Page selector over the four group names; each setting below is passed to visibleIfSetting
     * with this selector and one of those names.
     */
    val steerGroup: OptionSetting = pageSetting(STEER_GROUP, SAFETY_GROUP, REBOOT_GROUP, BYPASS_GROUP)

    /**
     * Stored as an index into the option list; currentAxisLock maps 0, 1 and 2 onto AxisLock in
     * the same order.
     */
    private val axisLock = visibleIfSetting(
        enumSetting(
            "Axis Lock",
            listOf("Off", "Cardinal", "Diagonal"),
            default = 1,
            description = "Snap the boat's heading to a highway axis. Cardinal = 90 degree steps, Diagonal = 45"
        ),
        steerGroup, STEER_GROUP
    )

    private val lockView = visibleIfSetting(
        boolSetting("Lock View", "Snap your camera to the locked axis as well", default = false),
        steerGroup, STEER_GROUP
    )

    private val autoForward = visibleIfSetting(
        boolSetting(
            "Auto Forward",
            "Hold forward automatically so the boat drives itself. Released instantly on any halt or brake",
            default = true
        ),
        steerGroup, STEER_GROUP
    )

    /**
     * scanLane uses laneWidth / 2 columns on each side of the centre, so 3 scans three columns
     * while an even width such as 4 scans five.
     */
    private val laneWidth = visibleIfSetting(
        intSetting("Lane Width", "Width of the ice lane in blocks. Standard 2b2t highways are 3", default = 3, min = 1, max = 9),
        steerGroup, STEER_GROUP
    )

    /**
     * Both the number of one-block scan steps and the ceiling that neverOutrunScan compares the
     * stopping distance against.
     */
    private val lookAhead = visibleIfSetting(
        intSetting(
            "Look Ahead",
            "Blocks ahead to scan. This is your stopping room, so do not set it short",
            default = 48, min = 8, max = 160
        ),
        steerGroup, SAFETY_GROUP
    )

    private val checkGuardRails = visibleIfSetting(
        boolSetting(
            "Check Guard Rails",
            "Treat a missing guard rail beside the lane as a hazard. The likeliest source of false stops on an unrailed highway",
            default = true
        ),
        steerGroup, SAFETY_GROUP
    )

    private val chunkLookAhead = visibleIfSetting(
        intSetting(
            "Chunk Look Ahead",
            "Chunks ahead that must be loaded",
            default = 3, min = 1, max = 16
        ),
        steerGroup, SAFETY_GROUP
    )

    /**
     * Used as the per-brake multiplier in applyBrake and as the ratio of the geometric series in
     * stoppingDistance.
     */
    private val brakeStrength = visibleIfSetting(
        floatSetting(
            "Brake Strength",
            "Fraction of speed kept each tick while braking. Lower stops harder",
            default = 0.55f, min = 0.05f, max = 0.95f
        ),
        steerGroup, SAFETY_GROUP
    )

    private val safetyFactor = visibleIfSetting(
        floatSetting(
            "Safety Factor",
            "Multiplier on the computed stopping distance. 2 means it starts stopping twice as early as the maths says",
            default = 2.0f, min = 1.0f, max = 6.0f
        ),
        steerGroup, SAFETY_GROUP
    )

    private val clearance = visibleIfSetting(
        intSetting(
            "Clearance",
            "Blocks of margin to leave between where you stop and the hazard",
            default = 6, min = 0, max = 32
        ),
        steerGroup, SAFETY_GROUP
    )

    private val neverOutrunScan = visibleIfSetting(
        boolSetting(
            "Never Outrun Scan",
            "Brake whenever stopping distance exceeds the scan range, keeping you at a speed you can always stop from",
            default = true
        ),
        steerGroup, SAFETY_GROUP
    )

    private val alertSound = visibleIfSetting(
        boolSetting(
            "Alert Sound",
            "Play a sound on halt, so a halt is noticeable if you are near the machine",
            default = true
        ),
        steerGroup, SAFETY_GROUP
    )

    private val showStatus = visibleIfSetting(
        boolSetting("Show Status", "Print speed and distance travelled to the action bar", default = false),
        steerGroup, SAFETY_GROUP
    )

    private val autoReboat = visibleIfSetting(
        boolSetting(
            "Auto Reboat",
            "Remount, or place and mount a fresh boat, when you end up out of one",
            default = true
        ),
        steerGroup, REBOOT_GROUP
    )

    /**
     * Squared in findNearbyBoat and compared with squared entity distances.
     */
    private val mountRange = visibleIfSetting(
        floatSetting(
            "Mount Range",
            "How far away an existing boat may be to remount it",
            default = 4.0f, min = 1.0f, max = 6.0f
        ),
        steerGroup, REBOOT_GROUP
    )

    private val reboatDelay = visibleIfSetting(
        intSetting("Reboat Delay", "Ticks between remount attempts", default = 20, min = 1, max = 100),
        steerGroup, REBOOT_GROUP
    )

    private val maxAttempts = visibleIfSetting(
        intSetting(
            "Max Attempts",
            "Give up remounting after this many tries rather than placing boats forever while you are away",
            default = 5, min = 1, max = 30
        ),
        steerGroup, REBOOT_GROUP
    )

    private val baritoneBypass = visibleIfSetting(
        boolSetting(
            "Baritone Bypass",
            "On a halt, dismount and let Baritone walk past the obstacle on foot, then re-boat. Baritone has no vehicle pathing, so the detour is always on foot",
            default = false
        ),
        steerGroup, BYPASS_GROUP
    )

    private val bypassDistance = visibleIfSetting(
        intSetting(
            "Bypass Distance",
            "Blocks further along the axis to aim for, past the obstacle",
            default = 64, min = 16, max = 256
        ),
        steerGroup, BYPASS_GROUP
    )

    /**
     * Converted to a count of bypassTick calls by multiplying by 20.
     */
    private val bypassTimeout = visibleIfSetting(
        intSetting(
            "Bypass Timeout",
            "Seconds before giving up on the detour and halting for good",
            default = 180, min = 15, max = 900
        ),
        steerGroup, BYPASS_GROUP
    )

    private val reclaimBoat = visibleIfSetting(
        boolSetting(
            "Reclaim Boat",
            "Break the boat and pick it up before walking, instead of abandoning one boat per obstacle",
            default = true
        ),
        steerGroup, BYPASS_GROUP
    )

    /**
     * Counted across detours by bypassCount, which only resetState clears, so endBypass does not
     * restore the allowance.
     */
    private val maxBypasses = visibleIfSetting(
        intSetting(
            "Max Bypasses",
            "Stop attempting detours after this many, so a bad stretch cannot loop forever",
            default = 3, min = 1, max = 20
        ),
        steerGroup, BYPASS_GROUP
    )

    /**
     * The description text is inserted into the halt and detour chat messages.
     */
    private enum class HazardType(val description: String) {
        NONE("clear"),
        HOLE("gap in the lane"),
        FLUID("liquid in the lane"),
        LANE_END("end of the ice"),
        MISSING_RAIL("missing guard rail"),
        UNLOADED("unloaded chunk")
    }

    private enum class AxisLock { OFF, CARDINAL, DIAGONAL }

    /**
     * coerceIn keeps an out-of-range stored index from throwing; anything above 2 becomes
     * DIAGONAL.
     */
    private fun currentAxisLock(): AxisLock = AxisLock.entries[axisLock.value.coerceIn(0, AxisLock.entries.lastIndex)]

    private var reboatTicks = 0
    private var reboatAttempts = 0
    /**
     * Nearest hazard found by the latest scanLane, with its step count in blocks, or -1 when the
     * lane is clear.
     */
    private var hazard = HazardType.NONE
    private var hazardDistance = -1
    /**
     * Set by halt and cleared by clearHalt or endBypass; while set, any remaining hazard keeps the
     * boat stopped regardless of distance.
     */
    private var halted = false
    /**
     * These flags record whether this module pressed the key, so the release methods only clear
     * keys the module set itself.
     */
    private var forwardHeld = false
    private var shiftHeld = false

    /**
     * With Auto Forward off this releases instead, so switching the setting off mid-ride lets go
     * of a key the module held.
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

    private fun holdShift() {
        mc.options.keyShift.isDown = true
        shiftHeld = true
    }

    private fun releaseShift() {
        if (!shiftHeld) return
        mc.options.keyShift.isDown = false
        shiftHeld = false
    }

    /**
     * Returns without doing anything while the boat still moves faster than 0.05 blocks per tick,
     * so halt keeps braking on later calls until the boat is slow enough to leave.
     */
    private fun startBypass(boat: AbstractBoat) {
        if (!baritoneBypass.value || bypassing) return
        if (bypassCount >= maxBypasses.value) return

        if (!BaritoneBridge.isAvailable()) {
            if (!baritoneWarned) {
                baritoneWarned = true
                sendMessage("Baritone bypass is enabled but Baritone is not installed.")
            }
            return
        }
        // Only start the detour once the boat has come to a near stop.
        if (boat.deltaMovement.horizontalDistance() > 0.05) return

        // Aims bypassDistance blocks straight ahead; with the boat at x 100, z 0 and yaw 0,
        // forward is (0, 0, 1) and a distance of 64 gives a target of (100, 64).
        val forward = forwardVector(boat)
        walkTargetX = Mth.floor(boat.x + forward.x * bypassDistance.value)
        walkTargetZ = Mth.floor(boat.z + forward.z * bypassDistance.value)
        bypassing = true
        baritoneStarted = false
        baritoneDone = false
        bypassTicks = 0
        boatId = boat.id
        bypassCount++
        setBypassPhase(BypassPhase.DISMOUNT)
        sendMessage("Detouring on foot past ${hazard.description} ($bypassCount/${maxBypasses.value}).")
    }

    // Steps of an on-foot detour past a hazard.
    private enum class BypassPhase { DISMOUNT, RECLAIM, PICKUP, WALK }

    /**
     * Detour state: bypassing routes driveBoat into bypassTick, bypassTicks counts toward the
     * timeout, and phaseTicks restarts at 0 on every phase change.
     */
    private var bypassing = false
    private var baritoneStarted = false
    private var baritoneDone = false
    private var bypassTicks = 0
    private var bypassCount = 0
    private var bypassPhase = BypassPhase.DISMOUNT
    private var phaseTicks = 0
    /**
     * Entity id of the boat left behind, so reclaimBoat can look it up again after dismounting.
     */
    private var boatId = -1
    private var walkTargetX = 0
    private var walkTargetZ = 0

    /**
     * Running straight-line distance from trackDistance, shown in kilometres by showStatus.
     */
    private var distanceTravelled = 0.0
    private var lastX = 0.0
    private var lastZ = 0.0
    private var hasLastPos = false
    private var statusTicks = 0

    companion object {
        private const val STEER_GROUP = "Steer"
        private const val SAFETY_GROUP = "Safety"
        private const val REBOOT_GROUP = "Reboat"
        private const val BYPASS_GROUP = "Bypass"
    }

    /**
     * The last position is seeded here, so the first trackDistance call adds the movement since
     * enabling rather than starting a new baseline.
     */
    override fun onEnable() {
        resetState()
        mc.player?.let {
            lastX = it.x
            lastZ = it.z
            hasLastPos = true
        }
        onEvent<MinecraftStopEvent> { driveBoat(it.client) }
    }

    /**
     * Only keys this module pressed are released, and Baritone is told to cancel only while a
     * detour is in progress.
     */
    override fun onDisable() {
        releaseForward()
        releaseShift()
        if (bypassing && BaritoneBridge.isAvailable()) BaritoneBridge.cancelPath()
        bypassing = false
    }

    /**
     * Any incoming event releases both held keys and clears all state, including the detour and
     * halt.
     */
    override fun handleEvent(event: GameEventType) {
        releaseForward()
        releaseShift()
        resetState()
    }

    private fun resetState() {
        reboatTicks = 0
        reboatAttempts = 0
        hazard = HazardType.NONE
        hazardDistance = -1
        halted = false
        forwardHeld = false
        shiftHeld = false
        bypassing = false
        baritoneStarted = false
        baritoneDone = false
        bypassTicks = 0
        bypassCount = 0
        bypassPhase = BypassPhase.DISMOUNT
        phaseTicks = 0
        boatId = -1
        baritoneWarned = false
        distanceTravelled = 0.0
        hasLastPos = false
        statusTicks = 0
    }

    /**
     * Returns early unless the player, level and game mode all exist, so the methods below can
     * rely on them.
     */
    private fun driveBoat(minecraft: Minecraft) {
        val player = minecraft.player ?: return
        minecraft.level ?: return
        minecraft.gameMode ?: return

        // Runs before the branches, so distance also builds up while walking a detour.
        trackDistance(player)

        if (bypassing) {
            bypassTick(minecraft)
            return
        }

        // Out of a boat, forward is released first so the player does not walk off while
        // remounting.
        val boat = player.vehicle as? AbstractBoat
        if (boat == null) {
            releaseForward()
            remount(minecraft)
            return
        }
        // Being back in a boat resets the remount countdown and attempt budget for the next
        // dismount.
        reboatTicks = 0
        reboatAttempts = 0

        val lock = currentAxisLock()
        if (lock != AxisLock.OFF) {
            val step = if (lock == AxisLock.CARDINAL) 90f else 45f
            // Writing the snapped yaw back to the boat keeps forwardVector, and with it the scan,
            // on the exact axis; 100 degrees with Cardinal becomes 90.
            val snapped = snapYaw(boat.yRot, step)
            boat.yRot = snapped
            if (lockView.value) player.yRot = snapped
        }

        scanLane(minecraft, boat)
        val needed = stoppingDistance(boat)
        // The scan stops at the first hazard, so hazardDistance is the nearest one. A hazard
        // further away than the stopping distance is ignored for now and only halts the boat once
        // it comes within range; once halted, the boat stays halted while a hazard remains ahead.
        val hazardInRange = hazard != HazardType.NONE && (halted || hazardDistance <= needed)
        // With the default settings a boat moving 1 block per tick needs about 10.4 blocks, so a
        // hole 30 blocks ahead is ignored until it is within that range.
        if (hazardInRange) {
            releaseForward()
            halt(player, boat)
            // startBypass does nothing unless its own conditions hold, so a halt without a detour
            // just keeps braking on each call.
            startBypass(boat)
            return
        }
        clearHalt()

        // With Look Ahead 48, a needed distance of 50 means the scan edge is inside the stopping
        // room, so the boat brakes even on a clear lane.
        if (neverOutrunScan.value && needed > lookAhead.value) {
            // Going faster than we could stop from at the scan edge. Brake
            // regardless of what is visible rather than discover it on arrival.
            releaseForward()
            applyBrake(boat)
            return
        }

        holdForward()
        showStatus(player, boat)
    }

    /**
     * Each call first checks the timeout and then runs the handler for the current phase. The
     * order is dismount, then reclaim and pickup when Reclaim Boat is on, then walk.
     */
    private fun bypassTick(minecraft: Minecraft) {
        releaseForward()
        bypassTicks++
        phaseTicks++

        if (bypassTicks > bypassTimeout.value * 20) {
            endBypass("timed out")
            return
        }

        when (bypassPhase) {
            BypassPhase.DISMOUNT -> checkDismounted(minecraft)
            BypassPhase.RECLAIM -> reclaimBoat(minecraft)
            BypassPhase.PICKUP -> pickUpBoat()
            BypassPhase.WALK -> walkToTarget()
        }
    }

    private fun checkDismounted(minecraft: Minecraft) {
        val player = minecraft.player ?: return
        // Holding shift is what dismounts; the phase only advances once the player is no longer a
        // passenger.
        if (player.isPassenger) {
            holdShift()
            return
        }
        releaseShift()
        setBypassPhase(if (reclaimBoat.value) BypassPhase.RECLAIM else BypassPhase.WALK)
    }

    /**
     * Attacks the left-behind boat from up to 5 blocks away (25 squared). It moves on to pickup
     * once the entity is gone, or to walking after 60 calls without breaking it.
     */
    private fun reclaimBoat(minecraft: Minecraft) {
        val player = minecraft.player ?: return
        val level = minecraft.level ?: return
        val boat = level.getEntity(boatId) as? AbstractBoat

        if (boat == null || !boat.isAlive) {
            // The boat is gone, so move on to picking it up.
            setBypassPhase(BypassPhase.PICKUP)
            return
        }
        if (phaseTicks > 60) {
            sendMessage("Couldn't break the boat — leaving it behind.")
            setBypassPhase(BypassPhase.WALK)
            return
        }
        if (player.distanceToSqr(boat) <= 25.0) {
            minecraft.gameMode?.attack(player, boat)
            AttackHelper.swingHand(player, InteractionHand.MAIN_HAND)
        }
    }

    /**
     * Waits 15 calls in place before walking; it takes no other action to collect the dropped
     * boat.
     */
    private fun pickUpBoat() {
        if (phaseTicks >= 15) setBypassPhase(BypassPhase.WALK)
    }

    /**
     * The first call only asks Baritone for a path and fails the detour if the request is refused.
     * After that, seeing isPathing true even once marks the path as begun. The detour ends as
     * complete when pathing later stops, or ends after 200 calls if pathing was never seen.
     */
    private fun walkToTarget() {
        if (!baritoneStarted) {
            if (!BaritoneBridge.pathTo(walkTargetX, walkTargetZ)) {
                endBypass("Baritone unavailable")
                return
            }
            baritoneStarted = true
            return
        }
        if (BaritoneBridge.isPathing()) {
            baritoneDone = true
            return
        }
        if (baritoneDone) {
            endBypass("detour complete")
        } else if (phaseTicks > 200) {
            endBypass("Baritone never started pathing")
        }
    }

    private fun setBypassPhase(phase: BypassPhase) {
        bypassPhase = phase
        phaseTicks = 0
    }

    /**
     * Clearing halted and the reboat counters makes the next driveBoat call go straight into
     * remounting with a fresh attempt budget.
     */
    private fun endBypass(reason: String) {
        if (BaritoneBridge.isAvailable()) BaritoneBridge.cancelPath()
        releaseShift()
        bypassing = false
        baritoneStarted = false
        baritoneDone = false
        bypassTicks = 0
        reboatAttempts = 0
        reboatTicks = 0
        halted = false
        sendMessage("Bypass ended: $reason.")
    }

    /**
     * Walks one block at a time along the heading and checks every lane column just under the
     * boat, then the rails for that step. It records only the first hazard and returns, so
     * hazardDistance is the step of the nearest one.
     */
    private fun scanLane(minecraft: Minecraft, boat: AbstractBoat) {
        hazard = HazardType.NONE
        hazardDistance = -1
        val level = minecraft.level ?: return

        val forward = forwardVector(boat)
        // Forward rotated 90 degrees in the horizontal plane; with forward (0, 0, 1) this is (-1,
        // 0, 0).
        val sideways = Vec3(-forward.z, 0.0, forward.x)
        val halfLane = laneWidth.value / 2
        // 0.35 below the boat's position, which BlockPos.containing floors into the block the boat
        // sits on.
        val surfaceY = boat.y - 0.35

        for (step in 1..lookAhead.value) {
            val cx = boat.x + forward.x * step
            val cz = boat.z + forward.z * step
            // shr 4 turns a block coordinate into a chunk coordinate, with -1 mapping to chunk -1.
            // Passing false means an unloaded chunk returns null instead of being loaded.
            if (level.chunkSource.getChunk(Mth.floor(cx) shr 4, Mth.floor(cz) shr 4, ChunkStatus.FULL, false) == null) {
                setHazard(HazardType.UNLOADED, step)
                return
            }
            for (offset in -halfLane..halfLane) {
                val pos = BlockPos.containing(
                    cx + sideways.x * offset,
                    surfaceY,
                    cz + sideways.z * offset
                )
                val state = level.getBlockState(pos)
                // Any of the four ice kinds passes. Otherwise fluid is checked before air, and any
                // other solid block counts as the end of the lane.
                if (isIce(state)) continue
                when {
                    state.fluidState.isEmpty.not() -> setHazard(HazardType.FLUID, step)
                    state.isAir -> setHazard(HazardType.HOLE, step)
                    else -> setHazard(HazardType.LANE_END, step)
                }
                return
            }
            if (checkGuardRails.value && isRailMissing(level, cx, cz, sideways, halfLane, surfaceY)) {
                setHazard(HazardType.MISSING_RAIL, step)
                return
            }
        }

        // The chunks further ahead must be loaded as well.
        if (isChunkUnloadedAhead(level, boat)) {
            // Only the one chunk at the end of Chunk Look Ahead is sampled; it is reported at the
            // scan's full distance.
            setHazard(HazardType.UNLOADED, lookAhead.value)
        }
    }

    /**
     * Checks one block above the surface, one column beyond the outermost lane column on each
     * side. For a 3-wide lane that is offsets -2 and 2.
     */
    private fun isRailMissing(
        level: ClientLevel,
        cx: Double,
        cz: Double,
        sideways: Vec3,
        halfLane: Int,
        surfaceY: Double
    ): Boolean {
        // A rail counts as missing when the block beside the lane on either side is air.
        for (side in intArrayOf(-1, 1)) {
            val offset = side * (halfLane + 1)
            val pos = BlockPos.containing(cx + sideways.x * offset, surfaceY + 1.0, cz + sideways.z * offset)
            if (level.getBlockState(pos).isAir) return true
        }
        return false
    }

    private fun setHazard(type: HazardType, distance: Int) {
        hazard = type
        hazardDistance = distance
    }

    /**
     * With Chunk Look Ahead 3 this samples the chunk that holds the point 48 blocks ahead.
     */
    private fun isChunkUnloadedAhead(level: ClientLevel, boat: AbstractBoat): Boolean {
        val forward = forwardVector(boat)
        val checkDistance = chunkLookAhead.value * 16.0
        val chunkX = Mth.floor(boat.x + forward.x * checkDistance) shr 4
        val chunkZ = Mth.floor(boat.z + forward.z * checkDistance) shr 4
        return level.chunkSource.getChunk(chunkX, chunkZ, ChunkStatus.FULL, false) == null
    }

    /**
     * Braking multiplies speed by keep on every call, so the distance covered is at most speed /
     * (1 - keep). With speed 1.0 and keep 0.55 that gives 1 / 0.45 ≈ 2.22, then × 2 = 4.44, plus 6
     * clearance ≈ 10.44 blocks.
     */
    private fun stoppingDistance(boat: AbstractBoat): Double {
        val movement = boat.deltaMovement
        val speed = sqrt(movement.x * movement.x + movement.z * movement.z)
        // The 0.05 floor equals the smallest value the Brake Strength range allows, so the divisor
        // can never reach zero.
        return (speed / (1.0 - brakeStrength.value).coerceAtLeast(0.05)) * safetyFactor.value + clearance.value
    }

    private fun halt(player: LocalPlayer, boat: AbstractBoat) {
        applyBrake(boat)
        val movement = boat.deltaMovement
        val speed = sqrt(movement.x * movement.x + movement.z * movement.z)
        // Below 0.02 blocks per tick the horizontal motion is zeroed outright, so the repeated
        // multiplication does not leave the boat creeping.
        if (speed < 0.02) boat.deltaMovement = Vec3(0.0, movement.y, 0.0)

        // The message and sound fire once per halt, not on every call while stopped.
        if (!halted) {
            halted = true
            sendMessage("Halted $hazardDistance blocks from ${hazard.description}.")
            if (alertSound.value) player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.6f, 1.0f)
        }
    }

    /**
     * Only announces resuming when a halt was actually in effect.
     */
    private fun clearHalt() {
        if (!halted) return
        halted = false
        sendMessage("Lane clear — resuming.")
    }

    /**
     * Scales horizontal motion by the kept fraction and leaves vertical motion as it is, so
     * falling and bobbing are not affected.
     */
    private fun applyBrake(boat: AbstractBoat) {
        val movement = boat.deltaMovement
        val keep = brakeStrength.value.toDouble()
        boat.deltaMovement = Vec3(movement.x * keep, movement.y, movement.z * keep)
    }

    /**
     * Waits out reboatTicks first. It then tries to mount the nearest free boat in range, and
     * otherwise places one from the hotbar. Each try uses up one attempt.
     */
    private fun remount(minecraft: Minecraft) {
        if (!autoReboat.value) return
        if (reboatAttempts >= maxAttempts.value) return
        if (reboatTicks > 0) {
            reboatTicks--
            return
        }

        val player = minecraft.player ?: return
        val gameMode = minecraft.gameMode ?: return

        findNearbyBoat(minecraft)?.let { boat ->
            gameMode.interact(player, boat, EntityHitResult(boat), InteractionHand.MAIN_HAND)
            reboatTicks = reboatDelay.value
            reboatAttempts++
            return
        }

        // Setting attempts to the maximum blocks later retries, so the message is sent once until
        // the player is back in a boat or the state is reset.
        val slot = HotbarSwitcher.findHotbarSlotWhere { it.`is`(ItemTags.BOATS) }
        if (slot == -1) {
            reboatAttempts = maxAttempts.value
            sendMessage("Out of a boat with none in the hotbar — stopping here.")
            return
        }
        HotbarSwitcher.runInSlotChecked(slot) { gameMode.useItem(player, InteractionHand.MAIN_HAND) }
        // After a placement the wait is a fixed 5 calls instead of Reboat Delay, so the placed
        // boat can be found and mounted soon.
        reboatTicks = 5
        reboatAttempts++
        if (reboatAttempts >= maxAttempts.value) {
            sendMessage("Gave up remounting after $reboatAttempts attempts.")
        }
    }

    /**
     * Starts with the mount range squared as the limit and tightens it to each closer boat,
     * skipping boats that already carry passengers. On equal distances the later entity wins.
     */
    private fun findNearbyBoat(minecraft: Minecraft): AbstractBoat? {
        val player = minecraft.player ?: return null
        val level = minecraft.level ?: return null
        var best: AbstractBoat? = null
        var bestDistance = (mountRange.value * mountRange.value).toDouble()
        for (entity in level.entitiesForRendering()) {
            if (entity !is AbstractBoat || entity.isVehicle()) continue
            val distance = entity.distanceToSqr(player)
            if (distance > bestDistance) continue
            bestDistance = distance
            best = entity
        }
        return best
    }

    /**
     * The first call after a reset only records a baseline. Later calls add the straight-line step
     * since the last call, on foot or afloat.
     */
    private fun trackDistance(player: LocalPlayer) {
        if (!hasLastPos) {
            lastX = player.x
            lastZ = player.z
            hasLastPos = true
            return
        }
        val dx = player.x - lastX
        val dz = player.z - lastZ
        distanceTravelled += sqrt(dx * dx + dz * dz)
        lastX = player.x
        lastZ = player.z
    }

    /**
     * Updates every tenth call. Motion is per tick, so 2.0 blocks per tick shows as 40 b/s, and
     * 1234 blocks travelled shows as 1.2 km.
     */
    private fun showStatus(player: LocalPlayer, boat: AbstractBoat) {
        if (!showStatus.value) return
        statusTicks++
        if (statusTicks < 10) return
        statusTicks = 0

        val movement = boat.deltaMovement
        val blocksPerSecond = sqrt(movement.x * movement.x + movement.z * movement.z) * 20.0
        val km = FloatFormatter.formatTenths((distanceTravelled / 1000.0).toFloat())
        player.sendOverlayMessage(Component.literal("BoatHighway: ${blocksPerSecond.roundToInt()} b/s | $km km"))
    }

    /**
     * Wrapping before dividing keeps the rounding in the -180 to 180 range; 200 degrees with step
     * 45 becomes -160, then -3.56 rounds to -4, giving -180.
     */
    private fun snapYaw(yaw: Float, step: Float): Float =
        Mth.wrapDegrees((Mth.wrapDegrees(yaw) / step).roundToInt() * step)

    /**
     * A yaw of 0 points toward +Z and a yaw of 90 toward -X.
     */
    private fun forwardVector(boat: AbstractBoat): Vec3 {
        val radians = Math.toRadians(boat.yRot.toDouble())
        return Vec3(-sin(radians), 0.0, cos(radians))
    }

    private fun isIce(state: BlockState): Boolean =
        state.`is`(Blocks.ICE) || state.`is`(Blocks.PACKED_ICE) || state.`is`(Blocks.BLUE_ICE) || state.`is`(Blocks.FROSTED_ICE)

    /**
     * Every chat message from this module goes through here with the same prefix; nothing is sent
     * without a player.
     */
    private fun sendMessage(text: String) {
        mc.player?.sendSystemMessage(Component.literal("BoatHighway: $text"))
    }

    /**
     * Lets the missing-Baritone notice appear once, until resetState clears it.
     */
    private var baritoneWarned = false
}
