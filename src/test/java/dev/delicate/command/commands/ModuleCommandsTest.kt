/*
 * Types module commands as chat on a test client and checks both the newest chat reply and the
 * AutoXP module's state after each one. AutoXP is the module the tests switch, bind, hide and
 * reconfigure, and every test that changes it ends with it switched off, unbound, shown in the
 * list and with its delay at 200. The help and modules tests search every shown line, since those
 * commands print more than one.
 */
package dev.delicate.command.commands

import dev.delicate.command.CommandManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.AutoXpModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** help, modules, toggle, unbind, drawn, panic, set and reset, typed in chat. */
class ModuleCommandsTest {
    private val mc = Main.startForTests()
    private val autoXp = ModuleRegistry.findModuleByClass(AutoXpModule::class.java)!!

    private fun run(line: String): String {
        Main.chat(mc, line)
        return mc.gui.hud.chat.shownLines.first()
    }

    @Test
    fun `help and modules list what there is`() {
        run(".help")
        assertTrue(mc.gui.hud.chat.shownLines.any { it.contains(".toggle <module> (t) — Toggle a module on or off") })
        run(".modules")
        assertTrue(mc.gui.hud.chat.shownLines.any { it.contains("AutoXP") })
    }

    @Test
    fun `toggle, panic and drawn switch a module and its place in the list`() {
        assertTrue(run(".t autoxp").contains("AutoXP enabled"))
        assertTrue(autoXp.isEnabled)
        // Counted while AutoXP is on, over the enabled modules that can be bound, which is the
        // number panic reports switching off.
        val on = ModuleRegistry.modules.count { it.isEnabled && it.isBindable }
        assertTrue(run(".panic").contains("Switched off $on modules"))
        assertFalse(autoXp.isEnabled)
        // A second panic finds nothing left on.
        assertTrue(run(".panic").contains("Nothing was on"))
        assertTrue(run(".toggle nosuch").contains("Error: Unknown module: nosuch"))
        assertTrue(run(".toggle").contains("Error: Usage: .toggle <module>"))

        // drawn flips whether a module shows in the list; with no name it lists the hidden ones,
        // and hide flips AutoXP back to shown.
        assertTrue(run(".drawn autoxp").contains("AutoXP is hidden in the module list"))
        assertFalse(autoXp.isVisibleInHud)
        assertTrue(run(".drawn").contains("Hidden: AutoXP"))
        run(".hide autoxp")
        assertTrue(autoXp.isVisibleInHud)
        assertTrue(run(".drawn x").contains("Unknown module: x"))
    }

    @Test
    fun `bind and unbind set and clear a module's key`() {
        assertTrue(run(".bind autoxp k").contains("AutoXP bound to"))
        // The key name is looked up in BindCommand's keyCodes table.
        assertEquals(BindCommand.keyCodes["k"], autoXp.keyCode)
        assertTrue(run(".bind autoxp nokey").contains("Unknown key: nokey"))
        assertTrue(run(".unbind autoxp").contains("AutoXP unbound"))
        // A key code of 0 stands for no binding, so a second unbind has nothing to clear.
        assertEquals(0, autoXp.keyCode)
        assertTrue(run(".unbind autoxp").contains("AutoXP had no binding"))
        assertTrue(run(".unbind").contains("Usage: .unbind <module>"))
    }

    @Test
    fun `set and reset change a setting and put it back`() {
        // 200 is the delay's default, shown as the old value.
        assertTrue(run(".set autoxp delay 700").contains("AutoXP › Delay: 200 → 700"))
        assertEquals(700, autoXp.delay.value)
        assertTrue(run(".set nosuch").contains("Unknown module: nosuch"))
        assertTrue(run(".reset autoxp delay").contains("AutoXP › Delay reset to 200"))
        assertEquals(200, autoXp.delay.value)
        run(".set autoxp delay 900")
        // Without a setting name, reset puts every AutoXP setting back.
        assertTrue(run(".reset autoxp").contains("AutoXP settings reset to defaults"))
        assertEquals(200, autoXp.delay.value)
        // global is not a module, so reset needs a setting name after it.
        assertTrue(run(".reset global").contains("Name the global setting to reset"))
        assertTrue(run(".reset autoxp nosetting").contains("AutoXP has no setting nosetting"))
    }
}
