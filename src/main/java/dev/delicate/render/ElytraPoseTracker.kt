/*
 * Tracks, per entity id, whether a player should be drawn in the fall-flying pose, and keeps the
 * last real elytra wing angles for when the game stops reporting fall-flying. applyElytraPose and
 * getEyeHeightOffset both go through stateFor, which recomputes a player's entry at most once per
 * player tick. Whether a player is tracked depends on the swappable lambdas, and all of them
 * default to false. Any event passed to onEvent clears every entry.
 */
package dev.delicate.render

import dev.delicate.DelicateMod
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.client.renderer.entity.state.HumanoidRenderState
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.player.Player
import kotlin.math.floor
import kotlin.math.max

object ElytraPoseTracker : EventListener {

    var localPredicate:  () -> Boolean = ::defaultLocalPredicate
    var localOverride:   () -> Boolean = ::defaultLocalOverride
    var remotePredicate: () -> Boolean = ::defaultRemotePredicate

    private class ElytraState {
        // Far in the past, so the staleness check starts out expired without overflowing
        var lastSeenTick = Int.MIN_VALUE / 2
        var flightStartTick = 0
        var flying = false
        var suppressed = false
        var rotX = MAX_ELYTRA_ROT
        var rotY = 0f
        var rotZ = MIN_ELYTRA_ROT
        /**
         * Tick of the last recompute; starting at Int.MIN_VALUE forces the first stateFor call to
         * evaluate.
         */
        var renderTick = Int.MIN_VALUE
    }

    private val states = HashMap<Int, ElytraState>()
    private const val STALE_TICKS   = 6
    /**
     * Squared horizontal speed per tick, so the threshold is 0.2 blocks per tick.
     */
    private const val MIN_SPEED_SQR = 0.04000000000000001

    private const val SCAN_DEPTH = 3

    private const val MIN_FALL_TICKS = 10f
    private const val MAX_ELYTRA_ROT = 0.2617994f
    private const val MIN_ELYTRA_ROT = -0.2617994f

    fun isElytraFlying(entity: Entity): Boolean {
        val state = states[entity.id] ?: return false
        return state.flying && !state.suppressed
    }

    private fun stateFor(player: Player): ElytraState? {
        val local = player === DelicateMod.mc.player

        val override = local && localOverride()
        // The local player is kept if either localPredicate or the override holds, and other
        // players only if remotePredicate holds; otherwise the entry is dropped, so isElytraFlying
        // returns false for them.
        if (if (local) !(localPredicate() || override) else !remotePredicate()) {
            states.remove(player.id)
            return null
        }

        val state = states.getOrPut(player.id) { ElytraState() }
        val tick = player.tickCount
        // A second call in the same tick, such as the pose and then the eye height, reuses the
        // first result.
        if (state.renderTick == tick) return state
        state.renderTick = tick

        val fallFlying = player.isFallFlying
        val moving = player.deltaMovement.horizontalDistanceSqr() >= MIN_SPEED_SQR
        // Without real fall-flying, the pose survives only within STALE_TICKS of the last real
        // sighting: if last seen at 100, tick 106 passes (6 is not greater than 6) and tick 107
        // fails.
        val flying = !(!fallFlying && tick - state.lastSeenTick > STALE_TICKS) &&
                (override || (moving && hasCollisionBelow(player)))

        if (flying && !state.flying) state.flightStartTick = tick
        state.flying = flying
        // Override-driven flight is hidden from isElytraFlying while the pose is still applied.
        state.suppressed = override

        // Wing angles are sampled at partial tick 1 so they can be replayed once real fall-flying
        // ends.
        if (fallFlying) {
            state.lastSeenTick = tick
            val anim = player.elytraAnimationState
            state.rotX = anim.getRotX(1f)
            state.rotY = anim.getRotY(1f)
            state.rotZ = anim.getRotZ(1f)
        }

        if (!flying && !fallFlying && tick - state.lastSeenTick > STALE_TICKS) {
            states.remove(player.id)
        }

        return state
    }

    fun applyElytraPose(entity: Entity, state: HumanoidRenderState, f1: Float) {
        if (entity !is Player) return
        val s = stateFor(entity) ?: return
        if (!s.flying) return

        state.isFallFlying = true
        state.pose = Pose.FALL_FLYING
        state.isCrouching = false

        // While the game itself reports fall-flying, its own wing angles are left in place.
        if (!entity.isFallFlying) {
            state.elytraRotX = s.rotX
            state.elytraRotY = s.rotY
            state.elytraRotZ = s.rotZ
        }

        if (state is AvatarRenderState) {
            // Example: flight began at tick 100, now tick 103, f1 0.5 gives 3.5, raised to 10; max
            // keeps a larger existing value.
            val time = (entity.tickCount - s.flightStartTick + f1)
                .coerceAtLeast(MIN_FALL_TICKS)
            state.fallFlyingTimeInTicks =
                max(state.fallFlyingTimeInTicks, time)
        }
    }

    fun getEyeHeightOffset(player: Player, f1: Float): Double {
        val s = stateFor(player) ?: return 0.0
        if (!s.flying) return 0.0
        val eyeHeight = player.getDimensions(Pose.FALL_FLYING).eyeHeight()
        // Returns 0 when untracked or not flying, otherwise the fall-flying eye height minus f1.
        return (eyeHeight - f1).toDouble()
    }

    // Checks the block at the entity's feet and the three below it for any collision shape
    private fun hasCollisionBelow(entity: Entity): Boolean {
        val level = entity.level()
        val x = floor(entity.x).toInt()
        val z = floor(entity.z).toInt()
        val startY = floor(entity.y).toInt()
        val pos = BlockPos.MutableBlockPos()
        for (i in 0 until SCAN_DEPTH + 1) {
            pos.set(x, startY - i, z)
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty) return true
        }
        return false
    }

    override fun onEvent(event: GameEventType) {
        states.clear()
    }

    private fun defaultLocalPredicate(): Boolean = false
    private fun defaultLocalOverride(): Boolean = false
    private fun defaultRemotePredicate(): Boolean = false
}
