package dev.delicate.module.modules.render

import dev.delicate.event.GameEventType
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.visibleIf
import kotlin.math.abs
import kotlin.math.pow

/**
 * Zooms the view by easing the field of view in and out.
 *
 * The easing is driven by real time between frames, so it runs at the same
 * speed regardless of the framerate.
 */
class ZoomModule : Module("Zoom", "Eases the field of view in and out", ModuleCategory.RENDER) {

    /**
     * How far in, as a divisor of the normal field of view.
     */
    val level: FloatSetting = floatSetting("Level", "How far in, as a divisor of the normal field of view", 3f, 1.1f, 12f)
    private val mode = enumSetting("Mode", listOf("Toggle", "Hold"), 0, "Hold zooms only while the bind is held down")
    private val scroll = boolSetting("Scroll", "The mouse wheel zooms further in or out while zoomed, instead of changing slot", true)
    private val sensitivity = boolSetting(
        "Sensitivity", "Slow the mouse down by the zoom factor, so aiming stays as precise as at normal view", true,
    )
    /**
     * Vanilla's `smoothCamera` while zoomed; the previous value is restored when
     * the module is disabled.
     */
    private val cinematic = boolSetting("Cinematic", "Use vanilla's smoothed camera while zoomed", false)
    val smooth: BooleanSetting = boolSetting("Smooth", "Ease in and out instead of snapping", true)
    val speed: FloatSetting = floatSetting("Speed", "How quickly the ease runs", 0.35f, 0.05f, 1f)
        .visibleIf { smooth.value }

    private var current = 1f
    private var lastNanos = 0L
    private var savedSmoothCamera: Boolean? = null

    override fun onEnable() {
        lastNanos = System.nanoTime()
        if (cinematic.value) {
            savedSmoothCamera = mc.options.smoothCamera
            mc.options.smoothCamera = true
        }
    }

    override fun onDisable() {
        // Not current = 1: the ease keeps running while disabled, so zooming
        // out eases back to normal instead of cutting to it.
        lastNanos = System.nanoTime()
        // Only restores a value that onEnable saved, so the player's own setting is left alone
        // when Cinematic was off.
        savedSmoothCamera?.let { mc.options.smoothCamera = it }
        // Cleared so a later disable does not restore a stale value.
        savedSmoothCamera = null
    }

    /**
     * Handles a mouse wheel notch while zoomed, stepping the zoom level.
     *
     * @return true if the wheel was ours and must not reach the hotbar
     */
    fun onScroll(amount: Double): Boolean {
        if (amount == 0.0) return false

        // With a screen open, the wheel belongs to the screen.
        if (!isEnabled || !scroll.value || mc.gui.screen() != null) return false

        val step = if (amount > 0) SCROLL_STEP else 1f / SCROLL_STEP
        // One notch in from 3 gives 3.45 and one notch out gives about 2.61, always kept within
        // the setting's range.
        level.value = (level.value * step).coerceIn(level.min, level.max)
        return true
    }

    /**
     * The factor to scale mouse movement by, at the current zoom.
     *
     * 1 when there is nothing to compensate for, so the caller can multiply
     * unconditionally.
     */
    val fovScale: Double get() =
        if (sensitivity.value && current > 1f) 1.0 / current else 1.0

    override fun handleEvent(event: GameEventType) {
        // Start the ease over from the normal view.
        current = 1f
        lastNanos = 0L
    }

    /**
     * The field of view to render with.
     *
     * @param vanillaFov the field of view after every other modifier has applied
     * @return [vanillaFov] over the zoom target, eased
     */
    fun apply(vanillaFov: Float): Float {
        // Hold is the bind held down, and goes the instant it isn't.
        if (isEnabled && mode.value == 1 && !bindHeld()) disable()

        // Disabled still targets 1 rather than returning early, so zooming out eases back too; the
        // floor keeps the zoom from ever widening the view.
        val target = if (isEnabled) level.value.coerceAtLeast(1f) else 1f

        if (!smooth.value) {
            // Current is kept up to date so that switching Smooth back on eases from the zoom
            // actually shown.
            current = target
            return vanillaFov / current
        }

        val now = System.nanoTime()
        // Zero means there is no previous frame, so the first frame measures no elapsed time and
        // does not jump.
        if (lastNanos == 0L) lastNanos = now

        // Clamped, so a framerate hitch does not jump the ease.
        val elapsed = ((now - lastNanos) / 1e9).coerceIn(0.0, MAX_STEP_SECONDS)
        lastNanos = now

        // speed is the fraction of the remaining distance covered per elapsed
        // 1/60th of a second.
        val factor = 1.0 - (1.0 - speed.value).pow(elapsed * RATE)
        // At speed 0.35 a 1/60 s frame gives factor 0.35, and a 1/30 s frame gives 1 - 0.65² ≈
        // 0.58, the same as two 1/60 s frames in a row.
        current += ((target - current) * factor).toFloat()

        // Settle exactly once close, so the loop is not left asymptotically
        // approaching an endpoint it will never reach.
        if (abs(target - current) < SETTLE) current = target

        return vanillaFov / current.coerceAtLeast(1f)
    }

    /**
     * Whether the bind is held down. A cleared bind counts as held, so Hold mode
     * does not switch the zoom off straight away.
     */
    private fun bindHeld(): Boolean {
        val key = keyCode
        return !KeyBinds.isValid(key) || KeyBinds.isPressed(key)
    }

    private companion object {
        /** The factor one scroll notch steps the zoom by. */
        const val SCROLL_STEP = 1.15f

        /** Longest frame the ease will integrate over, in seconds. */
        const val MAX_STEP_SECONDS = 0.1

        /** The rate [speed] is defined against. */
        const val RATE = 60.0

        /** Close enough to call it there. */
        const val SETTLE = 0.001f
    }
}
