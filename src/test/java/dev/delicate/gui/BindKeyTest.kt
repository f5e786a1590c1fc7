package dev.delicate.gui

import dev.delicate.gui.settings.WidgetFactory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A key pressed while a bind listens, through the game's keyboard handler with the ClickGUI open. */
class BindKeyTest {
    private val mc = Main.startForTests()

    @Test
    fun `a key taken by a bind does nothing else in the GUI until it is let go`() {
        val clickGui = ModuleRegistry.findModuleByClass(ClickGuiModule::class.java)!!
        // Any other module with a bind; the ClickGUI's own key is the one under test.
        val bind = ModuleRegistry.modules.first { it !== clickGui && it.bindSetting != null }.bindSetting!!
        // The Open Key is O (HID 18), a key that is no modifier.
        clickGui.openKey.value = 18
        val o = KeyEvent(18, 0, 0)
        // Actions as in GLFW: 1 press, 0 release, 2 repeat.
        fun key(action: Int) = mc.keyboardHandler.keyPress(mc.window.handle(), action, o)
        try {
            // Press and release of O opens the GUI; the tick applies the new screen.
            key(1); key(0)
            mc.tick()
            val screen = mc.gui.screen() as Animator
            // A left click on the bind widget makes it listen for a key.
            WidgetFactory.getWidget(bind).onClick(screen.host, 0, 0, 100, 0.0, 0.0, 1)

            // This press goes to the bind, not to closing the GUI.
            key(1)
            assertEquals(18, bind.value)
            // The key held down repeats: it was the bind's, so it does not close the GUI.
            key(2)
            assertTrue(mc.gui.screen() is Animator)
            key(0)
            // After release, a new press of O is the Open Key again and closes the GUI.
            key(1)
            assertFalse(mc.gui.screen() is Animator)
        } finally {
            // Runs even on failure, so other tests start with defaults and no screen.
            bind.reset()
            clickGui.openKey.reset()
            clickGui.disable()
            mc.gui.setScreen(null)
        }
    }
}
