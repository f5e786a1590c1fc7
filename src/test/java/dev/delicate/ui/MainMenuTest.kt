package dev.delicate.ui

import dev.delicate.config.GlobalSettings
import dev.delicate.config.GlobalSettings.IntroStyle
import dev.delicate.gui.Animator
import dev.delicate.ui.account.AccountScreen
import dev.delicate.ui.licenses.LicensesScreen
import dev.delicate.ui.menu.MainMenuScreen
import dev.delicate.ui.menu.MenuIntroAnimation
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.options.OptionsScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The main menu in place of the title screen, its buttons and footer link, and the intro's timing. */
class MainMenuTest {
    private val mc = Main.startForTests()

    /** The menu as the game shows it: in place of the title screen, in the 427x240 GUI. */
    private fun openMenu(): Screen {
        mc.setScreen(TitleScreen())
        return mc.gui.screen()
    }

    private fun click(x: Int, y: Int) = mc.gui.screen().mouseClicked(MouseButtonEvent(x.toDouble(), y.toDouble(), 1), false)

    @Test
    fun `the main menu replaces the title screen and each button opens its screen`() {
        GlobalSettings.intro = IntroStyle.OFF
        assertInstanceOf(MainMenuScreen::class.java, openMenu())
        // 8% of 427 is 34; the logo (39 + 20) sits at y 12 over six rows 20 apart from y 71.
        val opened = listOf(SelectWorldScreen::class.java, JoinMultiplayerScreen::class.java, AccountScreen::class.java,
            OptionsScreen::class.java, Animator::class.java)
        opened.forEachIndexed { row, type ->
            val menu = openMenu()
            assertTrue(click(36, 71 + row * 20 + 4))
            assertInstanceOf(type, mc.gui.screen())
            mc.gui.screen().onClose()
            assertSame(menu, mc.gui.screen(), "${type.simpleName} goes back to the menu")
        }
        openMenu().extractRenderState(GuiGraphicsExtractor(), 0, 0, 0f)
        // Licenses sits 14 px left of Discord (427 - 34 - 42), on the footer row at y 219.
        assertTrue(click(292, 222))
        assertInstanceOf(LicensesScreen::class.java, mc.gui.screen())
        openMenu()
        assertTrue(click(36, 171 + 4))
        assertFalse(mc.isRunning)
    }

    @Test
    fun `after the intro the keyboard selection wraps round the six buttons and Enter opens the chosen one`() {
        GlobalSettings.intro = IntroStyle.FLY_IN
        // Keys through the window, each followed by a frame, which draws the open screen.
        fun key(key: Int, modifiers: Int = 0) {
            mc.keyboardHandler.keyPress(mc.window.handle(), 1, KeyEvent(key, 0, modifiers))
            mc.renderFrame()
        }
        val menu = openMenu()
        mc.renderFrame()
        // The first key only skips the intro to its last 0.8 s; the frame after that clears it.
        key(40)
        Thread.sleep(850)
        mc.renderFrame()
        key(40)
        assertSame(menu, mc.gui.screen(), "Enter without a selection")
        key(82); key(81); key(43, 1); key(43); key(43); key(40)
        assertInstanceOf(JoinMultiplayerScreen::class.java, mc.gui.screen())
    }

    @Test
    fun `the intro takes the first input, skips to its last 0,8 s and plays once on its own`() {
        GlobalSettings.intro = IntroStyle.FLY_IN
        val menu = openMenu()
        assertTrue(click(36, 151 + 4))
        assertSame(menu, mc.gui.screen(), "the click only started the intro")
        menu.extractRenderState(GuiGraphicsExtractor(), 0, 0, 0f)

        val intro = MenuIntroAnimation.create()!!
        assertFalse(intro.isFinished)
        intro.start()
        assertTrue(intro.endTime - System.nanoTime() in 1..250_000_000L)
        assertFalse(intro.isFinished)
        Thread.sleep(850)
        assertTrue(intro.isFinished)
        assertNotNull(MenuIntroAnimation.tryCreate())
        assertNull(MenuIntroAnimation.tryCreate())
        GlobalSettings.intro = IntroStyle.OFF
        assertNull(MenuIntroAnimation.create())
    }
}
