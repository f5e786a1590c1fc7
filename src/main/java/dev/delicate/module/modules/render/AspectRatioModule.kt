/*
 * Supplies the aspect ratio used to project the world. applyAspectRatio returns the window's own
 * ratio while the module is off; otherwise it uses the Custom slider or the preset's entry in a
 * table that shares its indexing with the preset names.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf

class AspectRatioModule : Module("AspectRatio", "Projects the world at a different aspect ratio than the window, as stretched resolutions do", ModuleCategory.RENDER) {
    val preset = enumSetting("Preset", presets, CUSTOM_INDEX, "A common ratio, or Custom to pick your own with the slider")
    val ratio = floatSetting("Ratio", "Width over height, 1.78 being 16:9", 1.78f, 0.5f, 4f).visibleIf { preset.value.toInt() == CUSTOM_INDEX }

    fun applyAspectRatio(original: Float): Float {
        if (!isEnabled) return original
        // Preset index 6 (21:9) reads 21/9, about 2.33; index 0 reads the slider instead of the
        // table's zero placeholder.
        val value = if (preset.value.toInt() == CUSTOM_INDEX) ratio.value else ratios[preset.value.toInt()]
        return if (value > 0f) value else original
    }

    private companion object {
        const val CUSTOM_INDEX = 0

        val presets = listOf("Custom", "4:3", "5:4", "1:1", "16:10", "16:9", "21:9", "32:9")

        // Width over height; entry 0 is the slider.
        val ratios = floatArrayOf(0f, 4f / 3f, 5f / 4f, 1f, 16f / 10f, 16f / 9f, 21f / 9f, 32f / 9f)
    }
}
