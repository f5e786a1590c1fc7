package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.vehicle.boat.AbstractBoat
import net.minecraft.world.phys.Vec3

/**
 * Speeds up the mount you control - a living mount or, optionally, a boat -
 * can force every horse jump to full charge, and can fly the mount while
 * you hold jump.
 */
class EntitySpeed : Module(
    name = "EntitySpeed",
    description = "Speed up, max-jump and fly horses, pigs, striders, camels and boats you control (not Grim)",
    category = ModuleCategory.MOVEMENT
) {
    private val speedSetting = floatSetting(
        "Speed",
        "Mount speed in blocks per tick. A fast horse is about 0.55",
        default = 0.8f, min = 0.1f, max = 3f
    )

    private val boatsSetting = boolSetting("Boats", "Also boats and rafts", default = true)

    private val onlyOnGroundSetting = boolSetting(
        "Only On Ground", "Leave the mount alone while it is in the air", default = false
    )

    private val maxJumpSetting = boolSetting(
        "Max Jump", "Every horse jump goes at full charge, however briefly you hold jump", default = false
    )

    private val flySetting = boolSetting(
        "Fly", "Hold jump to climb; let go to sink at Fall Speed", default = false
    )

    private val verticalSpeedSetting: FloatSetting = floatSetting(
        "Vertical Speed", "Blocks per tick Fly climbs at",
        default = 0.5f, min = 0.05f, max = 2f
    ).visibleIf { flySetting.value }

    private val fallSpeedSetting: FloatSetting = floatSetting(
        "Fall Speed", "Blocks per tick Fly sinks at with jump let go. 0 hovers",
        default = 0.05f, min = 0f, max = 1f
    ).visibleIf { flySetting.value }

    // Fly's cycle, counted while the mount is in the air. On the ground
    // the counter stays at zero
    private var airTicks = 0

    override fun onEnable() {
        onEvent<MovementInputEvent> { onMotion(it) }
    }

    /** 1 while Max Jump wants every jump charged to the full, null otherwise. */
    fun jumpChargeOverride(): Float? = if (isEnabled && maxJumpSetting.value) 1f else null

    /**
     * Sets the airborne mount's vertical motion: climbs while jumping,
     * otherwise sinks at Fall Speed, with a small dip every
     * [NUDGE_INTERVAL] ticks in the air.
     */
    private fun applyFlight(entity: Entity, jumping: Boolean) {
        if (entity.onGround()) {
            airTicks = 0
            return
        }
        airTicks++
        val dy = when {
            airTicks % NUDGE_INTERVAL == 0 -> -NUDGE_VELOCITY
            jumping -> verticalSpeedSetting.value.toDouble()
            else -> -fallSpeedSetting.value.toDouble()
        }
        val motion = entity.deltaMovement
        entity.deltaMovement = Vec3(motion.x, dy, motion.z)
    }

    private fun onMotion(event: MovementInputEvent) {
        val player = mc.player ?: return
        val mount = player.vehicle ?: return
        if (mount.controllingPassenger != player) return
        if (mount is AbstractBoat && !boatsSetting.value) return
        if (mount !is LivingEntity && mount !is AbstractBoat) return

        // Flight first: it has nothing to do with steering and must not wait
        // on the ground gate or the no-input gate below.
        if (flySetting.value) applyFlight(mount, event.isJumping)

        if (onlyOnGroundSetting.value && !mount.onGround()) return

        val isBoat = mount is AbstractBoat
        val strafe = if (isBoat) 0f else event.moveStrafe
        val yaw = if (isBoat) mount.yRot else RotationManager.getRenderYaw(player)
        val (dirX, dirZ) = MotionUtil.getRotatedUnitVector(event.moveForward, strafe, yaw) ?: return
        MotionUtil.setHorizontalSpeed(mount, dirX, dirZ, speedSetting.value.toDouble())
    }

    private companion object {
        // Airborne ticks between two of Fly's dips
        const val NUDGE_INTERVAL = 40

        // Downward velocity of each dip
        const val NUDGE_VELOCITY = 0.04
    }
}
