package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.mixin.accessor.LocalPlayerAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.client.CameraType
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.util.Mth

/**
 * Detaches the camera from the body and flies it with the movement keys while the
 * body stays where it was left.
 *
 * With [showBody] the view switches to [CameraType.THIRD_PERSON_BACK] so the body is
 * rendered. [freezeInput] zeroes the body's movement input and [holdPackets] drops
 * outgoing movement packets while the camera is detached. The camera is kept within
 * the maximum distance of the body and can snap back when the body takes damage or dies.
 */
class FreecamModule : Module(
    name = "Freecam",
    description = "Flies the camera around while your body stays put",
    category = ModuleCategory.RENDER,
    0,
) {

    val speed = floatSetting("Speed", "Camera blocks per tick", default = 1.0f, min = 0.1f, max = 5.0f)
    val vertical = floatSetting("Vertical", "Camera blocks per tick up and down", default = 1.0f, min = 0.1f, max = 5.0f)
    private val smoothing = floatSetting(
        "Smoothing",
        "How much the camera eases into a new speed. 0 is instant, 1 barely moves",
        default = 0.6f,
        min = 0f,
        max = 0.95f,
    )
    private val sensitivity = floatSetting("Sensitivity", "Mouse sensitivity multiplier while detached", default = 1.0f, min = 0.1f, max = 3.0f)
    private val maxDistance = intSetting(
        "Max Distance",
        "Blocks the camera may travel from your body. The client only loads chunks around your body, so past this you would be flying through unloaded void",
        default = 256, min = 16, max = 1024,
    )
    val showBody = boolSetting("Show Body", "Render your body where it was left", default = true)
    val freezeInput = boolSetting("Freeze Input", "Stop the body from moving", default = true)
    val holdPackets = boolSetting("Hold Packets", "Keep the server on your last position", default = true)
    private val sprintBoost = floatSetting(
        "Sprint Boost",
        "Speed multiplier while the sprint key is held",
        default = 2.5f,
        min = 1.0f,
        max = 6.0f,
    )
    private val disableOnDamage = boolSetting("Disable On Damage", "Snap back to your body the moment it takes damage", default = true)
    private val disableOnDeath = boolSetting("Disable On Death", "Snap back to your body when it dies", default = true)

    /**
     * Absorption is added in, so losing absorption hearts also counts as damage for the snap-back
     * check.
     */
    private var lastHealth = 0f

    // Camera position at the start of the current tick, used for interpolation.
    private var prevCamX = 0.0
    private var prevCamEyeY = 0.0
    private var prevCamZ = 0.0

    private var camX = 0.0
    private var camEyeY = 0.0
    private var camZ = 0.0

    private var velX = 0.0
    private var velY = 0.0
    private var velZ = 0.0

    var yaw = 0f
        private set
    var pitch = 0f
        private set

    var isActive = false
        private set

    private var savedCameraType: CameraType? = null

    override fun onEnable() {
        // With no player there is nothing to detach from, so the module switches itself off at
        // once.
        val player = mc.player ?: run { disable(); return }
        camX = player.x
        camEyeY = player.eyeY
        camZ = player.z
        prevCamX = camX
        prevCamEyeY = camEyeY
        prevCamZ = camZ
        yaw = player.yRot
        pitch = player.xRot
        velX = 0.0
        velY = 0.0
        velZ = 0.0
        // Baseline for the damage check in the tick listener. It is taken here so that health lost
        // before enabling is not counted.
        lastHealth = player.health + player.absorptionAmount
        isActive = true

        if (showBody.value) {
            // The camera type is saved only when it is changed. onDisable restores it whenever one
            // was saved, even if showBody was turned off in between.
            savedCameraType = mc.options.cameraType
            mc.options.cameraType = CameraType.THIRD_PERSON_BACK
        }

        EventBus.register<MovementInputEvent>(this, priority = 0) { event ->
            if (!freezeInput.value) return@register
            // Only the body's input is zeroed. The camera reads the keys straight from options, so
            // it still moves.
            event.moveForward = 0f
            event.moveStrafe = 0f
            event.isJumping = false
            event.isSprinting = false
            event.isSneaking = false
        }

        EventBus.register<PacketReplaceEvent>(this, priority = 0) { event ->
            if (!isActive || !holdPackets.value) return@register
            if (event.packet !is ServerboundMovePlayerPacket) return@register
            event.isCancelled = true
        }

        EventBus.register<MinecraftStopEvent>(this, priority = 0) { event ->
            val player = event.client.player ?: return@register

            // Death is checked before damage, so a death still snaps back when Disable On Damage
            // is off.
            if (disableOnDeath.value && player.isDeadOrDying) {
                disable()
                return@register
            }

            val health = player.health + player.absorptionAmount
            // The 0.01 margin ignores float noise. For example, 20.0 to 19.995 is not damage.
            // Healing simply raises the baseline.
            if (disableOnDamage.value && health < lastHealth - 0.01f) {
                lastHealth = health
                disable()
                return@register
            }
            lastHealth = health

            // The old position is copied before moving, so interpolation spans exactly this tick's
            // step.
            prevCamX = camX
            prevCamEyeY = camEyeY
            prevCamZ = camZ

            var targetDX = 0.0
            var targetDZ = 0.0
            var forward = 0.0
            var strafe = 0.0
            val options = event.client.options
            if (options.keyUp.isDown) forward += 1.0
            if (options.keyDown.isDown) forward -= 1.0
            if (options.keyLeft.isDown) strafe += 1.0
            if (options.keyRight.isDown) strafe -= 1.0

            if (forward != 0.0 || strafe != 0.0) {
                // Diagonal input is normalised. With forward 1 and strafe 1, dist is about 1.414,
                // so each axis gets about 0.707 of baseSpeed and diagonals are no faster.
                val dist = kotlin.math.sqrt(forward * forward + strafe * strafe)
                val sprintMul = if (options.keySprint.isDown) sprintBoost.value else 1f
                val baseSpeed = speed.value.toDouble() * sprintMul
                val moveForward = forward / dist * baseSpeed
                val moveStrafe = strafe / dist * baseSpeed

                // Movement follows the camera's own yaw, not the body's.
                val cameraYaw = yaw.toDouble()
                val rad = Math.toRadians(cameraYaw)
                val sin = kotlin.math.sin(rad)
                val cos = kotlin.math.cos(rad)
                // At yaw 0 (facing +Z), forward gives dz = +speed and left strafe gives dx =
                // +speed. At yaw 90, forward gives dx = -speed.
                targetDX = moveForward * -sin + moveStrafe * cos
                targetDZ = moveForward * cos + moveStrafe * sin
            }

            var targetDY = 0.0
            // Holding jump and sneak together cancels to zero.
            if (options.keyJump.isDown) targetDY += vertical.value.toDouble()
            if (options.keyShift.isDown) targetDY -= vertical.value.toDouble()

            // Exponential easing. With s = 0.6 and a target of 1.0, velocity goes 0.4, 0.64, 0.784
            // over three ticks. s is capped at 0.95, so it always converges, and s = 0 is instant.
            val s = smoothing.value
            velX = velX * s + targetDX * (1.0 - s)
            velY = velY * s + targetDY * (1.0 - s)
            velZ = velZ * s + targetDZ * (1.0 - s)

            camX += velX
            camEyeY += velY
            camZ += velZ

            // The clamp runs after moving and is measured from the body's eye position.
            clampToMaxDistance(player.x, player.eyeY, player.z)
        }
    }

    override fun handleEvent(event: GameEventType) {
        // Clearing isActive first makes onDisable skip the position resync.
        isActive = false
        disable()
    }

    override fun onDisable() {
        // The value is captured before clearing, because it decides whether to resync.
        val wasActive = isActive
        isActive = false

        savedCameraType?.let { mc.options.cameraType = it }
        savedCameraType = null

        if (!wasActive) return
        val player = mc.player ?: return
        resetPositionReminder(player)
    }

    private fun resetPositionReminder(player: LocalPlayer) {
        val accessor = player as LocalPlayerAccessor
        accessor.setPositionReminder(POSITION_REMINDER_TICKS)
        // NaN never equals any float, so the next tick sees the rotation as changed. Together with
        // the reminder at 20, this makes the body's position and rotation be re-sent after packets
        // were held.
        accessor.setYRotLast(Float.NaN)
    }

    private fun clampToMaxDistance(x: Double, y: Double, z: Double) {
        val maxDist = maxDistance.value.toDouble()
        val dx = camX - x
        val dy = camEyeY - y
        val dz = camZ - z
        val distance = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        // Example: with maxDist 256 and distance 512, the scale is 0.5, pulling the camera back to
        // 256 blocks along the same direction.
        if (distance <= maxDist || distance <= 1.0E-6) return
        val scale = maxDist / distance
        camX = x + dx * scale
        camEyeY = y + dy * scale
        camZ = z + dz * scale
    }

    fun rotateCamera(dx: Double, dy: Double) {
        // Yaw is left unbounded. Pitch is clamped to ±90 so the view cannot flip over.
        val scale = 0.15 * sensitivity.value.toDouble()
        yaw = (yaw + (dx * scale).toFloat())
        pitch = (pitch + (dy * scale).toFloat()).coerceIn(-90f, 90f)
    }

    /**
     * A partialTick of 0 gives the start-of-tick position and 1 gives the current one.
     */
    fun interpolatedX(partialTick: Float): Double = Mth.lerp(partialTick.toDouble(), prevCamX, camX)

    fun interpolatedEyeY(partialTick: Float): Double = Mth.lerp(partialTick.toDouble(), prevCamEyeY, camEyeY)

    fun interpolatedZ(partialTick: Float): Double = Mth.lerp(partialTick.toDouble(), prevCamZ, camZ)

    private companion object {
        const val POSITION_REMINDER_TICKS = 20
    }
}
