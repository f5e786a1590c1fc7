package dev.delicate.ui

import dev.delicate.ui.licenses.LicenseRegistry
import dev.delicate.ui.licenses.LicensesScreen
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.ConfirmLinkScreen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI

class LicensesScreenTest {
    private val mc = Main.startForTests()

    /** A frame (clipped to nothing: the stand-in draws no rounded shapes), then a left click where it put things. */
    private fun click(x: Int, y: Int) {
        val screen = mc.gui.screen()
        screen.extractRenderState(GuiGraphicsExtractor().apply { enableScissor(0, 0, 0, 0) }, x, y, 0f)
        screen.mouseClicked(MouseButtonEvent(x.toDouble(), y.toDouble(), 1), false)
    }

    @Test
    fun `the licences screen lists the shipped licences, shows the chosen one and links it`() {
        assertEquals(listOf("Google Sans Flex", "JetBrains Mono", "Lucide"), LicenseRegistry.licenses.map { it.name })
        for (entry in LicenseRegistry.licenses) assertTrue(LicenseRegistry.loadLicenseText(entry).contains("Permission"), entry.fileName)

        mc.setScreen(TitleScreen())
        val menu = mc.gui.screen()
        mc.setScreen(LicensesScreen(menu))
        // The 403x216 window at 12,12: rows 26 high from 26,82; the chosen one's details from x 158.
        click(30, 82 + 2 * 26 + 5)
        // Lucide's tag is its SPDX id "ISC and MIT" (72 wide); the Website link follows 6 px after it.
        click(240, 100)
        assertEquals(URI("https://lucide.dev"), (mc.gui.screen() as ConfirmLinkScreen).uri)
        mc.gui.screen().onClose()
        assertInstanceOf(LicensesScreen::class.java, mc.gui.screen())
        click(340, 200)
        assertSame(menu, mc.gui.screen(), "Done goes back to the menu")
    }
}
