package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import net.minecraft.util.Mth
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Pins the yaw and/or pitch to a fixed angle or step, leaving the other axis fully
 * under your control. With Hard on, [blocksYaw] and [blocksPitch] report which axes
 * the mouse may not move.
 */
class RotationLock : Module("RotationLock", "Locks your yaw and pitch to a fixed angle or the nearest step", Category.PLAYER) {

	private val yaw = bool("Yaw", "Lock the heading", true)
	private val yawStep = float("Yaw Step", "Round the heading to this many degrees; 45 is the eight highway directions", 45f, 1f, 90f)
		.visibleWhen { yaw.value && !customYaw.value }
	private val customYaw = bool("Custom Yaw", "Hold one exact heading instead of the nearest step", false)
		.visibleWhen { yaw.value }
	private val yawAngle = float("Yaw Angle", "The heading to hold", 0f, -180f, 180f)
		.visibleWhen { yaw.value && customYaw.value }

	private val pitch = bool("Pitch", "Lock the vertical angle", false)
	private val pitchStep = float("Pitch Step", "Round the pitch to this many degrees", 15f, 1f, 90f)
		.visibleWhen { pitch.value && !customPitch.value }
	private val customPitch = bool("Custom Pitch", "Hold one exact pitch", false)
		.visibleWhen { pitch.value }
	private val pitchAngle = float("Pitch Angle", "The pitch to hold", 0f, -90f, 90f)
		.visibleWhen { pitch.value && customPitch.value }

	private val hard = bool("Hard", "The mouse cannot move a locked axis at all", false)

	override fun onEnable() {
		apply()
		// Apply once right away so the lock holds before the first pre-tick arrives.
		EventBus.subscribe(this, PreTickEvent::class, 0) { apply() }
	}

	/** True while Hard keeps the mouse off the yaw axis. */
	fun blocksYaw(): Boolean = enabled && hard.value && yaw.value

	/**
	 * True while Hard keeps the mouse off the pitch axis.
	 */
	fun blocksPitch(): Boolean = enabled && hard.value && pitch.value

	private fun apply() {
		val player = mc.player ?: return
		if (yaw.value) {
			// Move by the shortest wrapped delta from the current yaw, so the view never
			// turns the long way round across the 180 | -180 seam.
			val target = if (customYaw.value) yawAngle.value else snap(Mth.wrapDegrees(player.yRot), yawStep.value)
			// yRot stays unwrapped: at 350 with step 45, the wrapped -10 snaps to 0, and 350 + 10
			// gives 360 rather than jumping to 0.
			val next = player.yRot + Mth.wrapDegrees(target - player.yRot)
			player.yRot = next
			player.yHeadRot = next
		}
		if (pitch.value) {
			// Pitch does not wrap, so a raw snap is enough; the result is clamped to the valid range.
			val target = if (customPitch.value) pitchAngle.value else snap(player.xRot, pitchStep.value)
			// With step 50, a pitch of 90 snaps to 100, which this clamps back to 90.
			player.xRot = target.coerceIn(-90f, 90f)
		}
	}

	/**
	 * Rounds to the nearest multiple of step: snap(30, 45) is 45 and snap(20, 45) is 0.
	 */
	private fun snap(angle: Float, step: Float): Float = (angle / step).roundToInt() * step
}
