/*
 * Opens the chat screen and feeds characters and a Tab press through the game's keyboard handler.
 * It then reads the chat box's private input field by reflection to see what completion wrote.
 */
package dev.delicate.command

import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.ChatScreen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Tab completion of the mod's commands in the chat box, typed and completed as the game's keyboard does. */
class ChatCompletionTest {
    private val mc = Main.startForTests()
    private val window = mc.window.handle()

    private fun type(text: String) = text.forEach { mc.keyboardHandler.charTyped(window, CharacterEvent(it.code)) }

    private fun tab() = mc.keyboardHandler.keyPress(window, 1, KeyEvent(43, 0, 0))

    private fun input(): String =
        (ChatScreen::class.java.getDeclaredField("input").apply { isAccessible = true }.get(mc.gui.screen()) as EditBox).value

    @Test
    fun `Tab completes a command name, then a module name after it`() {
        mc.gui.setScreen(ChatScreen(""))
        try {
            type(".to")
            tab()
            assertEquals(".toggle", input())
            // After the space, Tab completes the next word, which here is a module name.
            type(" clickg")
            tab()
            assertEquals(".toggle clickgui", input())
        } finally {
            mc.gui.setScreen(null)
        }
    }
}
