/*
 * Resolves a ColorMode into RGB written into a caller-supplied ModColor, reading colors and
 * animation settings from the registered ColorsModule and falling back to fixed defaults when the
 * module is not found. fillColor turns an angle into a fraction, then resolveColor picks the color
 * source. Rainbow and gradient share a hue and phase that updateAnimation recomputes at most once
 * per tickClock value.
 */
package dev.delicate.render

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ColorsModule
import dev.delicate.module.setting.ModColor

/**
 * Shared color resolution for module rendering.
 * Resolves a ColorMode into an RGB color written to the given ModColor,
 * reading ColorsModule settings when the module is available.
 */
object RenderColors {

    private val startNanos = System.nanoTime()
    /**
     * Animation time only moves when tickClock runs, so every color resolved between two ticks
     * sees the same moment; without ticks the animation stays at its start.
     */
    private var clockNanos = startNanos
    /**
     * Starts at -1 so the first updateAnimation call computes hue and phase.
     */
    private var lastClockNanos = -1L
    /**
     * Fraction of a full hue turn in [0, 1); gradientPhase is likewise kept in [0, 1).
     */
    private var hue = 0f
    private var gradientPhase = 0.0

    fun tickClock() {
        clockNanos = System.nanoTime()
    }

    fun fillColor(mode: ColorMode, alpha: Int, out: ModColor, angle: Double = 0.0): ModColor {
        val frac = angleFraction(angle)
        return resolveColor(mode, alpha, out, frac)
    }

    // ── private helpers ────────────────────────────────────────────────

    fun resolveColor(mode: ColorMode, alpha: Int, out: ModColor, angle: Double): ModColor {
        // CUSTOM returns early and keeps the RGB that out already holds, changing only its alpha;
        // other modes yield a packed 0xRRGGBB unpacked below, with alpha always taken from the
        // parameter.
        val rgb = when (mode) {
            ColorMode.CUSTOM -> return out.apply { this.alpha = alpha }
            ColorMode.PRIMARY -> primaryColor()
            ColorMode.SECONDARY -> secondaryColor()
            ColorMode.ACCENT -> accentColor()
            ColorMode.FRIEND -> getClientModule()?.friend?.stored?.rgb ?: DEFAULT_FRIEND.rgb
            ColorMode.TARGET -> getClientModule()?.target?.stored?.rgb ?: DEFAULT_TARGET.rgb
            ColorMode.ENEMY -> getClientModule()?.enemy?.stored?.rgb ?: DEFAULT_ENEMY.rgb
            ColorMode.RAINBOW -> rainbowColor(angle)
            ColorMode.GRADIENT -> gradientColor(angle)
        }
        return out.apply {
            this.red = (rgb shr 16) and 0xFF
            this.green = (rgb shr 8) and 0xFF
            this.blue = rgb and 0xFF
            this.alpha = alpha
        }
    }

    private fun getClientModule(): ColorsModule? =
        ModuleRegistry.findModuleByClass<ColorsModule>(ColorsModule::class.java)

    private fun primaryColor(): Int =
        getClientModule()?.primary?.stored?.rgb ?: DEFAULT_PRIMARY.rgb

    private fun secondaryColor(): Int =
        getClientModule()?.secondary?.stored?.rgb ?: DEFAULT_SECONDARY.rgb

    private fun accentColor(): Int =
        getClientModule()?.accentRgb() ?: DEFAULT_PRIMARY.rgb

    /**
     * Scales the angle by the module's spread and keeps the fractional part: angle 90 with spread
     * 2 gives 0.5. A missing module makes spread 0, and a negative angle gives a negative
     * fraction.
     */
    private fun angleFraction(angle: Double): Double {
        if (angle == 0.0) return 0.0
        val module = getClientModule()
        val spread = module?.spread?.value?.toFloat() ?: 0f
        return (angle * spread / 360.0) % 1.0
    }

    private fun rainbowColor(angle: Double): Int {
        updateAnimation()
        val module = getClientModule()
        val currentHue = hue + (angle % 1.0).toFloat()
        val saturation = module?.rainbowSaturation?.value?.toFloat() ?: 0.85f
        val brightness = module?.rainbowBrightness?.value?.toFloat() ?: 1f
        return ColorUtils.hsvToRgb(currentHue, saturation, brightness)
    }

    private fun gradientColor(angle: Double): Int {
        updateAnimation()
        val module = getClientModule()
        val start = module?.gradientStart?.stored?.rgb ?: DEFAULT_PRIMARY.rgb
        val end = module?.gradientEnd?.stored?.rgb ?: DEFAULT_SECONDARY.rgb
        var phase = (gradientPhase + (angle % 1.0)) % 1.0
        // Brings a negative phase back into [0, 1): 0.1 plus an angle fraction of -0.3 is -0.2,
        // which becomes 0.8.
        phase = (phase + 1.0) % 1.0
        // Triangle wave, start to end and back: phase 0.25 gives 0.5, phase 0.5 gives 1.0, phase
        // 0.75 gives 0.5.
        val f = (if (phase <= 0.5) phase * 2.0 else 2.0 - phase * 2.0).toFloat()
        return blendColors(start, end, f)
    }

    private fun updateAnimation() {
        if (lastClockNanos == clockNanos) return
        lastClockNanos = clockNanos
        val module = getClientModule()
        val elapsedMs = (clockNanos - startNanos) / 1_000_000.0
        val speed = module?.rainbowSpeed?.value?.toFloat() ?: 60f
        // rainbowSpeed is degrees per second: 3000 ms at the default 60 gives 180 degrees, stored
        // as 0.5.
        hue = ((elapsedMs * speed / 1000.0) % 360.0).toFloat() / 360f
        val gradientS = module?.gradientSpeed?.value?.toFloat() ?: 4f
        // A full gradient cycle takes twice gradientSpeed seconds, 8 s at the default 4; speed is
        // clamped to at least 0.1.
        gradientPhase = (elapsedMs / 1000.0 / gradientS.coerceAtLeast(0.1f) / 2.0) % 1.0
    }

    private fun blendColors(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        val ra = (a shr 16) and 0xFF
        val ga = (a shr 8) and 0xFF
        val ba = a and 0xFF
        val rb = (b shr 16) and 0xFF
        val gb = (b shr 8) and 0xFF
        val bb = b and 0xFF
        // Linear per channel, truncated: red 0 to 255 at t = 0.5 gives 127. The result has no
        // alpha byte.
        val r = (ra + (rb - ra) * f).toInt().coerceIn(0, 255)
        val g = (ga + (gb - ga) * f).toInt().coerceIn(0, 255)
        val bl = (ba + (bb - ba) * f).toInt().coerceIn(0, 255)
        return (r shl 16) or (g shl 8) or bl
    }

    // Fallback colors used when ColorsModule is unavailable
    private val DEFAULT_PRIMARY = ModColor(119, 68, 255, 255)
    private val DEFAULT_SECONDARY = ModColor(60, 220, 200, 255)
    private val DEFAULT_FRIEND = ModColor(85, 255, 120, 255)
    private val DEFAULT_TARGET = ModColor(255, 70, 70, 255)
    private val DEFAULT_ENEMY = ModColor(255, 110, 20, 255)
}
