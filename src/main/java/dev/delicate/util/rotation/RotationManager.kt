package dev.delicate.util.rotation

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.phys.Vec2
import kotlin.math.abs

/**
 * Arbitrates the look that modules ask for. Each owner keeps one target, refreshed every tick it
 * still wants it; the highest priority wins. ClientEvents opens a spoof frame each tick a target
 * is active: the aim turns from where it was (or from the real look) toward the target by the
 * target's turn speed, and the player's rotation is set to the aim while modules run.
 */
object RotationManager : EventListener {
    /** This object, for callers that reach it through an instance. */
    val instance: RotationManager get() = this

    /** A target not refreshed for this many ticks is dropped. */
    private const val EXPIRE_TICKS = 2

    /** Degrees within which the aim counts as on target. */
    private const val STABLE_EPSILON = 1f

    private class Target(
        val owner: Any,
        var yaw: Float,
        var pitch: Float,
        var priority: Int,
        var turnSpeed: Float,
        var silent: Boolean,
        var instant: Boolean,
        var tick: Int,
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

    /** How movement is squared with a silent aim: SILENT steers by the camera, OFF applies aims openly. */
    enum class RotationMode { SILENT, OFF }

    var mode = RotationMode.SILENT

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

    /** Sets or refreshes [module]'s target look. [instant] skips the turn; [silent] leaves the camera where it is. */
    fun updateTarget(
        module: Any,
        yaw: Float,
        pitch: Float,
        priority: Int = 0,
        turnSpeed: Float = 180f,
        silent: Boolean = false,
        instant: Boolean = false,
    ) {
        val clampedPitch = pitch.coerceIn(-90f, 90f)
        val target = targets[module]
        if (target == null) {
            targets[module] = Target(module, yaw, clampedPitch, priority, turnSpeed, silent, instant, currentTick())
            return
        }
        target.yaw = yaw
        target.pitch = clampedPitch
        target.priority = priority
        target.turnSpeed = turnSpeed
        target.silent = silent
        target.instant = instant
        target.tick = currentTick()
    }

    /** Drops [module]'s target; with no target left the aim is handed back to the real look. */
    fun removeTarget(module: Any) {
        targets.remove(module)
        if (targets.isEmpty()) aiming = false
    }

    /** Whether a target is active, so ClientEvents should open a spoof frame this tick. */
    fun canSpoof(): Boolean {
        val tick = currentTick()
        targets.values.removeIf { tick - it.tick > EXPIRE_TICKS }
        if (targets.isEmpty()) aiming = false
        return activeTarget() != null
    }

    /** Opens the frame's yaw from the real [yaw] and turns the aimed yaw toward the active target. */
    fun setSpoofYaw(yaw: Float) {
        savedYaw = yaw
        val target = activeTarget() ?: return
        val from = if (aiming) aimX else yaw
        val delta = RotationMath.wrapDegrees(target.yaw - from)
        val turned = from + step(delta, target)
        if (turned != aimX) changeTick = currentTick()
        aimX = turned
    }

    /** Opens the frame's pitch from the real [pitch] and turns the aimed pitch toward the active target. */
    fun setSpoofPitch(pitch: Float) {
        val target = activeTarget() ?: return
        val from = if (aiming) aimY else pitch
        val turned = (from + step(target.pitch - from, target)).coerceIn(-90f, 90f)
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

    private fun step(delta: Float, target: Target): Float =
        if (target.instant) delta else delta.coerceIn(-target.turnSpeed, target.turnSpeed)

    private fun activeTarget(): Target? {
        var best: Target? = null
        for (target in targets.values) {
            if (best == null || target.priority > best.priority) best = target
        }
        return best
    }

    private fun followCamera() {
        val target = activeTarget() ?: return
        if (target.silent || !aiming) return
        val player = Minecraft.getInstance().player ?: return
        player.yRot = aimX
        player.xRot = aimY
    }

    override fun onEvent(event: GameEventType) {
        targets.clear()
        aiming = false
        hasSpoof = false
    }
}
