package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.util.combat.Holes
import dev.delicate.util.player.MovementFix
import dev.delicate.util.rotation.RotationManager

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec2

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Finds the nearest hole and walks the player into it by steering the
 * movement input, without touching the view.
 *
 * The target is rescanned every few ticks rather than locked in, and the
 * walk is re-aimed every tick because the bearing changes as the player moves.
 */
class HoleSnap : Module(
    "HoleSnap",
    "Steers you into the nearest safe hole without touching your view",
    Category.MOVEMENT,
    0
) {
    /** How far to look for a hole. */
    val range: FloatSetting = float("Range", "How far to look for a hole", 6f, 2f, 12f)

    /** Only holes whose floor and walls would survive a crystal. */
    val safeOnly: BooleanSetting = bool("Safe Only", "Only holes whose floor and walls would survive a crystal", true)

    /** Also accept two-block holes. */
    private val doubles: BooleanSetting = bool("Doubles", "Also two-block holes", false)

    /** How far below your feet a hole may be. */
    val maxDrop: IntSetting = int("Max Drop", "How far below your feet a hole may be", 3, 0, 5)

    /** How far above your feet a hole may be. */
    val maxRise: IntSetting = int("Max Rise", "How far above your feet a hole may be", 1, 0, 2)

    /** How close to the centre counts as arrived. */
    val arrive: FloatSetting = float("Arrive", "How close to the centre counts as arrived", 0.35f, 0.1f, 1f)

    /** Release sprint on the last two blocks. */
    val stopSprint: BooleanSetting = bool("Stop Sprint", "Release sprint on the last two blocks so you do not slide past", true)

    /** Turn off once standing in a hole. */
    val autoDisable: BooleanSetting = bool("Auto Disable", "Turn off once you are standing in a hole", true)

    /** Jump when blocked on the ground on the way in. */
    private val jump: BooleanSetting = bool("Jump", "Jump over a block in the way, or up into a raised hole", true)

    /** How long to keep trying before giving up (seconds, 0 = never). */
    private val timeout: IntSetting = int("Timeout", "Seconds to try before giving up. 0 never gives up", 4, 0, 10)

    /** The hole being walked to, or null while searching. */
    private var target: BlockPos? = null

    private var sinceScan = 0
    private var startedAt = 0L

    override fun onEnable() {
        target = null
        sinceScan = RESCAN_TICKS
        startedAt = System.currentTimeMillis()

        EventBus.subscribe(this, PreTickEvent::class, 0) { event ->
            val player = event.mc.player ?: return@subscribe
            val world = event.mc.level ?: return@subscribe

            // Already standing in one: done.
            if (inHole(world, player)) {
                target = null
                if (autoDisable.value) disable()
                return@subscribe
            }

            if (timeout.value > 0 && System.currentTimeMillis() - startedAt > timeout.value.toLong() * MILLIS) {
                disable()
                return@subscribe
            }

            // Drop the held target once it no longer qualifies or is out of range.
            val held = target
            if (held != null && !stillValid(world, player, held)) target = null

            sinceScan++
            if (sinceScan >= RESCAN_TICKS || target == null) {
                sinceScan = 0
                target = findHole(world, player)
            }
        }

        EventBus.subscribe(this, MovementInputEvent::class, 0) { event ->
            val player = mc.player ?: return@subscribe
            val hole = target ?: return@subscribe
            steer(player, hole, event)

            if (jump.value && event.hasInput && player.onGround() &&
                player.horizontalCollision
            ) event.jump = true
        }
    }

    override fun onDisable() {
        target = null
    }

    override fun onReset(reason: ResetReason) {
        target = null
    }

    /** The hole being walked to, for an overlay. */
    fun currentTarget(): BlockPos? = target

    private fun steer(player: LocalPlayer, hole: BlockPos, event: MovementInputEvent) {
        val dx = hole.x + 0.5 - player.x
        val dz = hole.z + 0.5 - player.z
        val distance = sqrt(dx * dx + dz * dz)

        if (distance <= arrive.value) {
            // Arrived. Stop moving entirely.
            event.forward = 0f
            event.sideways = 0f
            event.sprint = false
            return
        }

        if (stopSprint.value && distance < SPRINT_CUTOFF) event.sprint = false

        val view = RotationManager.cameraYaw(player)

        // World-space heading to the hole, expressed in the frame a key
        // press is measured against.
        val yawRadians = Math.toRadians(view.toDouble())
        val sin = sin(yawRadians)
        val cos = cos(yawRadians)
        val wantStrafe = (dx * cos + dz * sin) / distance
        val wantForward = (dz * cos - dx * sin) / distance

        // Turn the heading into key input, then scale it to unit length.
        val keys = MovementFix.remap(wantStrafe.toFloat(), wantForward.toFloat(), view, view) ?: return
        val vector = Vec2(keys.strafe, keys.forward).normalized()

        event.sideways = vector.x
        event.forward = vector.y
    }

    /** The cell the player stands in, if it is a hole. */
    private fun inHole(world: Level, player: LocalPlayer): Boolean {
        val feet = player.blockPosition()
        return qualifies(world, feet)
    }

    /** A target must still be a hole, and still within reach. */
    private fun stillValid(world: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        if (!qualifies(world, pos)) return false
        val dx = pos.x + 0.5 - player.x
        val dz = pos.z + 0.5 - player.z
        return dx * dx + dz * dz <= range.value * range.value
    }

    private fun qualifies(world: Level, pos: BlockPos): Boolean {
        if (if (safeOnly.value) Holes.isSafe(world, pos) else Holes.isHole(world, pos)) return true
        if (!doubles.value) return false

        val partner = Holes.doublePartner(world, pos) ?: return false
        return !safeOnly.value || (resistantShell(world, pos, partner) && resistantShell(world, partner, pos))
    }

    /** Floor and every wall there is, except the one joining the pair. */
    private fun resistantShell(world: Level, cell: BlockPos, partner: BlockPos): Boolean {
        if (!Holes.blastResistant(world.getBlockState(cell.below()))) return false
        for (side in Direction.Plane.HORIZONTAL) {
            val pos = cell.relative(side)
            if (pos != partner && !Holes.blastResistant(world.getBlockState(pos))) return false
        }
        return true
    }

    /** The nearest reachable qualifying hole, or null. */
    private fun findHole(world: Level, player: LocalPlayer): BlockPos? {
        val origin = player.blockPosition()
        val reach = range.value.toInt()
        val reachSq = range.value * range.value
        var best: BlockPos? = null
        var bestDist = Double.MAX_VALUE

        for (dy in -maxDrop.value..maxRise.value) {
            for (dx in -reach..reach) {
                for (dz in -reach..reach) {
                    val pos = BlockPos(origin.x + dx, origin.y + dy, origin.z + dz)
                    val hx = pos.x + 0.5 - player.x
                    val hz = pos.z + 0.5 - player.z
                    val d = hx * hx + hz * hz
                    if (d > reachSq || d >= bestDist) continue
                    if (!qualifies(world, pos)) continue
                    if (!reachable(world, origin, pos)) continue

                    best = pos
                    bestDist = d
                }
            }
        }
        return best
    }

    /**
     * Whether a straight line from [from] to [to] at foot level is free of
     * two-high walls.
     *
     * Cheap and not exhaustive. It catches a wall between the player and the
     * hole rather than pathing properly around it.
     */
    private fun reachable(world: Level, from: BlockPos, to: BlockPos): Boolean {
        val steps = maxOf(
            kotlin.math.abs(to.x - from.x),
            kotlin.math.abs(to.z - from.z)
        )
        if (steps == 0) return true

        for (i in 1 until steps) {
            val x = from.x + (to.x - from.x) * i / steps
            val z = from.z + (to.z - from.z) * i / steps
            if (Holes.isSolid(world, BlockPos(x, from.y, z)) && Holes.isSolid(world, BlockPos(x, from.y + 1, z))) return false
        }
        return true
    }

    private companion object {
        const val RESCAN_TICKS = 4
        const val SPRINT_CUTOFF = 2.0
        const val MILLIS = 1000L
    }
}
