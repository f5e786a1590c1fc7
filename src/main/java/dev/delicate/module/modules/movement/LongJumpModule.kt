package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager
import net.minecraft.world.phys.Vec3
import kotlin.math.max

class LongJumpModule : Module(
    name = "LongJump",
    description = "Jump much further (not Grim)",
    category = ModuleCategory.MOVEMENT
) {
    private val modeSetting = enumSetting(
        "Mode",
        listOf(MODE_BOOST, MODE_BURST, MODE_GLIDE),
        default = 0,
        description = "Boost sets one take-off speed; Burst starts faster and bleeds speed each tick; " +
            "Glide also slows the fall"
    )
    private val boostSetting = floatSetting(
        "Boost",
        "Speed in blocks per tick at take-off. A sprint jump is about 0.33",
        0.8f, 0.35f, 2.0f
    )
    private val decaySetting = visibleIf(
        floatSetting("Decay", "Share of the burst kept each tick in the air", 0.92f, 0.5f, 1.0f)
    ) { modeSetting.selected == MODE_BURST }
    private val fallSpeedSetting = visibleIf(
        floatSetting("Fall Speed", "Fastest you sink while gliding, in blocks per tick", 0.1f, 0f, 0.5f)
    ) { modeSetting.selected == MODE_GLIDE }
    private val autoJumpSetting = boolSetting(
        "Auto Jump",
        "Jump for you while you hold a movement key",
        false
    )
    private val autoDisableSetting = boolSetting(
        "Auto Disable",
        "Switch off after one boosted jump lands",
        true
    )
    private val setbackDisableSetting = boolSetting(
        "Setback Disable",
        "Switch off when the server pulls you back",
        true
    )

    private var boostPending = false
    private var burstActive = false
    private var boostSpeed = 0.0
    private var enabledAt = 0L

    override fun onEnable() {
        boostPending = false
        burstActive = false
        enabledAt = System.currentTimeMillis()
        EventBus.register<MovementInputEvent>(this) { applyLongJump(it) }
    }

    private fun applyLongJump(event: MovementInputEvent) {
        val player = mc.player ?: return

        // Switch off on a server correction made since enabling.
        if (setbackDisableSetting.value
            && CombatLatencyTracker.lastCorrectionTime > enabledAt
        ) {
            disable()
            return
        }

        if (player.isFallFlying
            || player.isPassenger
            || player.isInWater
            || player.isInLava
            || player.onClimbable()
        ) {
            boostPending = false
            burstActive = false
            return
        }

        if (burstActive && player.onGround()) {
            burstActive = false
            if (autoDisableSetting.value) {
                disable()
                return
            }
        }

        if (player.onGround()) {
            if (autoJumpSetting.value && event.hasMovement()) event.isJumping = true
            boostPending = event.isJumping && event.hasMovement()
            return
        }

        // Horizontal direction of the movement input relative to the player's yaw.
        val (dx, dz) = MotionUtil.getRotatedUnitVector(
            event.moveForward,
            event.moveStrafe,
            RotationManager.getRenderYaw(player)
        ) ?: return

        if (boostPending) {
            boostPending = false
            boostSpeed = max(boostSetting.value.toDouble(), MotionUtil.getHorizontalSpeed(player))
            MotionUtil.setHorizontalSpeed(player, dx, dz, boostSpeed)
            burstActive = true
            return
        }
        if (!burstActive) return

        when (modeSetting.selected) {
            MODE_BURST -> {
                // Only ever speed the player up.
                boostSpeed *= decaySetting.value.toDouble()
                if (boostSpeed > MotionUtil.getHorizontalSpeed(player)) {
                    MotionUtil.setHorizontalSpeed(player, dx, dz, boostSpeed)
                }
            }

            MODE_GLIDE -> {
                MotionUtil.setHorizontalSpeed(
                    player,
                    dx,
                    dz,
                    max(boostSetting.value.toDouble() * GLIDE_FACTOR, MotionUtil.getHorizontalSpeed(player))
                )
                val motion = player.deltaMovement
                if (motion.y < -fallSpeedSetting.value) {
                    player.deltaMovement = Vec3(motion.x, -fallSpeedSetting.value.toDouble(), motion.z)
                }
            }
        }
    }

    private companion object {
        const val MODE_BOOST = "Boost"
        const val MODE_BURST = "Burst"
        const val MODE_GLIDE = "Glide"

        /**
         * Share of the boost speed held while gliding.
         */
        const val GLIDE_FACTOR = 0.85
    }
}
