package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.rotation.RotationManager

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.phys.Vec3

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class FlightModule : Module(
    "Flight",
    "Free movement through the air",
    ModuleCategory.MOVEMENT,
    0
) {
    val mode = enumSetting(
        name = "Mode",
        description = "How the lift is produced",
        default = 1,
        options = listOf("Vanilla", "Motion", "Glide")
    )
    val speed = floatSetting(
        name = "Speed",
        description = "Horizontal blocks per tick",
        defaultValue = 0.5f,
        min = 0.05f,
        max = 3f
    )
    val verticalSpeed = floatSetting(
        name = "Vertical",
        description = "Vertical blocks per tick",
        defaultValue = 0.5f,
        min = 0.05f,
        max = 3f
    )
    val glideFall = floatSetting(
        name = "Glide Fall",
        description = "Constant descent per tick in Glide mode",
        defaultValue = 0.04f,
        min = 0.005f,
        max = 0.2f
    )
    val antiKick = boolSetting(
        name = "Anti Kick",
        description = "Drop briefly on an interval to reset the server's airborne counter",
        defaultValue = true
    )
    val kickDelay = intSetting(
        name = "Kick Delay",
        description = "Ticks between anti-kick dips",
        defaultValue = 20,
        min = 4,
        max = 80
    )
    val kickDrop = floatSetting(
        name = "Kick Drop",
        description = "How far a dip falls",
        defaultValue = 0.05f,
        min = 0.01f,
        max = 0.4f
    )
    val cancelFall = boolSetting(
        name = "Cancel Fall",
        description = "Keep fall distance at zero while flying",
        defaultValue = true
    )
    val groundDisable = boolSetting(
        name = "Ground Disable",
        description = "Turn off once you touch the ground again",
        defaultValue = false
    )

    private var wasMayFly = false
    private var wasFlying = false
    private var savedFlySpeed = 0.05f
    private var flightApplied = false
    private var abilitiesSaved = false
    private var tickCounter = 0

    override fun onEnable() {
        abilitiesSaved = false
        mc.player?.let { saveAbilities(it) }
        flightApplied = false
        tickCounter = 0
        EventBus.register<MovementInputEvent>(this) { onMotionEvent(it) }
    }

    override fun onDisable() {
        val player = mc.player
        if (player != null && flightApplied && abilitiesSaved) {
            player.abilities.mayfly = wasMayFly
            player.abilities.flying = wasFlying
            player.abilities.setFlyingSpeed(savedFlySpeed)
        }
        flightApplied = false
        abilitiesSaved = false
        tickCounter = 0
    }

    private fun saveAbilities(player: LocalPlayer) {
        wasMayFly = player.abilities.mayfly
        wasFlying = player.abilities.flying
        savedFlySpeed = player.abilities.flyingSpeed
        abilitiesSaved = true
    }

    private fun applyFlight(player: LocalPlayer) {
        flightApplied = true
        player.abilities.mayfly = true
        player.abilities.flying = true
        player.abilities.setFlyingSpeed(speed.value * 0.05f)
        if (!antiKick.value) return
        if (tickCounter % kickDelay.value != 0) return
        val v = player.deltaMovement
        player.deltaMovement = Vec3(v.x, -kickDrop.value.toDouble(), v.z)
    }

    private fun applyVerticalMotion(player: LocalPlayer, glideFallSpeed: Double?) {
        val jumping = mc.options.keyJump.isDown
        val sneaking = mc.options.keyShift.isDown
        val vertical: Double = when {
            jumping -> verticalSpeed.value.toDouble()
            sneaking -> -verticalSpeed.value.toDouble()
            glideFallSpeed != null -> -glideFallSpeed
            else -> 0.0
        }
        if (glideFallSpeed == null && antiKick.value && !jumping && !sneaking && tickCounter % kickDelay.value == 0) {
            val dip = -kickDrop.value.toDouble()
            val v = horizontalMotion(player, speed.value.toDouble())
            player.deltaMovement = Vec3(v.x, dip, v.z)
            return
        }
        val v = horizontalMotion(player, speed.value.toDouble())
        player.deltaMovement = Vec3(v.x, vertical, v.z)
    }

    private fun horizontalMotion(player: LocalPlayer, horizontal: Double): Vec3 {
        val keys = player.input.keyPresses
        var forward = 0.0
        if (keys.forward()) forward += 1.0
        if (keys.backward()) forward -= 1.0
        var strafe = 0.0
        if (keys.left()) strafe += 1.0
        if (keys.right()) strafe -= 1.0
        if (forward == 0.0 && strafe == 0.0) return Vec3.ZERO
        val length = sqrt(forward * forward + strafe * strafe)
        forward /= length
        strafe /= length
        forward *= horizontal
        strafe *= horizontal
        val yawRad = Math.toRadians(RotationManager.getRenderYaw(player).toDouble())
        val sin = sin(yawRad)
        val cos = cos(yawRad)
        return Vec3(strafe * cos - forward * sin, 0.0, forward * cos + strafe * sin)
    }

    private fun onMotionEvent(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (!abilitiesSaved) saveAbilities(player)

        if (groundDisable.value && tickCounter > 0 && player.onGround()) {
            disable()
            return
        }

        tickCounter++
        if (cancelFall.value) player.fallDistance = 0.0
        when (mode.value) {
            0 -> applyFlight(player)
            1 -> applyVerticalMotion(player, null)
            else -> applyVerticalMotion(player, glideFall.value.toDouble())
        }
    }
}
