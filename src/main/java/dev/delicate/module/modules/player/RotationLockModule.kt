package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import net.minecraft.util.Mth
import kotlin.math.roundToInt

/**
 * Locks the yaw and/or pitch to a fixed angle or to the nearest step.
 */
public class RotationLockModule : Module(
    name = "RotationLock",
    description = "Locks your yaw and pitch to a fixed angle or the nearest step",
    category = ModuleCategory.PLAYER
) {
    private val yawLock = boolSetting("Yaw", "Lock the heading", true)
    private val yawStep = floatSetting(
        "Yaw Step",
        "Round the heading to this many degrees; 45 is the eight highway directions",
        45f, 1f, 90f
    ).visibleIf { yawStepVisible() }
    private val customYaw = boolSetting("Custom Yaw", "Hold one exact heading instead of the nearest step", false)
        .visibleIf { yawVisible() }
    private val yawAngle = floatSetting("Yaw Angle", "The heading to hold", 0f, -180f, 180f)
        .visibleIf { customYawVisible() }

    private val pitchLock = boolSetting("Pitch", "Lock the vertical angle", false)
    private val pitchStep = floatSetting("Pitch Step", "Round the pitch to this many degrees", 15f, 1f, 90f)
        .visibleIf { pitchStepVisible() }
    private val customPitch = boolSetting("Custom Pitch", "Hold one exact pitch", false)
        .visibleIf { pitchVisible() }
    private val pitchAngle = floatSetting("Pitch Angle", "The pitch to hold", 0f, -90f, 90f)
        .visibleIf { customPitchVisible() }

    private val hardLock = boolSetting("Hard", "The mouse cannot move a locked axis at all", false)

    /**
     * Whether the mouse is kept from moving the given axis: the module is on, Hard is set and the axis is locked.
     */
    fun isYawLocked(): Boolean = isEnabled && hardLock.value && yawLock.value
    fun isPitchLocked(): Boolean = isEnabled && hardLock.value && pitchLock.value

    override fun onEnable() {
        applyRotation()
        onEvent<MinecraftUpdateEvent> { applyRotation() }
    }

    private fun applyRotation() {
        val player = mc.player ?: return
        if (yawLock.value) {
            val target = if (customYaw.value) {
                yawAngle.value
            } else {
                snap(Mth.wrapDegrees(player.yRot), yawStep.value)
            }
            // Turn by the shortest way so the yaw stays continuous with the current value.
            val applied = player.yRot + Mth.wrapDegrees(target - player.yRot)
            player.yRot = applied
            player.yHeadRot = applied
        }
        if (pitchLock.value) {
            val target = if (customPitch.value) pitchAngle.value else snap(player.xRot, pitchStep.value)
            player.xRot = target.coerceIn(-90f, 90f)
        }
    }

    private fun snap(value: Float, step: Float): Float = (value / step).roundToInt() * step

    private fun yawStepVisible(): Boolean = yawLock.value && !customYaw.value
    private fun yawVisible(): Boolean = yawLock.value
    private fun customYawVisible(): Boolean = yawLock.value && customYaw.value
    private fun pitchStepVisible(): Boolean = pitchLock.value && !customPitch.value
    private fun pitchVisible(): Boolean = pitchLock.value
    private fun customPitchVisible(): Boolean = pitchLock.value && customPitch.value
}
