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
    private val colors = ModuleRegistry.findModuleByClass(ColorsModule::class.java)!!

    @Test
    fun `a palette mode takes the Colors module's colour and the alpha asked for`() {
        colors.friend.setRgb(1, 2, 3)
        val out = RenderColors.fillColor(ColorMode.FRIEND, 90, ModColor(200, 200, 200, 255))
        assertEquals(ModColor(1, 2, 3, 90), out)
    }

    @Test
    fun `custom keeps the colour and replaces only the alpha`() {
        val out = RenderColors.fillColor(ColorMode.CUSTOM, 77, ModColor(10, 20, 30, 255))
        assertEquals(ModColor(10, 20, 30, 77), out)
    }
}
