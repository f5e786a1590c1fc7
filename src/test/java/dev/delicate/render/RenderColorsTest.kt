/*
 * Checks how RenderColors turns a colour mode, an alpha and a custom colour into a ModColor. The
 * palette comes from the registered ColorsModule. Palette modes take that module's colour. Custom
 * keeps the given colour. Gradient and rainbow depend on a cycle offset.
 */
package dev.delicate.render

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ColorsModule
import dev.delicate.module.setting.ModColor
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Colour modes resolve against the Colors module's palette. */
class RenderColorsTest {
    private val mc = Main.startForTests()
    /**
     * The shared module instance keeps colours set here for later tests; they are not reset.
     */
    private val colors = ModuleRegistry.findModuleByClass(ColorsModule::class.java)!!

    @Test
    fun `a palette mode takes the Colors module's colour and the alpha asked for`() {
        colors.friend.setRgb(1, 2, 3)
        // The custom colour passed in is ignored in a palette mode; only the alpha argument
        // carries through.
        val out = RenderColors.fillColor(ColorMode.FRIEND, 90, ModColor(200, 200, 200, 255))
        assertEquals(ModColor(1, 2, 3, 90), out)
    }

    @Test
    fun `custom keeps the colour and replaces only the alpha`() {
        val out = RenderColors.fillColor(ColorMode.CUSTOM, 77, ModColor(10, 20, 30, 255))
        assertEquals(ModColor(10, 20, 30, 77), out)
    }

    @Test
    fun `the gradient runs start to end and back, a negative offset wrapping into the cycle`() {
        // No HUD frame has ticked the clock in this JVM, so the animation phase is still 0.
        colors.gradientStart.setRgb(200, 0, 0)
        // Offsets 0 and 0.5 give the two ends. At 0.25 each channel is halfway: (200+100)/2 = 150
        // and (0+50)/2 = 25.
        colors.gradientEnd.setRgb(100, 50, 0)
        val at = { offset: Double -> RenderColors.resolveColor(ColorMode.GRADIENT, 255, ModColor(), offset) }
        assertEquals(ModColor(200, 0, 0, 255), at(0.0))
        assertEquals(ModColor(100, 50, 0, 255), at(0.5))
        assertEquals(ModColor(150, 25, 0, 255), at(0.25))
        // 0.75 lies on the way back, at the same point as 0.25.
        assertEquals(at(0.25), at(0.75))
        // -0.25 wraps to 0.75, which equals 0.25.
        assertEquals(at(0.25), at(-0.25))
    }

    @Test
    fun `the rainbow starts at red and a third of the cycle on is green`() {
        // At full saturation and brightness, hue 0 is pure red and a third of the cycle is pure
        // green.
        colors.rainbowSaturation.value = 1f
        colors.rainbowBrightness.value = 1f
        assertEquals(ModColor(255, 0, 0, 40), RenderColors.resolveColor(ColorMode.RAINBOW, 40, ModColor(), 0.0))
        assertEquals(ModColor(0, 255, 0, 40), RenderColors.resolveColor(ColorMode.RAINBOW, 40, ModColor(), 1.0 / 3))
    }
}
