package dev.delicate.ui

import dev.delicate.account.AccountManager
import dev.delicate.ui.account.AccountScreen
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class AccountScreenTest {
    private val mc = Main.startForTests()
    private val screen = AccountScreen(null).also { mc.setScreen(it) }

    private fun type(text: String) = text.forEach { screen.charTyped(CharacterEvent(it.code)) }

    /** A frame (clipped to nothing: the stand-in draws no rounded shapes) records the controls; then a left click. */
    private fun click(x: Int, y: Int) {
        screen.extractRenderState(GuiGraphicsExtractor().apply { enableScissor(0, 0, 0, 0) }, x, y, 0f)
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
}
