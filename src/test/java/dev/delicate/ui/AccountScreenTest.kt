package dev.delicate.ui

import dev.delicate.account.AccountManager
import dev.delicate.account.ProxyManager
import dev.delicate.ui.account.AccountScreen
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.main.Main
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class AccountScreenTest {
    private val mc = Main.startForTests()
    private val screen = AccountScreen(null).also { mc.setScreen(it) }

    private fun type(text: String) = text.forEach { screen.charTyped(CharacterEvent(it.code)) }

    /** A frame's graphics that note where each text is drawn. */
    private class Recording : GuiGraphicsExtractor() {
        val texts = HashMap<String, Pair<Int, Int>>()

        override fun text(font: Font, text: Component, x: Int, y: Int, color: Int, shadow: Boolean) {
            texts[text.string] = x to y
        }
    }

    /** A frame (clipped to nothing: the stand-in draws no rounded shapes) records the controls and texts. */
    private fun frame(x: Int = 0, y: Int = 0) = Recording().apply { enableScissor(0, 0, 0, 0) }.also { screen.extractRenderState(it, x, y, 0f) }

    /** A frame, then a left click. */
    private fun click(x: Int, y: Int) {
        frame(x, y)
        screen.mouseClicked(MouseButtonEvent(x.toDouble(), y.toDouble(), 1), false)
    }

    @Test
    fun `a typed name is saved and listed, a refused one stays to be mended, and the chosen account logs in or goes`() {
        AccountManager.accounts.filter { it.name.startsWith("G4") }.forEach(AccountManager::removeAccount)
        type("G4")
        screen.keyPressed(KeyEvent(40, 0, 0))
        assertFalse(AccountManager.accounts.any { it.name == "G4" }, "two letters are too short")
        type("ab")
        screen.keyPressed(KeyEvent(40, 0, 0))
        val row = AccountManager.accounts.indexOfFirst { it.name == "G4ab" }
        assertTrue(File("run/config/delicate/accounts.json").readText().contains("G4ab"))

        // The 403x216 card at 12,12: the list at 26,66 with rows 24 high; Log In and Remove at y 209 from x 193.
        click(40, 66 + row * 24 + 5)
        // Log In swaps the client's session through the accessor the mixin adds.
        click(200, 215)
        assertEquals("G4ab", mc.user.name)
        click(310, 220)
        assertFalse(AccountManager.accounts.any { it.name == "G4ab" })
    }

    @Test
    fun `a proxy added and used on the Proxies tab is named by its address`() {
        click(340, 30)
        type("127.0.0.1:41011")
        screen.keyPressed(KeyEvent(43, 0, 0))
        type("user")
        screen.keyPressed(KeyEvent(40, 0, 0))
        assertTrue("Saved socks5://127.0.0.1:41011" in frame().texts)
        val proxy = ProxyManager.proxies.last()
        try {
            click(40, 66 + ProxyManager.proxies.indexOf(proxy) * 24 + 5)
            val (x, y) = frame().texts.also { assertTrue("socks5://127.0.0.1:41011" in it) }.getValue("Use")
            click(x, y)
            val texts = frame().texts
            // The status line is cut to the card's width.
            assertTrue("Connecting through socks5://127.0.0.1:41011 from…" in texts)
            assertTrue("Connecting through socks5://127.0.0.1:41011." in texts)
        } finally {
            ProxyManager.removeProxy(proxy)
        }
    }
}
