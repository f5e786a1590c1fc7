package dev.delicate.util.world.highway

import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.item.ArrowItem
import net.minecraft.world.item.Items
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Shoots end crystals on the road ahead with a bow. Finds the nearest crystal in the
 * corridor in front of the player, searches for a pitch whose simulated arrow path
 * reaches it, requests the bow slot and the rotation, then charges and releases the bow.
 */
class EndCrystalBowAimer(
    /** Identity owner used for [RotationManager]/[HotbarSwitcher] request bookkeeping. */
    private val owner: Any,
    private val settings: HighwayBuilder,
    private val highway: HighwayFrame,
    /** Reset before the bow slot is requested. */
    private val shooter: BlockBreaker2,
    private val rotationPriority: Int,
    private val slotPriority: Int,
    private val onMessage: (String) -> Unit,
) {
    private companion object {
        /** Crystals closer than this are not shot at. */
        const val MIN_RANGE = 12f
        /** Crystals farther than this are not shot at. */
        const val MAX_RANGE = 24f
        /** Extra lateral distance beyond half the road width in which crystals still count. */
        const val LANE_MARGIN = 3.0
        /** Ticks the bow is drawn before it is released. */
        const val MIN_CHARGE_TICKS = 22
        /** Ticks to wait after releasing before allowing another shot. */
        const val COOLDOWN_TICKS = 30
        /** Initial arrow speed per tick in the flight simulation. */
        const val ARROW_SPEED = 3.0
        /** Per-tick velocity multiplier in the flight simulation. */
        const val ARROW_DRAG = 0.99
        /** Per-tick downward acceleration in the flight simulation. */
        const val ARROW_GRAVITY = 0.05
        /** How far below the eye the arrow starts. */
        const val EYE_OFFSET = 0.1
        /** Maximum number of simulated ticks per shot. */
        const val MAX_STEPS = 80
        const val MIN_PITCH = -45f
        const val MAX_PITCH = 30f
        const val PITCH_STEP = 0.25f
        /** Offset between the atan2 angle and Minecraft's yaw. */
        const val YAW_OFFSET = 90.0
        const val EPSILON = 1e-6
    }

    /**
     * -1 means not drawing; otherwise it counts ticks of the current draw.
     */
    private var chargeTicks = -1
    private var aiming = false
    private var cooldown = 0
    private var warned = false

    /** Set once a crystal ahead comes within 13 blocks; cleared by [reset]. */
    var nearCrystal = false

    /** Whether the bow is currently drawn and charging. */
    val isDrawing: Boolean get() = chargeTicks >= 0

    fun reset() {
        chargeTicks = -1
        cooldown = 0
        nearCrystal = false
        warned = false
        aiming = false
    }

    /** Decrements the post-shot cooldown. Call once per gameplay tick. */
    fun tickCooldown() {
        if (cooldown > 0) cooldown--
    }

    /**
     * Finds the nearest end crystal ahead in the construction corridor and aims the
     * bow at it. Returns `true` while the crystal is being shot at.
     */
    fun aimAndShoot(level: Level, player: LocalPlayer): Boolean {
        val crystal = findNearestCrystal(level, player)
        if (crystal == null) {
            releaseBow(); clearAiming()
            return false
        }

        val dist = player.distanceTo(crystal)
        // This fixed 13 is independent of MIN_RANGE.
        if (dist < 13f) nearCrystal = true

        val bowSlot = HotbarSwitcher.findHotbarSlot(Items.BOW)
        // Covers inventory slots 0 to 35 plus the offhand.
        val hasArrows = (0 until 36).any { player.inventory.getItem(it).item is ArrowItem } ||
            player.offhandItem.item is ArrowItem
        // The warning is shown only once until reset, and returning false leaves the crystal to
        // the caller.
        if (bowSlot < 0 || !hasArrows) {
            // No way to shoot: warn once and report that the crystal is not being handled.
            if (!warned) onMessage("End crystal on the road ahead and no bow with arrows: holding short of it.")
            warned = true
            return false
        }

        // Outside the shooting range: stop any draw and give up the slot request.
        if (dist < MIN_RANGE || dist > MAX_RANGE) {
            releaseBow(); clearAiming()
            return false
        }

        val angles = findAimAngles(level, player, crystal)
        if (angles == null) {
            releaseBow() // can't find a hit-the-crystal angle; don't keep charging blindly
            return false
        }

        // The slot is requested again on every call while a crystal is in range.
        shooter.resetSlot()
        HotbarSwitcher.requestSlot(owner, bowSlot, slotPriority + 1)
        aiming = true
        // Only draw once the bow is actually selected and the cooldown has passed.
        if (player.inventory.selectedSlot != bowSlot) return true
        if (cooldown > 0) return true

        RotationManager.updateTarget(owner, angles.first, angles.second, rotationPriority + 1, 180f)
        // useItem is sent only on the first tick of a draw; afterwards the held use key keeps it
        // going.
        if (chargeTicks < 0) {
            client().gameMode?.useItem(player, InteractionHand.MAIN_HAND)
            chargeTicks = 0
        }
        chargeTicks++
        client().options.keyUse.setDown(true)
        // Release needs both the full charge and a settled rotation, so an unstable aim keeps the
        // bow drawn past 22 ticks.
        if (chargeTicks >= MIN_CHARGE_TICKS && RotationManager.isStableFor(owner)) {
            client().gameMode?.releaseUsingItem(player)
            client().options.keyUse.setDown(false)
            chargeTicks = -1
            // The cooldown decreases only through tickCooldown.
            cooldown = COOLDOWN_TICKS
        }
        return true
    }

    private fun clearAiming() {
        if (!aiming) return
        aiming = false
        HotbarSwitcher.removeRequest(owner)
    }

    /** Safety net: never leave the bow drawn if we stop shooting for any reason mid-draw. */
    fun releaseBow() {
        // A second call does nothing once no draw is active.
        if (chargeTicks < 0) return
        chargeTicks = -1
        client().options.keyUse.setDown(false)
        // releaseUsingItem is sent only if the player is still using an item.
        client().player?.let { if (it.isUsingItem) client().gameMode?.releaseUsingItem(it) }
    }

    private fun client(): Minecraft = Minecraft.getInstance()

    private fun findNearestCrystal(level: Level, player: LocalPlayer): EndCrystal? {
        val forward = highway.projectForward(player.x, player.z)
        // For a road width of 5 this gives 2.5 + 3 = 5.5 blocks either side.
        val laneWidth = settings.width.value.toDouble() / 2.0 + LANE_MARGIN
        // The search box matches MAX_RANGE; its corners reach farther, but the range check rejects
        // those crystals.
        val candidates = level.getEntitiesOfClass(EndCrystal::class.java, player.boundingBox.inflate(24.0))
        return candidates
            .filter {
                // Crystals up to one block behind the player's forward position still count.
                highway.projectForward(it.x, it.z) > forward - 1 &&
                    kotlin.math.abs(highway.projectLateral(it.x, it.z)) <= laneWidth
            }
            .minByOrNull { it.distanceToSqr(player) }
    }

    /**
     * Finds a yaw/pitch that makes an arrow fired from just below the player's eye hit
     * the end crystal: the yaw points straight at the crystal, and a pitch range is swept
     * until a simulated arrow reaches the crystal's horizontal distance at a height within
     * tolerance of the crystal's vertical center.
     */
    private fun findAimAngles(level: Level, player: LocalPlayer, crystal: EndCrystal): Pair<Float, Float>? {
        val eye = Vec3(player.x, player.eyeY - EYE_OFFSET, player.z)
        val crystalPos = crystal.position().add(0.0, crystal.bbHeight / 2.0, 0.0)
        val flatDiffX = crystalPos.x - eye.x
        val flatDiffZ = crystalPos.z - eye.z
        // Minecraft yaw 0 faces +Z, while atan2 gives 0 for +X. For a crystal due south (+Z),
        // atan2 returns 90°, so yaw is 0.
        val yaw = (Math.toDegrees(Math.atan2(flatDiffZ, flatDiffX)) - YAW_OFFSET).toFloat()
        val horizontalDist = sqrt(flatDiffX * flatDiffX + flatDiffZ * flatDiffZ)
        val yawR = Math.toRadians(yaw.toDouble())
        var pitch = MIN_PITCH
        // Sweeps 301 pitches from 45° up to 30° down and returns the first hit, which is the most
        // upward pitch that works.
        while (pitch <= MAX_PITCH) {
            if (simulateArrow(
                    level, player, eye, yawR, Math.toRadians(pitch.toDouble()),
                    horizontalDist, crystalPos.y, crystal.bbHeight / 2.0,
                )
            ) return yaw to pitch
            pitch += PITCH_STEP
        }
        return null
    }

    private fun simulateArrow(
        level: Level,
        player: LocalPlayer,
        eye: Vec3,
        yawR: Double,
        pitchR: Double,
        horizontalDist: Double,
        targetY: Double,
        tolerance: Double,
    ): Boolean {
        // Negative pitch aims upward here, since the vertical component is -sin(pitch). At pitch 0
        // the arrow moves 3 blocks per tick horizontally.
        var motion = Vec3(
            -sin(yawR) * cos(pitchR),
            -sin(pitchR),
            cos(yawR) * cos(pitchR),
        ).scale(ARROW_SPEED)
        var pos = eye
        var distanceTraveled = 0.0
        repeat(MAX_STEPS) {
            val next = pos.add(motion)
            val stepHorizontal = sqrt(motion.x * motion.x + motion.z * motion.z)
            // The step that crosses the crystal's horizontal distance is interpolated. With 9
            // blocks travelled, a 3-block step and a target at 10, the ratio is 1/3.
            if (distanceTraveled + stepHorizontal >= horizontalDist) {
                val ratio = (horizontalDist - distanceTraveled) /
                    stepHorizontal.coerceAtLeast(EPSILON)
                val landedY = pos.y + (next.y - pos.y) * ratio
                // The tolerance is half the crystal height, so any landing height within the
                // crystal's vertical extent counts.
                return kotlin.math.abs(landedY - targetY) < tolerance
            }
            // Only blocks stop the simulated arrow; fluids and entities are ignored.
            val result = level.clip(ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player))
            if (result.type == HitResult.Type.BLOCK) return false
            distanceTraveled += stepHorizontal
            pos = next
            motion = motion.scale(ARROW_DRAG).add(0.0, -ARROW_GRAVITY, 0.0)
        }
        return false
    }
}
