package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen

/**
 * A different world-projection ratio than the window gives.
 */
class AspectRatio : Module(
    "AspectRatio",
    "Projects the world at a different aspect ratio than the window, as stretched resolutions do",
    Category.RENDER,
) {
    private companion object {
        val PRESET_NAMES = listOf("Custom", "4:3", "5:4", "1:1", "16:10", "16:9", "21:9", "32:9")
        /**
         * Positions match PRESET_NAMES. The Custom slot's 0 is never read, since Custom takes the
         * slider value instead.
         */
        val PRESET_RATIOS = floatArrayOf(0f, 4f / 3f, 5f / 4f, 1f, 16f / 10f, 16f / 9f, 21f / 9f, 32f / 9f)

        const val CUSTOM = 0
    }

    val preset = enum("Preset", PRESET_NAMES, CUSTOM, "A common ratio, or Custom to pick your own with the slider")
    val ratio = float("Ratio", "Width over height, 1.78 being 16:9", default = 1.78f, min = 0.5f, max = 4f)
        .visibleWhen { preset.value == CUSTOM }

    /**
     * The ratio to project at, or [vanilla] when the real window is to be used.
     *
     * A ratio that is not positive falls back to [vanilla].
     */
    fun apply(vanilla: Float): Float {
        if (!enabled) return vanilla
        val chosen = if (preset.value == CUSTOM) ratio.value else PRESET_RATIOS[preset.value]
        // The fallback only triggers on a non-positive ratio. The slider's 0.5 minimum and every
        // preset are positive.
        return if (chosen > 0f) chosen else vanilla
    }
}
