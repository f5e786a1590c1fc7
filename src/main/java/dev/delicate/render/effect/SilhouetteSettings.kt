/*
 * Holds mutable style values that SilhouetteRenderer reads on each render call, where it clamps
 * most of them before upload.
 */
package dev.delicate.render.effect

import dev.delicate.module.setting.ModColor

class SilhouetteSettings {
    enum class PatternStyle { NONE, FLAT, GRADIENT, DOTS, STRIPES, GLINT }
    enum class ColorMode { STATIC, RAINBOW, WAVE, PULSE }

    var thickness: Float = 1.5f
    var softness: Float = 1f
    var falloff: Float = 8f
    var opacity: Float = 0.6f
    /**
     * Extra thickness and extra softness take effect only when both are positive.
     */
    var extraThickness: Float = 0f
    var extraSoftness: Float = 0f
    var pattern: PatternStyle = PatternStyle.NONE
    var patternAlpha: Float = 0.25f
    var colorMode: ColorMode = ColorMode.STATIC
    var primaryColor: ModColor = ModColor(85, 200, 255, 255)
    var animationSpeed: Float = 1f
    var innerWidth: Float = 0f
    var innerOpacity: Float = 0.6f
    var secondaryColor: ModColor = ModColor(170, 90, 255, 255)
    /**
     * When true, only the depth-visible part of the mask is outlined, if depth data is available.
     */
    var animated: Boolean = false
}
