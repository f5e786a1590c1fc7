package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.rotation.RotationManager
import kotlin.random.Random

/**
 * Rotates the body independently of where the camera points, so other players
 * see one thing and the player sees another.
 */
class AntiAim : Module(
    "AntiAim",
    "Spins or jitters the rotation other players see, without moving your camera",
    ModuleCategory.MISC,
) {

    private val yawMode =
        enumSetting("Yaw", listOf("Spin", "Jitter", "Backwards", "Random", "Off"), 0, "What your body does")

    private val spinSpeed =
        floatSetting("Spin Speed", "Degrees per tick", 30f, 5f, 90f)
            .visibleIf { yawMode.value == YAW_SPIN }

    private val jitterAngle =
        floatSetting("Jitter Angle", "Degrees either side of your view", 45f, 5f, 90f)
            .visibleIf { yawMode.value == YAW_JITTER }

    private val pitchMode =
        enumSetting(
            "Pitch",
            listOf("Keep", "Down", "Up", "Zero", "Jitter", "Random"),
            1,
            "What your head does",
        )

    private val pauseInteract = boolSetting(
        "Pause Interact",
        "Look where you look while attacking or using an item",
        true,
    )

    private var spinYaw = 0f

    private var jitterSide = false

    private var holdTicks = 0

    override fun onEnable() {
        spinYaw = mc.player?.yRot ?: 0f
        holdTicks = 0
        EventBus.register(this, MinecraftUpdateEvent::class) { handleTick(it) }
    }

    override fun onDisable() {
        RotationManager.removeTarget(this)
    }

    private fun handleTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val actualYaw = RotationManager.getRenderYaw(player)
        val actualPitch = RotationManager.getRenderPitch(player)

        if (pauseInteract.value && isInteracting(player)) {
            holdTicks = PAUSE_TICKS
        }
        if (holdTicks > 0) {
            holdTicks--
            // Face where the player looks while interacting.
            RotationManager.updateTarget(this, actualYaw, actualPitch, ROTATION_PRIORITY, 180f)
            return
        }

        jitterSide = !jitterSide
        val yaw = when (yawMode.value) {
            YAW_SPIN -> {
                spinYaw += spinSpeed.value
                // Keeps the spin within a turn of where the player is looking.
                if (spinYaw - actualYaw > 360f) spinYaw -= 360f
                spinYaw
            }

            YAW_JITTER -> actualYaw + if (jitterSide) jitterAngle.value else -jitterAngle.value
            YAW_BACKWARDS -> actualYaw + 180f
            YAW_RANDOM -> actualYaw + Random.nextFloat() * 360f - 180f
            else -> actualYaw
        }

        val pitch = when (pitchMode.value) {
            PITCH_DOWN -> 90f
            PITCH_UP -> -90f
            PITCH_ZERO -> 0f
            PITCH_JITTER -> if (jitterSide) 90f else -90f
            PITCH_RANDOM -> Random.nextFloat() * 180f - 90f
            else -> actualPitch
        }

        RotationManager.updateTarget(this, yaw, pitch, ROTATION_PRIORITY, 180f)
    }

    private fun isInteracting(player: net.minecraft.client.player.LocalPlayer): Boolean {
        val options = mc.options
        return options.keyAttack.isDown || options.keyUse.isDown || player.isUsingItem
    }

    companion object {

        const val YAW_SPIN = 0

        const val YAW_JITTER = 1

        const val YAW_BACKWARDS = 2

        const val YAW_RANDOM = 3

        const val PITCH_DOWN = 1

        const val PITCH_UP = 2

        const val PITCH_ZERO = 3

        const val PITCH_JITTER = 4

        const val PITCH_RANDOM = 5

        private const val ROTATION_PRIORITY = -100

        private const val PAUSE_TICKS = 3
    }
}
