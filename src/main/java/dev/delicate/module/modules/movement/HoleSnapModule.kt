package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.player.NeighborSelector
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec2
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class HoleSnapModule : Module(
    name = "HoleSnap",
    description = "Steers you into the nearest safe hole without touching your view",
    category = ModuleCategory.MOVEMENT,
    0,
) {

    val range = floatSetting("Range", "How far to look for a hole", 6f, 2f, 12f)
    val safeOnly = boolSetting("Safe Only", "Only holes whose floor and walls would survive a crystal", true)
    private val doubles = boolSetting("Doubles", "Also two-block holes", false)
    val maxDrop = intSetting("Max Drop", "How far below your feet a hole may be", 3, 0, 5)
    val maxRise = intSetting("Max Rise", "How far above your feet a hole may be", 1, 0, 2)
    val arrive = floatSetting("Arrive", "How close to the centre counts as arrived", 0.35f, 0.1f, 1f)
    val stopSprint = boolSetting("Stop Sprint", "Release sprint on the last two blocks so you do not slide past", true)
    val autoDisable = boolSetting("Auto Disable", "Turn off once you are standing in a hole", true)
    private val jump = boolSetting("Jump", "Jump over a block in the way, or up into a raised hole", true)
    private val timeout = intSetting("Timeout", "Seconds to try before giving up. 0 never gives up", 4, 0, 10)

    /** The hole we are walking towards */
    var target: BlockPos? = null
        private set
    private var tickCounter = 0
    private var enabledAt = 0L

    override fun onEnable() {
        target = null
        tickCounter = RETARGET_INTERVAL
        enabledAt = System.currentTimeMillis()
        EventBus.register(this, MinecraftUpdateEvent::class) { handleTick(it) }
        EventBus.register(this, MovementInputEvent::class) { handleMove(it) }
    }

    override fun onDisable() = run { target = null }

    override fun handleEvent(event: GameEventType) = run { target = null }

    /** Turn a world-space direction into the forward/strafe the vanilla input reader produces */
    private fun steerTowards(player: LocalPlayer, pos: BlockPos, move: MovementInputEvent) {
        val dx = pos.x + 0.5 - player.x
        val dz = pos.z + 0.5 - player.z
        val distance = sqrt(dx * dx + dz * dz)
        if (distance <= arrive.value) {
            move.moveForward = 0f
            move.moveStrafe = 0f
            move.isSprinting = false
            return
        }
        if (stopSprint.value && distance < SPRINT_RELEASE_DISTANCE) move.isSprinting = false

        val renderYaw = RotationManager.getRenderYaw(player)
        val yaw = Math.toRadians(renderYaw.toDouble())
        val sin = sin(yaw)
        val cos = cos(yaw)
        val forward = ((dx * cos + dz * sin) / distance).toFloat()
        val strafe = ((dz * cos - dx * sin) / distance).toFloat()

        val neighbor = NeighborSelector.INSTANCE.nearest(
            forward,
            strafe,
            renderYaw,
            renderYaw
        ) ?: return
        val v = Vec2(neighbor.dx.toFloat(), neighbor.dz.toFloat()).normalized()
        move.moveStrafe = v.x
        move.moveForward = v.y
    }

    private fun isStandingInHole(world: Level, player: LocalPlayer): Boolean =
        isSafeHole(world, player.blockPosition())

    private fun isValidTarget(world: Level, player: LocalPlayer, pos: BlockPos): Boolean {
        if (!isSafeHole(world, pos)) return false
        val dx = pos.x + 0.5 - player.x
        val dz = pos.z + 0.5 - player.z
        return dx * dx + dz * dz <= range.value * range.value
    }

    private fun isSafeHole(
        world: Level,
        pos: BlockPos
    ): Boolean {
        if (if (safeOnly.value) SafeSpots.isSurroundedByObsidian(world, pos) else SafeSpots.isFullyEnclosed(world, pos)) return true
        if (!doubles.value) return false
        val mate = SafeSpots.findHoleEntrance(world, pos) ?: return false

        if (!safeOnly.value) return true
        return hasSafeStep(world, pos, mate) && hasSafeStep(world, mate, pos)
    }

    /** The floor under [from] and every side of it not facing [towards] must be blast resistant */
    private fun hasSafeStep(
        world: Level,
        from: BlockPos,
        towards: BlockPos
    ): Boolean {
        if (!SafeSpots.isBlastResistant(world.getBlockState(from.below()))) return false
        for (direction in Direction.Plane.HORIZONTAL) {
            val side = from.relative(direction)
            if (side == towards) continue
            if (!SafeSpots.isBlastResistant(world.getBlockState(side))) return false
        }
        return true
    }

    /** Nearest hole within range, searched from [maxDrop] below to [maxRise] above the player's feet */
    private fun findNearestHole(world: Level, player: LocalPlayer): BlockPos? {
        val center = player.blockPosition()
        val range = this.range.value.toInt()
        val maxDistanceSq = (this.range.value * this.range.value).toDouble()
        var best: BlockPos? = null
        var bestDistance = Double.MAX_VALUE

        for (y in -maxDrop.value..maxRise.value) {
            for (dx in -range..range) {
                for (dz in -range..range) {
                    val x = center.x + dx
                    val ny = center.y + y
                    val z = center.z + dz
                    val cdx = x + 0.5 - player.x
                    val cdz = z + 0.5 - player.z
                    val distance = cdx * cdx + cdz * cdz
                    if (distance > maxDistanceSq) continue
                    if (distance >= bestDistance) continue
                    val pos = BlockPos(x, ny, z)
                    if (!isSafeHole(world, pos)) continue
                    if (!hasClearLine(world, center, pos)) continue
                    best = pos
                    bestDistance = distance
                }
            }
        }
        return best
    }

    /** False if a two-high wall stands on the straight line between the two positions */
    private fun hasClearLine(world: Level, from: BlockPos, to: BlockPos): Boolean {
        val steps = maxOf(abs(to.x - from.x), abs(to.z - from.z))
        if (steps == 0) return true
        for (i in 1 until steps) {
            val x = from.x + (to.x - from.x) * i / steps
            val z = from.z + (to.z - from.z) * i / steps
            val feet = BlockPos(x, from.y, z)
            if (SafeSpots.isSolid(world, feet) && SafeSpots.isSolid(
                    world,
                    feet.above()
                )
            ) return false
        }
        return true
    }

    private fun handleTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val world = event.client.level ?: return

        if (isStandingInHole(world, player)) {
            target = null
            if (autoDisable.value) {
                disable()
            }
            return
        }
        if (timeout.value > 0 && System.currentTimeMillis() - enabledAt > timeout.value * TIMEOUT_UNIT_MS) {
            disable()
            return
        }

        target?.let { if (!isValidTarget(world, player, it)) target = null }

        tickCounter++
        if (tickCounter >= RETARGET_INTERVAL || target == null) {
            tickCounter = 0
            target = findNearestHole(world, player)
        }
    }

    private fun handleMove(event: MovementInputEvent) {
        val player = mc.player ?: return
        val hole = target ?: return
        steerTowards(player, hole, event)
        if (jump.value && event.hasMovement() && player.onGround() && player.horizontalCollision) {
            event.isJumping = true
        }
    }

    private companion object {
        /** Rescan this often, not every tick */
        const val RETARGET_INTERVAL = 4

        /** Distance under which Stop Sprint releases sprint */
        const val SPRINT_RELEASE_DISTANCE = 2.0

        const val TIMEOUT_UNIT_MS = 1000L
    }
}
