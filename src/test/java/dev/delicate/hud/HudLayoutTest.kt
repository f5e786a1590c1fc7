package dev.delicate.hud

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.HudEditor
import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import net.minecraft.client.gui.Font
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The rules the HUD editor places elements by, on a 400 x 200 screen. */
class HudLayoutTest {
    private val w = 400
    private val h = 200

    /** A 40 x 20 element whose default spot is [x], [y] from the top left. */
    private fun element(key: String, x: Int, y: Int) =
        HudEditor.register(HudEditor.HudElement(key, key, HorizontalAlign.LEFT, VerticalAlign.TOP, x, y)).apply {
            baseWidth = 40
            baseHeight = 20
            updateScreenPosition(w, h)
        }

    /**
     * Elements stay registered after a test, and turning them off keeps them from acting as
     * neighbours or obstacles in the next one.
     */
    @AfterEach
    fun hide() = HudEditor.elements.forEach { it.enabled = false }

    @Test
    fun `an element hangs from the nearer edge, keeps its gap when the screen grows, and centres near the middle`() {
        val e = element("corner", 300, 150)
        e.updateAlignment(w, h)
        // The right edge is at 340, 60 px from the right side, and the bottom is at 170, 30 px
        // from the bottom. Those are the nearer edges.
        assertEquals(listOf(HorizontalAlign.RIGHT, VerticalAlign.BOTTOM, 60, 30), listOf(e.align, e.anchor, e.offsetX, e.offsetY))
        e.updateScreenPosition(w + 100, h + 50)
        // On 500 x 250 the gaps are kept: x = 500 - 60 - 40 = 400, y = 250 - 30 - 20 = 200.
        assertEquals(400 to 200, e.screenX to e.screenY)
        e.setPosition(185, 10, w, h)
        e.updateAlignment(w, h)
        // The element's middle is 185 + 20 = 205, which is 5 px right of the screen's middle at
        // 200, so it centres with offset 5.
        assertEquals(listOf(HorizontalAlign.CENTER, VerticalAlign.TOP, 5, 10), listOf(e.align, e.anchor, e.offsetX, e.offsetY))
    }

    @Test
    fun `a dragged element snaps to an edge within 4 px, and to the 10 px grid when nothing is near`() {
        element("fixed", 100, 100)
        val moving = element("moving", 10, 10)
        // Grabbed 5 px inside the moving element's corner at 10, 10.
        HudEditor.onMousePressed(Font(), 15, 15, 1, w, h)
        // Left edge dropped at 143, 101: next to the neighbour's right edge (2 px gap) and on the
        // screen's middle line.
        HudEditor.onMouseDragged(148, 106, w, h)
        // The neighbour spans x 100 to 140 and y 100 to 120, so x settles 2 px past its right edge
        // and y settles on 200 / 2.
        assertEquals(142 to 100, moving.screenX to moving.screenY)
        GlobalSettings.hudGrid = true
        // The corner arrives at 263, 47, with no edge within 4 px, so it rounds to the nearest
        // multiple of 10.
        HudEditor.onMouseDragged(268, 52, w, h)
        // Turned off again before the assert, so a failure cannot leave the grid on for other
        // tests.
        GlobalSettings.hudGrid = false
        assertEquals(260 to 50, moving.screenX to moving.screenY)
        // Ends the drag, so a later press starts a fresh one.
        HudEditor.clearSelection()
    }

    @Test
    fun `an element left at its default spot is moved clear of the others, one the user placed is left alone`() {
        element("blocker", 100, 100)
        val fresh = element("fresh", 110, 105)
        HudEditor.placeNonOverlapping(fresh, w, h)
        // The nearest free spot is straight below, 2 px clear.
        assertEquals(110 to 122, fresh.screenX to fresh.screenY)
        // Once the user has set a position, the element is no longer at its default spot, so the
        // overlap that follows is kept.
        fresh.setPosition(112, 105, w, h)
        HudEditor.placeNonOverlapping(fresh, w, h)
        assertEquals(112 to 105, fresh.screenX to fresh.screenY)
    }
}
