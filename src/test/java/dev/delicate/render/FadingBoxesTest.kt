package dev.delicate.render

import net.minecraft.client.main.Main
import net.minecraft.world.phys.AABB
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Boxes fade in over the style's grow frames when they appear and shrink away when no longer updated. */
class FadingBoxesTest {
    private val mc = Main.startForTests()
    private val box = AABB(0.0, 0.0, 0.0, 2.0, 2.0, 2.0)

    @Test
    fun `a new box starts faint and eases to full over the grow frames`() {
        // Depth test on and 8 grow frames are RenderStyle's defaults.
        assertTrue(BoxRenderer.isDepthTest)
        assertEquals(8, BoxRenderer.cornerCount)
        val boxes = FadingBoxes()
        // A box seen for the first time starts at 0.45 of its strength.
        assertEquals(0.45f, boxes.updateBox(1L, box, 0xFF0000, 1f))
        repeat(4) { boxes.advanceTick() }
        // Half way: eased 0.75, so 0.45 + 0.55 * 0.75.
        assertEquals(0.8625f, boxes.updateBox(1L, box, 0xFF0000, 1f), 1e-5f)
        repeat(4) { boxes.advanceTick() }
        // After all 8 grow frames it is at full strength.
        assertEquals(1f, boxes.updateBox(1L, box, 0xFF0000, 1f))
    }

    @Test
    fun `a box no longer updated shrinks and fades, then is dropped`() {
        val boxes = FadingBoxes()
        boxes.updateBox(7L, box, 0x00FF00, 0.8f)
        val seen = mutableListOf<Triple<AABB, Int, Float>>()
        // Updated this tick: not a fading box.
        boxes.forEachVisible { b, c, s -> seen += Triple(b, c, s) }
        assertTrue(seen.isEmpty())

        // Four ticks without an update make the box stale for 4 of its 8 frames.
        repeat(4) { boxes.advanceTick() }
        boxes.forEachVisible { b, c, s -> seen += Triple(b, c, s) }
        // Stale 4 of 8 frames: alpha 1 - 0.5², which scales both the box about its centre and the strength.
        val (faded, color, strength) = seen.single()
        // Half-width 1 times 0.75 about centre 1 gives 0.25 to 1.75; strength is 0.8 × 0.75 = 0.6.
        assertEquals(AABB(0.25, 0.25, 0.25, 1.75, 1.75, 1.75), faded)
        assertEquals(0x00FF00, color)
        assertEquals(0.6f, strength, 1e-5f)

        seen.clear()
        // Nine stale ticks pass the 8 frames, so the box is dropped; the second pass shows it
        // stays gone.
        repeat(5) { boxes.advanceTick() }
        boxes.forEachVisible { b, c, s -> seen += Triple(b, c, s) }
        boxes.forEachVisible { b, c, s -> seen += Triple(b, c, s) }
        assertTrue(seen.isEmpty())
    }
}
