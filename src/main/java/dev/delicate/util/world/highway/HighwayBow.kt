package dev.delicate.util.world.highway

import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.MiningDriver
import dev.delicate.util.rotation.RotationManager
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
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

/**
 * Shoots End crystals on the highway ahead with a bow from the hotbar, once the crystal is
 * within shooting distance and a clear arrow path to it has been found.
 *
 * If a crystal is ahead but there is no bow with arrows, this is announced once and the
 * handler gives up the tick.
 */
class HighwayBow(
    private val owner: Any,
    private val cfg: HighwaySettings,
    private val course: HighwayCourse,
    private val driver: MiningDriver,
    private val rotationPriority: Int,
    private val slotPriority: Int,
    private val announce: (String) -> Unit,
) {
    /** Ticks the bow is held drawn; `-1` = inactive. */
    private var drawTicks = -1

    /** Ticks left before the next shot may be drawn. */
    private var shotCooldown = 0

    /** Whether the bow's hotbar slot has been requested and must be released again. */
    private var bowHeld = false

    /** Set once the missing-bow warning has been announced. */
    private var bowWarned = false

    /** Set once a crystal ahead is within 13 blocks; cleared by [reset]. */
    var hold = false

    val drawing: Boolean get() = drawTicks >= 0

    private val mc: Minecraft get() = Minecraft.getInstance()

    fun reset() {
        drawTicks = -1
        shotCooldown = 0
        hold = false
        bowWarned = false
        bowHeld = false
    }

    /** Counts the shot cooldown down; call once per tick. */
    fun tickCooldown() {
        if (shotCooldown > 0) shotCooldown--
    }

    /** The crystal handler. `true` while it takes the tick for aiming and shooting. */
    fun handle(world: Level, player: LocalPlayer): Boolean {
        val crystal = crystalAhead(world, player)
        if (crystal == null) {
            stopDrawing()
            releaseBow()
            return false
        }
        val dist = player.distanceTo(crystal)
        // Latched: set at under 13 blocks, before the bow check, so it holds even without a bow,
        // and only reset() clears it. Between 12 and 13 blocks it is set while a shot is still
        // allowed.
        if (dist < 13f) hold = true
        val bow = InventoryManager.findHotbarSlot(Items.BOW)
        // Slots 0 to 35 are the main inventory including the hotbar; the offhand is checked
        // separately.
        val ammo = (0 until 36).any { player.inventory.getItem(it).item is ArrowItem } ||
            player.offhandItem.item is ArrowItem
        if (bow < 0 || !ammo) {
            if (!bowWarned) {
                announce("End crystal on the road ahead and no bow with arrows: holding short of it.")
            }
            // Set on every call, so the warning goes out once per run until reset().
            bowWarned = true
            return false
        }
        // Outside the shooting range: stop drawing and put the bow down.
        if (dist < SAFE_SHOT_DISTANCE || dist > MAX_SHOT_DISTANCE) {
            stopDrawing()
            releaseBow()
            return false
        }
        // The bow slot stays requested here, since the crystal is still in range.
        val (yaw, pitch) = bowAim(world, player, crystal) ?: run {
            // No pitch in range gives a clear path to the crystal.
            stopDrawing()
            return false
        }
        driver.idle()
        InventoryManager.requestSlot(owner, bow, slotPriority + 1)
        bowHeld = true
        // The tick is still claimed while waiting for the slot switch or the cooldown; the
        // cooldown only counts down through tickCooldown().
        if (player.inventory.selectedSlot != bow || shotCooldown > 0) return true
        // Submitted every drawing tick so the aim follows the player as they move.
        RotationManager.submit(owner, yaw, pitch, rotationPriority + 1, 180f)
        if (drawTicks < 0) {
            // Start the draw only once per shot.
            mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
            drawTicks = 0
        }
        // The first drawing tick counts as 1, so the release comes on the 22nd tick at the
        // earliest.
        drawTicks++
        mc.options.keyUse.setDown(true)
        if (drawTicks >= FULL_DRAW_TICKS && RotationManager.isSettled(owner)) {
            // Release only once fully drawn and the rotation has settled on the aim.
            mc.gameMode?.releaseUsingItem(player)
            mc.options.keyUse.setDown(false)
            drawTicks = -1
            // No new draw starts for 30 ticks, counted down by tickCooldown().
            shotCooldown = SHOT_COOLDOWN_TICKS
        }
        return true
    }

    /** Release the hotbar slot requested for the bow. */
    private fun releaseBow() {
        if (!bowHeld) return
        bowHeld = false
        InventoryManager.releaseSlot(owner)
    }

    fun stopDrawing() {
        // A no-op when not drawing, so repeated calls leave the use key alone.
        if (drawTicks < 0) return
        drawTicks = -1
        mc.options.keyUse.setDown(false)
        val player = mc.player ?: return
        if (player.isUsingItem) mc.gameMode?.releaseUsingItem(player)
    }

    private fun crystalAhead(world: Level, player: LocalPlayer): EndCrystal? {
        // Crystals count if they are at most 1 block behind the player along the route and within
        // half the width plus 3 sideways; width 5 allows 5.5.
        val routeT = course.along(player.x, player.z)
        val halfWidth = cfg.width.value / 2.0 + CRYSTAL_MARGIN
        // The 24-block search box matches MAX_SHOT_DISTANCE.
        return world.getEntitiesOfClass(EndCrystal::class.java, player.boundingBox.inflate(24.0))
            .filter { course.along(it.x, it.z) > routeT - 1 && abs(course.lateral(it.x, it.z)) <= halfWidth }
            .minByOrNull { it.distanceToSqr(player) }
    }

    /**
     * A `(yaw, pitch)` shot at the crystal - null when no pitch in range reaches it.
     *
     * Each pitch is checked against a simulated arrow (speed 3.0 at full charge; drag 0.99 and
     * gravity 0.05 per tick) that is stopped by solid blocks.
     */
    private fun bowAim(world: Level, player: LocalPlayer, crystal: EndCrystal): Pair<Float, Float>? {
        // Shifted 0.1 below the eye, where the simulated arrow starts.
        val eye = Vec3(player.x, player.eyeY - ARROW_DROP, player.z)
        // Aimed at the crystal's vertical centre; half its height is the tolerance passed to
        // arrowHits, so a pass anywhere in its height counts.
        val target = crystal.position().add(0.0, crystal.bbHeight / 2.0, 0.0)
        val dx = target.x - eye.x
        val dz = target.z - eye.z
        // atan2 measures from +x, while yaw 0 faces +z, so a quarter turn is subtracted; a target
        // straight along +z gives yaw 0.
        val yaw = (Math.toDegrees(atan2(dz, dx)) - QUARTER_TURN).toFloat()
        val horizontal = sqrt(dx * dx + dz * dz)
        val yawRad = Math.toRadians(yaw.toDouble())
        // Negative pitch points upward, so the scan runs from 45° up to 30° down in 301 steps, and
        // the first clear pitch is the steepest upward one that reaches the target.
        var pitchF = MIN_PITCH
        while (pitchF <= MAX_PITCH) {
            if (arrowHits(world, player, eye, yawRad, Math.toRadians(pitchF.toDouble()),
                    horizontal, target.y, crystal.bbHeight / 2.0)) {
                return yaw to pitchF
            }
            pitchF += PITCH_STEP
        }
        return null
    }

    private fun arrowHits(
        world: Level,
        player: LocalPlayer,
        eye: Vec3,
        yawRad: Double,
        pitchRad: Double,
        horizontal: Double,
        targetY: Double,
        tolerance: Double,
    ): Boolean {
        var motion = Vec3(
            -sin(yawRad) * cos(pitchRad),
            -sin(pitchRad),
            cos(yawRad) * cos(pitchRad),
        ).scale(ARROW_SPEED)
        var pos = eye
        var travelled = 0.0
        repeat(ARROW_STEPS) {
            val next = pos.add(motion)
            // Only horizontal progress is measured, since the target is matched by horizontal
            // distance.
            val step = sqrt(motion.x * motion.x + motion.z * motion.z)
            if (travelled + step >= horizontal) {
                // Fraction of this segment before the target's distance: travelled 18, step 3,
                // horizontal 19.5 gives t = 0.5.
                val t = (horizontal - travelled) / step.coerceAtLeast(MIN_STEP)
                return abs(pos.y + (next.y - pos.y) * t - targetY) < tolerance
            }
            val hit = world.clip(
                ClipContext(pos, next, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)
            )
            if (hit.type == HitResult.Type.BLOCK) return false
            travelled += step
            pos = next
            // Drag is applied before gravity, in that order each tick.
            motion = motion.scale(ARROW_DRAG).add(0.0, -ARROW_GRAVITY, 0.0)
        }
        // The simulated arrow never reached the target's distance.
        return false
    }

    private companion object {
        /** Closer than this, no shot is taken. */
        const val SAFE_SHOT_DISTANCE = 12f

        /** Farther than this, no shot is taken. */
        const val MAX_SHOT_DISTANCE = 24f

        /** Extra lateral distance beyond half the road width that still counts as on the highway. */
        const val CRYSTAL_MARGIN = 3.0

        /** Ticks the bow is drawn before the shot is released. */
        const val FULL_DRAW_TICKS = 22

        /** Ticks to wait after a shot before drawing again. */
        const val SHOT_COOLDOWN_TICKS = 30

        /** Arrow speed per tick at full charge. */
        const val ARROW_SPEED = 3.0

        /** Downward acceleration of the simulated arrow per tick. */
        const val ARROW_GRAVITY = 0.05

        /** Share of the arrow's velocity kept each tick. */
        const val ARROW_DRAG = 0.99

        /** How far below the eye the simulated arrow starts. */
        const val ARROW_DROP = 0.1

        /** Ticks of flight simulated per candidate pitch. */
        const val ARROW_STEPS = 80

        /** Pitch range searched for a shot, in degrees. */
        const val MIN_PITCH = -45f
        const val MAX_PITCH = 30f

        /** Pitch search step, in degrees. */
        const val PITCH_STEP = 0.25f

        /** A quarter turn, in the degrees `atan2` works in. */
        const val QUARTER_TURN = 90.0

        /** Floor for the step length in the segment-progress division. */
        const val MIN_STEP = 1e-6
    }
}
