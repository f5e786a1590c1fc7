package dev.delicate.module

import dev.delicate.module.setting.KeyBinds
import net.minecraft.client.main.Main
import net.minecraft.client.gui.screens.Screen
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModuleRegistryTest {
    private val mc = Main.startForTests()

    private fun press(key: Int, mods: Int = 0) = ModuleRegistry.handleKey(mc, key, 1, mods)
    private fun release(key: Int) = ModuleRegistry.handleKey(mc, key, 0, 0)

    @Test
    fun `a press toggles, a repeat or an open screen does nothing, a hold bind lasts until release`() {
        val toggle = ProbeModule("ProbeToggle").apply { setKeyCode(KEY) }
        val hold = ProbeModule("ProbeHold").apply { setKeyCode(KeyBinds.withHold(HOLD_KEY, true)) }
        ProbeModule.registered(toggle, hold) {
            press(KEY)
            assertTrue(toggle.isEnabled)
            ModuleRegistry.handleKey(mc, KEY, 2, 0)
            assertTrue(toggle.isEnabled)
            mc.gui.setScreen(Screen())
            try { press(KEY) } finally { mc.gui.setScreen(null) }
            assertTrue(toggle.isEnabled)
            press(KEY)
            assertFalse(toggle.isEnabled)

            press(HOLD_KEY)
            assertTrue(hold.isEnabled)
            release(HOLD_KEY)
            assertFalse(hold.isEnabled)
        }
    }

    @Test
    fun `a bind with modifiers wins over the plain key, other modifiers fall back to it`() {
        val plain = ProbeModule("ProbePlain").apply { setKeyCode(KEY) }
        val ctrl = ProbeModule("ProbeCtrl").apply { setKeyCode(KeyBinds.withModifiers(KEY, KeyBinds.modifierBits(CTRL))) }
        ProbeModule.registered(plain, ctrl) {
            press(KEY, CTRL)
            assertTrue(ctrl.isEnabled)
            assertFalse(plain.isEnabled)
            press(KEY, SHIFT)
            assertTrue(plain.isEnabled)
            assertTrue(ctrl.isEnabled)
        }
    }

    private companion object {
        const val KEY = 107 // F16 scancode, bound by no real module
        const val HOLD_KEY = 108
        const val CTRL = 0x0040 // SDL KMOD_LCTRL
        const val SHIFT = 0x0001 // SDL KMOD_LSHIFT
    }
}
