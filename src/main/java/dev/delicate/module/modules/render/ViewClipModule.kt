/*
 * Holds the third-person camera settings and answers queries from outside. thirdPersonDistance and
 * clippedDistance return the configured distance instead of the given default while enabled, and
 * clippedDistance also needs Clip on. scrollCamera lets the mouse wheel change that distance.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf

class ViewClipModule : Module(
    "ViewClip",
    "Third-person camera passes through blocks, at any distance",
    ModuleCategory.RENDER
) {
    private val clipSetting = boolSetting("Clip", "Let the camera pass through blocks instead of stopping at them", true)
    private val distanceSetting = floatSetting("Distance", "How far behind you the third-person camera sits", 4.0f, 1.0f, 20.0f)
    private val scrollSetting = boolSetting("Scroll", "In third person, the mouse wheel moves the camera in and out instead of changing slot", true)
    private val scrollKeySetting = keybindSetting(
        "Scroll Key",
        "Hold to scroll the camera; unbound, the wheel always does it in third person"
    ).visibleIf { scrollSetting.value }

    fun thirdPersonDistance(default: Float): Float = if (isEnabled) distanceSetting.value else default

    /**
     * Returns true only when it applied the wheel step. A positive delta moves the camera in: from
     * 4.0, delta 1 gives 3.5 and delta -2 gives 5.0. The result is held within the setting's
     * bounds.
     */
    fun scrollCamera(delta: Double): Boolean {
        if (!isEnabled || !scrollSetting.value || delta == 0.0 || mc.gui.screen() != null) return false
        if (mc.options.cameraType.isFirstPerson) return false
        // with a bound scroll key, the wheel only moves the camera while that key is held
        if (scrollKeySetting.bound && !scrollKeySetting.held) return false
        distanceSetting.value = (distanceSetting.value - delta.toFloat() * SCROLL_STEP)
            .coerceIn(distanceSetting.min, distanceSetting.max)
        return true
    }

    fun clippedDistance(default: Float): Float = if (isEnabled && clipSetting.value) distanceSetting.value else default

    private companion object {
        const val SCROLL_STEP = 0.5f
    }
}
