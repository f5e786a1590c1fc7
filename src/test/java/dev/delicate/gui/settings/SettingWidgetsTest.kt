/*
 * Drives setting widgets directly through WidgetFactory, with one ComponentHost that records
 * focus, the drag target and the consumed key. click places each widget at (0, 0), 100 wide, so x
 * values land on known parts: switches, choices and binds near the right end, and the slider track
 * across the middle. Settings are taken from real modules by name, and the expected values assume
 * their defaults, so changing a default means changing the expected values here too.
 */
package dev.delicate.gui.settings

import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.Setting
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SettingWidgetsTest {
    private val mc = Main.startForTests()
    private val host = ComponentHost()

    private fun module(name: String): Module = ModuleRegistry.findModule(name)!!
    private fun setting(module: String, name: String): Setting<*> = module(module).settings.first { it.name == name }
    private fun widget(s: Setting<*>) = WidgetFactory.getWidget(s)
    // Widgets sit at (0, 0), 100 wide; rows are 16 high. A number slider's track runs from x 9 to 91.
    private fun click(s: Setting<*>, x: Double, y: Double = 4.0, button: Int = 1) = widget(s).onClick(host, 0, 0, 100, x, y, button)
    private fun key(s: Setting<*>, key: Int, modifiers: Int = 0) = widget(s).onKeyPressed(host, KeyEvent(key, 0, modifiers))

    @Test
    fun `a click on a switch flips it`() {
        val tooltips = setting("ClickGUI", "Tooltips")
        click(tooltips, 90.0)
        // Tooltips starts on, so one click leaves it false.
        assertEquals(false, tooltips.value)
    }

    @Test
    fun `a click on the slider sets the value where it lands, and a drag past the end stops at the maximum`() {
        val width = setting("ClickGUI", "Width")
        click(width, 50.0)
        // x 50 sits at (50 - 9) / 82 = 0.5 of the track. With a maximum of 180, this gives 135,
        // which is consistent with a 90 to 180 range.
        assertEquals(135, width.value)
        // The click also starts a drag, and the host records the widget as the drag target.
        assertSame(widget(width), host.dragTarget)
        // x 500 lies far past the track's end at 91, so the value stops at the maximum.
        widget(width).onDrag(host, 0.0, 0.0, 500.0)
        assertEquals(180, width.value)
    }

    @Test
    fun `a click cycles a choice forward and a right-click steps it back`() {
        val look = setting("ClickGUI", "Look") as OptionSetting
        click(look, 90.0)
        // Classic steps forward to Modern, and a right-click steps back again.
        assertEquals("Modern", look.selected)
        click(look, 90.0, button = 3)
        assertEquals("Classic", look.selected)
    }

    @Test
    fun `text typed into a text field goes into the setting, and Enter ends the edit`() {
        val name = setting("NameProtect", "Name")
        click(name, 80.0)
        // The field starts from the default text Delicate. Key 42 (Backspace) removes the x, and
        // key 40 (Enter) commits, leaving Delicate!.
        widget(name).onCharTyped(host, "!x")
        key(name, 42)
        key(name, 40)
        assertEquals("Delicate!", name.value)
        assertNull(host.focused)
    }

    @Test
    fun `a key pressed after a click on a bind binds it with Ctrl, and a middle click makes it a hold bind`() {
        val bind = module("XRay").bindSetting!!
        click(bind, 90.0)
        assertSame(widget(bind), host.focused)
        // Key 10 with modifier bit 0x40 is stored as KeyBinds modifier 2.
        key(bind, 10, modifiers = 0x40)
        assertEquals(KeyBinds.withModifiers(10, 2), bind.value)
        // The host keeps the consumed key, so the same press is not handled a second time
        // elsewhere.
        assertEquals(10, host.consumedKey)
        assertNull(host.focused)
        click(bind, 90.0, button = 2)
        assertTrue(KeyBinds.isHold(bind.value))
    }

    @Test
    fun `a click in the colour square picks saturation and value under the hue already set`() {
        val background = setting("HUD", "Background Color") as ColorSetting
        // The first click, on the header, opens the colour picker.
        click(background, 50.0)
        // The square spans x 9..91 and, below the 16 px header, y 18..78: its top right is full
        // saturation and value. The colour was (10, 10, 20), a blue.
        click(background, 91.0, 18.0)
        // Full saturation and value under the stored blue hue give (0, 0, 255). The alpha of 170
        // comes from the stored colour.
        assertEquals(ModColor(0, 0, 255, 170), background.stored)
    }

    @Test
    fun `a click on a list entry found through the search toggles it`() {
        val blocks = setting("XRay", "Blocks") as RegistryFilterSetting
        click(blocks, 50.0)
        // The second click focuses the list's search field, which then takes the typed filter.
        click(blocks, 50.0, 20.0)
        host.focused!!.onCharTyped(host, "trapped_chest")
        // y 52 lands on the entry left by the filter.
        click(blocks, 50.0, 52.0)
        assertTrue(blocks.isSelected("minecraft:trapped_chest"))
    }

    @Test
    fun `a typed number is clamped to the range and rounded for whole numbers, and Escape keeps the old value`() {
        val dim = setting("ClickGUI", "Dim")
        // Enter, keypad Enter, Escape.
        for ((typed, enter, expected) in listOf(Triple("999", 40, 255), Triple("13,6", 88, 14), Triple("20", 41, 14))) {
            // A right-click opens the number for typing.
            click(dim, 50.0, button = 3)
            widget(dim).onCharTyped(host, typed)
            key(dim, enter)
            assertEquals(expected, dim.value)
        }
    }
}
