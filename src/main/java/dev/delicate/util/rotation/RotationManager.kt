package dev.delicate.util.rotation

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.util.player.NeighborSelector
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.phys.Vec2
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Arbitrates the look that modules ask for. Each owner keeps one target, refreshed every tick it
 * still wants it; the highest priority wins. ClientEvents opens a spoof frame each tick a target
 * is active: the aim turns from where it was (or from the real look) toward the target by the
 * target's turn speed, eased by [smoothing] and [acceleration] and snapped to the mouse's steps
 * with [quantize], and the player's rotation is set to the aim while modules run. When the last
 * target ends, a silent aim is handed back to the real look at [restoreSpeed].
 */
object RotationManager : EventListener {
    /** This object, for callers that reach it through an instance. */
    val instance: RotationManager get() = this

    /** A target not refreshed for this many ticks is dropped. */
    private const val EXPIRE_TICKS = 2

    /** Degrees within which the aim counts as on target; a remaining turn this small is made in one step. */
    private const val STABLE_EPSILON = 1f

    /** A turn of this many degrees per tick reaches any look at once. */
    private const val FULL_TURN = 180f

    /** Share of the remaining turn a [smooth][updateTarget] target leaves for later ticks when [smoothing] is lower. */
    private const val SMOOTH_SHARE = 0.5f

    private class Target(
        val owner: Any,
        var yaw: Float,
        var pitch: Float,
        var priority: Int,
        var turnSpeed: Float,
        var silent: Boolean,
        var instant: Boolean,
        var tick: Int,
        var timeoutTicks: Int,
        var reset: Boolean,
        var allowJump: Boolean,
        var usePriority: Boolean,
        var smooth: Boolean,
    )

    private val targets = LinkedHashMap<Any, Target>()

    /** Set by ClientEvents while its spoof frame is open. Closing a frame for a non-silent target turns the camera too. */
    var hasSpoof = false
        set(value) {
            field = value
            if (!value) followCamera()
        }

    /** Aimed yaw and pitch; meaningful while [aimVector] is not null. */
    var aimX = 0f
        private set
    var aimY = 0f
        private set

    private var aiming = false

    /** The target applied in the last frame, whose options decide how its aim ends. */
    private var applied: Target? = null

    /** True while a silent aim is being handed back to the real look. */
    private var restoring = false

    /** True while an ended aim is to become the real look when the open frame closes. */
    private var keepLook = false

    /** Degrees the aim turned last frame on each axis, for [acceleration]. */
    private var yawSpeed = 0f
    private var pitchSpeed = 0f

    /**
     * How movement is squared with a silent aim: SILENT turns the keys so you keep steering by the
     * camera, STRICT leaves them to steer by the aim, OFF leaves movement alone (modules then aim openly).
     */
    enum class MoveFix { SILENT, STRICT, OFF }

    var moveFix = MoveFix.SILENT

    /** Snap every step to the mouse sensitivity's resolution. */
    var quantize = false

    /** Share of the remaining turn left for later ticks. */
    var smoothing = 0f

    /** Share of the turn speed a turn may gain each tick from a standstill; 1 turns at full speed at once. */
    var acceleration = 1f

    /** Degrees per tick when a silent aim is handed back to the real look. */
    var restoreSpeed = FULL_TURN

    /** Turn the head (seen in third person) to a silent aim, which is where the server has it. */
    var showRotation = false

    /** Back to plain rotations: no smoothing, ramp or mouse steps, aims handed back at once. */
    fun restoreDefaults() {
        moveFix = MoveFix.SILENT
        quantize = false
        smoothing = 0f
        acceleration = 1f
        restoreSpeed = FULL_TURN
        showRotation = false
    }

    /** The real yaw saved when the last spoof frame opened. */
    var savedYaw = 0f
        private set

    /** The tick the aim last moved. */
    private var changeTick = 0

    /** Whether a module's look is being applied instead of the real one. */
    val isRotating: Boolean
        get() = aiming

    /** The aim as (yaw, pitch), or null while no target has been applied. */
    val aimVector: Vec2?
        get() = if (aiming) Vec2(aimX, aimY) else null

    private fun currentTick(): Int = Minecraft.getInstance().player?.tickCount ?: 0

    /**
     * Sets or refreshes [module]'s target look. [instant] skips the turn; [silent] leaves the camera
     * where it is. The target lasts [timeoutTicks] ticks without a refresh. Without [reset], the
     * camera stays on the aim when the target ends instead of the aim going back to the camera.
     * [allowJump] lets jumps through while the aim is silent; with [usePriority] the target wins
     * over others of the same priority; a [smooth] target's turn is eased even while [smoothing] is off.
     */
    fun updateTarget(
        module: Any,
        yaw: Float,
        pitch: Float,
        priority: Int = 0,
        turnSpeed: Float = FULL_TURN,
        silent: Boolean = false,
        instant: Boolean = false,
        timeoutTicks: Int = EXPIRE_TICKS,
        reset: Boolean = true,
        allowJump: Boolean = false,
        usePriority: Boolean = false,
        smooth: Boolean = false,
    ) {
        val clampedPitch = pitch.coerceIn(-90f, 90f)
        restoring = false
        keepLook = false
        val target = targets[module]
        if (target == null) {
            targets[module] = Target(
                module, yaw, clampedPitch, priority, turnSpeed, silent, instant, currentTick(),
                timeoutTicks, reset, allowJump, usePriority, smooth,
            )
            return
        }
        target.yaw = yaw
        target.pitch = clampedPitch
        target.priority = priority
        target.turnSpeed = turnSpeed
        target.silent = silent
        target.instant = instant
        target.tick = currentTick()
        target.timeoutTicks = timeoutTicks
        target.reset = reset
        target.allowJump = allowJump
        target.usePriority = usePriority
        target.smooth = smooth
    }

    /** Drops [module]'s target; with no target left the aim is handed back to the real look. */
    fun removeTarget(module: Any) {
        targets.remove(module)
        if (targets.isEmpty()) endAim()
    }

    /** Whether a target is active or an aim is being handed back, so ClientEvents should open a spoof frame this tick. */
    fun canSpoof(): Boolean {
        val tick = currentTick()
        targets.values.removeIf { tick - it.tick > it.timeoutTicks }
        if (targets.isEmpty()) endAim()
        return activeTarget() != null || restoring
    }

    /** Whether the aim is still turning toward the active target. */
    fun isTargetMoving(): Boolean = aiming && activeTarget() != null && getTicksSinceChange() == 0

    /** Opens the frame's yaw from the real [yaw] and turns the aimed yaw toward the active target, or back to [yaw]. */
    fun setSpoofYaw(yaw: Float) {
        savedYaw = yaw
        val target = activeTarget()
        if (target == null) {
            if (restoring) aimX += handBack(RotationMath.wrapDegrees(yaw - aimX))
            return
        }
        val from = if (aiming) aimX else yaw
        val delta = RotationMath.wrapDegrees(target.yaw - from)
        val step = step(delta, target, yawSpeed)
        yawSpeed = abs(step)
        val turned = from + step
        if (turned != aimX) changeTick = currentTick()
        aimX = turned
    }

    /** Opens the frame's pitch from the real [pitch] and turns the aimed pitch toward the active target, or back to [pitch]. */
    fun setSpoofPitch(pitch: Float) {
        val target = activeTarget()
        if (target == null) {
            if (!restoring) return
            aimY = (aimY + handBack(pitch - aimY)).coerceIn(-90f, 90f)
            // Handed back once the aim is on the real look.
            if (abs(RotationMath.wrapDegrees(savedYaw - aimX)) <= STABLE_EPSILON && abs(pitch - aimY) <= STABLE_EPSILON) {
                restoring = false
                aiming = false
            }
            return
        }
        applied = target
        val from = if (aiming) aimY else pitch
        val step = step(target.pitch - from, target, pitchSpeed)
        pitchSpeed = abs(step)
        val turned = (from + step).coerceIn(-90f, 90f)
        if (turned != aimY || !aiming) changeTick = currentTick()
        aimY = turned
        aiming = true
    }

    /** The yaw the client shows and sends for [player]: the aim while one is applied, else the real look. */
    fun getRenderYaw(player: LocalPlayer): Float = if (aiming) aimX else player.yRot

    /** The pitch the client shows and sends for [player]: the aim while one is applied, else the real look. */
    fun getRenderPitch(player: LocalPlayer): Float = if (aiming) aimY else player.xRot

    /** Ticks since the aim last moved. */
    fun getTicksSinceChange(): Int = currentTick() - changeTick

    /** True when [module] holds the active target and the aim has reached it. */
    fun isStableFor(module: Any): Boolean {
        val target = activeTarget() ?: return false
        if (target.owner !== module || !aiming) return false
        return abs(RotationMath.wrapDegrees(target.yaw - aimX)) <= STABLE_EPSILON &&
            abs(target.pitch - aimY) <= STABLE_EPSILON
    }

    /** Whether another owner's target is the one applied, so [module] should leave the look to it. */
    fun shouldYieldTo(module: Any): Boolean {
        val target = activeTarget() ?: return false
        return target.owner !== module
    }

    /** Whether another owner's target above [priority] is the one applied, so a look [module] would send now must wait. */
    fun isOutranked(module: Any, priority: Int): Boolean {
        val target = activeTarget() ?: return false
        return target.owner !== module && target.priority > priority
    }

    private fun step(delta: Float, target: Target, lastSpeed: Float): Float =
        if (target.instant) quantized(delta)
        else turn(delta, target.turnSpeed, lastSpeed, if (target.smooth) max(smoothing, SMOOTH_SHARE) else smoothing)

    /**
     * One tick's turn of [delta] degrees at up to [cap] degrees: [share] ([smoothing]) leaves that much of
     * the way for later ticks (the last degree goes at once, so the turn arrives), [acceleration]
     * lets the turn grow from [lastSpeed] by only its share of [cap], and [quantize] snaps the step.
     */
    private fun turn(delta: Float, cap: Float, lastSpeed: Float, share: Float): Float {
        val size = abs(delta)
        val eased = max(size * (1f - share), min(size, STABLE_EPSILON))
        return quantized(sign(delta) * min(min(eased, cap), lastSpeed + acceleration * cap))
    }

    /** One tick's turn of [delta] degrees back to the real look, at [restoreSpeed]. */
    private fun handBack(delta: Float): Float = quantized(delta.coerceIn(-restoreSpeed, restoreSpeed))

    /** [step] rounded to a whole number of the mouse's smallest turns at the current sensitivity. */
    private fun quantized(step: Float): Float {
        if (!quantize) return step
        val f = Minecraft.getInstance().options.sensitivity().get().toFloat() * 0.6f + 0.2f
        val gcd = f * f * f * 8f * 0.15f
        return (step / gcd).roundToInt() * gcd
    }

    private fun activeTarget(): Target? {
        var best: Target? = null
        for (target in targets.values) {
            if (best == null || target.priority > best.priority ||
                target.priority == best.priority && target.usePriority && !best.usePriority
            ) {
                best = target
            }
        }
        return best
    }

    /**
     * The last target is gone: an open aim is dropped, a silent one goes back to the real look at
     * [restoreSpeed], or, for a target without reset, the real look takes the aim.
     */
    private fun endAim() {
        val last = applied
        if (!aiming || restoring || keepLook) return
        yawSpeed = 0f
        pitchSpeed = 0f
        when {
            last == null || !last.silent -> aiming = false
            !last.reset -> {
                keepLook = true
                if (!hasSpoof) followCamera()
            }
            restoreSpeed >= FULL_TURN -> aiming = false
            else -> restoring = true
        }
    }

    private fun followCamera() {
        val player = Minecraft.getInstance().player ?: return
        if (keepLook) {
            keepLook = false
            aiming = false
            player.yRot = aimX
            player.xRot = aimY
            return
        }
        val target = activeTarget() ?: return
        if (!aiming) return
        if (target.silent) {
            if (showRotation) player.yHeadRot = aimX
            return
        }
        player.yRot = aimX
        player.xRot = aimY
    }

    /** Listens for the movement keys, to square them with a silent aim. */
    fun registerListeners() {
        EventBus.register<MovementInputEvent>(EventBus.Priority.LOW) { fixMovement(it) }
    }

    /**
     * While a silent aim is applied and [moveFix] is on, a jump waits unless the target allows it,
     * and with [MoveFix.SILENT] the keys are turned to those that move, under the aim, nearest to
     * where they move under the camera.
     */
    private fun fixMovement(event: MovementInputEvent) {
        val target = activeTarget() ?: return
        if (!aiming || !target.silent || moveFix == MoveFix.OFF) return
        if (!target.allowJump) event.isJumping = false
        if (moveFix != MoveFix.SILENT) return
        val player = Minecraft.getInstance().player ?: return
        val keys = NeighborSelector.INSTANCE.nearest(event.moveStrafe, event.moveForward, player.yRot, aimX) ?: return
        event.moveStrafe = keys.dx.toFloat()
        event.moveForward = keys.dz.toFloat()
    }

    override fun onEvent(event: GameEventType) {
        targets.clear()
        aiming = false
        restoring = false
        keepLook = false
        applied = null
        yawSpeed = 0f
        pitchSpeed = 0f
        hasSpoof = false
    }
}
