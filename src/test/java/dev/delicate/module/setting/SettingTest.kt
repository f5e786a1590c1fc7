/*
 * Checks how settings take text and values. applyText returns null when it accepts the text and a
 * message when it refuses it. Refused text leaves the value unchanged. Number settings enforce
 * their range. Colour settings read hex or channel lists. An option setting's visibility rule
 * follows the chosen option's name.
 */
package dev.delicate.module.setting

import dev.delicate.render.ColorMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SettingTest {
    @Test
    fun `numbers are checked against their range, and only a real change notifies`() {
        val delay = IntSetting("Delay", "", 5, 0, 10)
        var changes = 0
        // Counts change notifications so the test can show that only a real change is reported.
        delay.onChange { changes++ }
        assertEquals("Delay goes from 0 to 10", delay.applyText("11"))
        assertEquals("x is not a whole number", delay.applyText("x"))
        // The surrounding spaces are trimmed, so this sets 7 and notifies once.
        assertNull(delay.applyText(" 7 "))
        // Assigning the value it already holds must not notify, so the count stays at 1.
        delay.value = 7
        assertEquals(7, delay.value)
        assertEquals(1, changes)
        delay.reset()
        assertEquals(5, delay.value)

        val speed = FloatSetting("Speed", "", 1f, 0f, 2f)
        // A comma is read as the decimal point: "1,5" gives 1.5.
        assertNull(speed.applyText("1,5"))
        assertEquals(1.5f, speed.value)
        assertEquals("NaN is not a number", speed.applyText("NaN"))
        // A fraction past 1 ends at the range's top, 2.
        speed.setFraction(2f)
        assertEquals(2f, speed.value)

        val flag = BooleanSetting("Flag", "", false)
        // Matching is case-insensitive, and toggle flips false to true.
        assertNull(flag.applyText("Toggle"))
        assertEquals(true, flag.value)
        assertEquals("Use on, off or toggle", flag.applyText("maybe"))
    }

    @Test
    fun `colours parse from hex or channels, and reset restores colour and mode`() {
        val color = ColorSetting("Color", "", ModColor(10, 20, 30, 128), ColorMode.CUSTOM)
        // Short hex doubles each digit, so f80 gives FF8800. The alpha of 128 is kept because the
        // text gives none.
        assertNull(color.applyText("#f80"))
        assertEquals(ModColor(255, 136, 0, 128), color.stored)
        // The display form puts alpha last as hex: 128 is 0x80, giving #FF880080.
        assertEquals("#FF880080", color.toDisplayString())
        // The channel 300 is refused, and the message lists the accepted forms and every colour
        // mode's name in lower case.
        assertEquals("Use #RRGGBB, #RRGGBBAA or r,g,b[,a] or one of: " +
            ColorMode.entries.joinToString(", ") { it.display.lowercase() }, color.applyText("1,2,300"))
        color.reset()
        assertEquals(ModColor(10, 20, 30, 128), color.stored)

        val page = OptionSetting("Page", "", arrayOf("General", "Render"), 1)
        val shown = BooleanSetting("Shown", "").visibleIfSetting(page, "Render")
        assertEquals(true, shown.isVisible)
        page.setOptions(listOf("Render", "Other"))
        // The chosen option "Render" keeps its selection by name and moves to index 0 in the new
        // list.
        assertEquals(0, page.value)
        // "other" matches "Other" ignoring case, so "Shown" loses visibility because it requires
        // "Render".
        assertNull(page.applyText("other"))
        assertEquals(false, shown.isVisible)
    }
}
