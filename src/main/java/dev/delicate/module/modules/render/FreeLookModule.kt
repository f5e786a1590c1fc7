/*
 * Frees the camera from the player's facing. onEnable stores the current yaw and pitch, optionally
 * switches to a third-person view and subscribes to tick events. handleMouseDelta then moves the
 * stored angles rather than the player. In Hold mode, the tick handler disables the module once
 * the bind is released. onDisable restores the previous camera type only if onEnable changed it.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.OptionSetting
import net.minecraft.client.CameraType
import net.minecraft.client.player.LocalPlayer
import net.minecraft.util.Mth

class FreeLookModule : Module("FreeLook", "Orbit the camera around you without turning your body", ModuleCategory.RENDER) {
    private val cameraSetting: OptionSetting = enumSetting("Camera", listOf("Back", "Front", "Keep"), default = 0, description = "Which view to switch to while it is on")
    val onlyPitch: BooleanSetting = boolSetting("Only Pitch", "Free the camera up and down only; turning left and right still turns you", default = false)
    private val modeSetting: OptionSetting = enumSetting("Mode", listOf("Toggle", "Hold"), default = 0, description = "Hold frees the camera only while the bind is held down")
    var savedYaw: Float = 0.0f
        private set
    var savedPitch: Float = 0.0f
        private set
    private var previousCameraType: CameraType? = null

    /**
     * Without a player there are no angles to store, so the module turns itself off at once.
     */
    override fun onEnable() {
        val player = this.mc.player
        if (player == null) {
            this.disable()
            return
        }
        this.savedYaw = player.yRot
        this.savedPitch = player.xRot
        val cameraType: CameraType? = when (this.cameraSetting.value) {
            0 -> CameraType.THIRD_PERSON_BACK
            1 -> CameraType.THIRD_PERSON_FRONT
            else -> null
        }
        // previousCameraType is recorded only when the view actually changes. With Keep, or when
        // the view already matches, onDisable leaves the camera as it is.
        if (cameraType != null && this.mc.options.cameraType != cameraType) {
            this.previousCameraType = this.mc.options.cameraType
            this.mc.options.cameraType = cameraType
        }
        EventBus.register(this, MinecraftTickEvent::class, 0) { event: MinecraftTickEvent ->
            onCameraEvent(
                this, event
            )
        }
    }

    // Without a valid bind the camera counts as held
    private fun isBindActive(): Boolean {
        val key: Int = this.keyCode
        return if (!KeyBinds.isValid(key)) {
            true
        } else KeyBinds.isPressed(key)
    }

    override fun onDisable() {
        val cameraType: CameraType? = this.previousCameraType
        if (cameraType != null) {
            this.mc.options.cameraType = cameraType
        }
        this.previousCameraType = null
    }

    // Returns false when only pitch is freed, so yaw still turns the player
    fun handleMouseDelta(dx: Double, dy: Double): Boolean {
        // In pitch-only mode dx is ignored, and savedYaw follows the player's real yaw, so the
        // stored yaw stays current if full free look is resumed.
        if (this.onlyPitch.value) {
            val player: LocalPlayer? = this.mc.player
            this.savedYaw = if (player != null) player.yRot else this.savedYaw
            // Each mouse unit moves the camera by 0.15 degrees. For example, dy of 100 adds 15,
            // and a savedPitch of 85 clamps to 90.
            this.savedPitch = Mth.clamp(this.savedPitch + (dy * 0.15).toFloat(), -90.0f, 90.0f)
            return false
        }
        // Yaw is not wrapped to any range, so it keeps growing with continued turning.
        this.savedYaw += (dx * 0.15).toFloat()
        this.savedPitch = Mth.clamp(this.savedPitch + (dy * 0.15).toFloat(), -90.0f, 90.0f)
        return true
    }

    fun getOnlyPitch(): Boolean {
        return this.onlyPitch.value
    }

    companion object {
        /**
         * Runs every tick. Mode index 1 is Hold. Because isBindActive returns true when there is
         * no valid bind, Hold mode without a bind never disables itself here.
         */
        private fun onCameraEvent(module: FreeLookModule, event: MinecraftTickEvent) {
            if (module.modeSetting.value == 1 && !module.isBindActive()) {
                module.disable()
            }
        }
    }
}
