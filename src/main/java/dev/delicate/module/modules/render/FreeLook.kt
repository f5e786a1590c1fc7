package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.Binds
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.EnumSetting

import net.minecraft.client.CameraType
import net.minecraft.util.Mth

/**
 * FreeLook — orbit the camera around the player while the body keeps
 * its orientation. It switches to the chosen third-person view for the
 * duration and restores the previous view when turned off.
 */
class FreeLook : Module("FreeLook", "Orbit the camera around you without turning your body", Category.RENDER) {
    private val perspective: EnumSetting = enum("Camera", listOf("Back", "Front", "Keep"), 0, "Which view to switch to while it is on")
    private val onlyPitch: BooleanSetting = bool("Only Pitch", "Free the camera up and down only; turning left and right still turns you", false)
    private val mode: EnumSetting = enum("Mode", listOf("Toggle", "Hold"), 0, "Hold frees the camera only while the bind is held down")

    /** Free-look camera angles. */
    var yaw: Float = 0f
        private set
    var pitch: Float = 0f
        private set

    private var savedPerspective: CameraType? = null

    override fun onEnable() {
        // Without a player there is no body to orbit, so the module turns itself straight off.
        val player = mc.player ?: run { disable(); return }
        yaw = player.yRot
        pitch = player.xRot
        val target = when (perspective.value) {
            0 -> CameraType.THIRD_PERSON_BACK
            1 -> CameraType.THIRD_PERSON_FRONT
            else -> null
        }
        // The old view is saved only when this actually changes it, so disabling restores nothing
        // after Keep or when already in that view.
        if (target != null && mc.options.cameraType != target) {
            savedPerspective = mc.options.cameraType
            mc.options.cameraType = target
        }
        EventBus.subscribe(this, ClientTickEvent::class, 0) {
            // Hold mode: turn off once the bind is no longer held.
            if (mode.value == 1 && !bindHeld()) {
                disable()
            }
        }
    }

    /** True when the bound key is currently held (no bind counts held). */
    private fun bindHeld(): Boolean {
        val key = this.key
        // With no valid bind, the key counts as held, so Hold mode never turns itself off.
        if (!Binds.isValid(key)) return true
        return Binds.isDown(key)
    }

    override fun onDisable() {
        savedPerspective?.let { mc.options.cameraType = it }
        // Cleared so a later enable cannot restore a stale view.
        savedPerspective = null
    }

    /**
     * Applies one cursor movement to the free-look angles; returns true
     * when the body yaw must not follow.
     */
    fun applyLook(dx: Double, dy: Double): Boolean {
        if (onlyPitch.value) {
            // Yaw tracks the body here and false is returned, so turning left and right still
            // turns the player.
            yaw = mc.player?.yRot ?: yaw
            // Each cursor unit moves 0.15 degrees, so dy 100 gives 15 degrees. Pitch is held
            // within ±90.
            pitch = Mth.clamp(pitch + (dy * 0.15).toFloat(), -90f, 90f)
            return false
        }
        // Yaw is never wrapped and can grow past 360.
        yaw += (dx * 0.15).toFloat()
        pitch = Mth.clamp(pitch + (dy * 0.15).toFloat(), -90f, 90f)
        return true
    }

    val onlyPitchMode: Boolean
        get() = onlyPitch.value
}
