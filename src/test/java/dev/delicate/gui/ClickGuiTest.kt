/*
 * Drives the ClickGUI screen (Animator) through its key, mouse and character handlers, opened the
 * way a player opens it: a chat command followed by a client tick. open() first disables the
 * module and clears the screen, so each test starts from a closed GUI whatever the previous test
 * left. Coordinates are written in layout units and converted to screen coordinates by click and
 * drag. Panels are read from Animator itself rather than from the screen instance, so moves and
 * resizes outlast a test, and the resize test resets column sizes at the end.
 */
package dev.delicate.gui

import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.modules.player.AutoXpModule
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The ClickGUI screen, opened as the game opens it and driven through its input handlers. */
class ClickGuiTest {
    private val mc = Main.startForTests()
    private val clickGui = ClickGuiModule.getInstance()!!

    init {
        Main.reportFailuresOnce(mc)
    }

    /** Opens the screen with `.toggle ClickGUI`, from a closed start. */
    private fun open(): Animator {
        clickGui.disable()
        mc.gui.setScreen(null)
        Main.chat(mc, ".toggle ClickGUI")
        // The screen exists only after a tick has run the chat command.
        mc.tick()
        return mc.gui.screen() as Animator
    }

    private fun client() = Animator.getPanels().first { it.module == ModuleCategory.CLIENT }

    /** A left click at a point of the layout (GUI units before the ClickGUI's own scale). */
    private fun Animator.click(x: Int, y: Int, button: Int = 1) =
        mouseClicked(MouseButtonEvent(x * layout.scale + 0.1, y * layout.scale + 0.1, button), false)

    /**
     * Drag deltas are passed as zero, so only the cursor position matters to the handler.
     */
    private fun Animator.drag(x: Int, y: Int) = mouseDragged(MouseButtonEvent(x * layout.scale + 0.1, y * layout.scale + 0.1, 1), 0.0, 0.0)

    @Test
    fun `toggle and the Open Key open the screen, and the Open Key or Escape close it`() {
        val screen = open()
        assertTrue(clickGui.isEnabled)
        screen.keyPressed(KeyEvent(clickGui.openKey.value, 0, 0))
        assertFalse(mc.gui.screen() is Animator || clickGui.isEnabled)

        // The second opening goes through ModuleRegistry.handleKey with action 1 (press), the path
        // a key takes when no screen is open.
        ModuleRegistry.handleKey(mc, clickGui.openKey.value, 1, 0)
        mc.tick()
        (mc.gui.screen() as Animator).keyPressed(KeyEvent(41, 0, 0))
        assertFalse(mc.gui.screen() is Animator || clickGui.isEnabled)
    }

    @Test
    fun `columns list the built modules by category, and a click on a row toggles it`() {
        val screen = open()
        // There is one panel per category, in the enum's order.
        assertEquals(ModuleCategory.entries, Animator.getPanels().map { it.module })
        assertEquals(ModuleRegistry.modules.toSet(), Animator.getPanels().flatMap { it.visibleModules }.toSet())
        assertTrue(clickGui in Animator.getPanels().first { it.module == ModuleCategory.CLIENT }.visibleModules)

        val panel = client()
        screen.layout.bringToFront(panel)
        val module = panel.visibleModules.first { it !== clickGui }
        val before = module.isEnabled
        // Row top equals the panel top in screen Y plus the module's index times the row height.
        // For example, index 2 with a height of 14 gives top + 28.
        val row = screen.layout.toScreenY(panel.scrollY) + panel.visibleModules.indexOf(module) * screen.layout.panelTitleHeight
        // Offsets of 10 across and 2 down keep the click inside the row and away from its edges.
        screen.click(panel.scrollX + 10, row + 2)
        assertEquals(!before, module.isEnabled)
    }

    @Test
    fun `the search finds a module by name`() {
        val screen = open()
        // Clicks the centered search field to focus it before typing.
        screen.click(screen.layout.centerX + 5, screen.layout.listStartY + 5)
        "autoxp".forEach { screen.charTyped(CharacterEvent(it.code)) }
        val found = Animator.getPanels().flatMap { it.search(screen.search.query) }
        assertTrue(ModuleRegistry.findModuleByClass(AutoXpModule::class.java)!! in found)
        assertTrue(found.size < ModuleRegistry.modules.size)
    }

    @Test
    fun `arranged columns sit side by side when they fit and squeeze to the screen when not`() {
        val screen = open()
        val layout = screen.layout
        layout.arrangePanels()
        val panels = Animator.getPanels()
        assertTrue(panels.zipWithNext().all { (a, b) -> b.scrollX > a.scrollX })
        // When the columns do not fit, the last one ends exactly at the scaled width.
        // getPanelHeight gives a column's width here.
        assertEquals(layout.scaledWidth, panels.last().scrollX + layout.getPanelHeight(panels.last()))

        // On a wide screen the columns fit: the gap between them is 4 to 6 units, and the left
        // margin equals the right margin.
        screen.width = 3000
        screen.height = 1000
        layout.arrangePanels()
        val gap = panels[1].scrollX - panels[0].scrollX - layout.getPanelHeight(panels[0])
        assertTrue(gap in 4..6)
        assertEquals(layout.scaledWidth - (panels.last().scrollX + layout.getPanelHeight(panels.last())), panels[0].scrollX)
    }

    @Test
    fun `a column dragged by its header moves with the cursor and stays on screen`() {
        val screen = open()
        val panel = client()
        screen.layout.bringToFront(panel)
        val x = panel.scrollX
        val y = panel.scrollY
        // Grabs the header 10 units in from the corner and 3 units down.
        screen.click(x + 10, y + 3)
        screen.drag(x + 10 - 40, y + 3 + 30)
        // The panel moves by the cursor's offset, (-40, +30).
        assertEquals(x - 40 to y + 30, panel.scrollX to panel.scrollY)
        screen.drag(-500, -500)
        // A drag far off screen is held at the top-left corner, (0, 0).
        assertEquals(0 to 0, panel.scrollX to panel.scrollY)
        screen.mouseReleased(MouseButtonEvent(0.0, 0.0, 1))
        assertEquals(null, screen.drags.panelDrag)
    }

    @Test
    fun `edges resize a column - the width within bounds, the bottom held at the content past it`() {
        val screen = open()
        val layout = screen.layout
        val panel = client()
        layout.bringToFront(panel)
        val w = layout.getPanelHeight(panel)
        val mid = layout.toScreenY(panel.scrollY) + 5
        // w - 1 is the last unit inside the right edge, which is where a resize starts.
        screen.click(panel.scrollX + w - 1, mid)
        screen.drag(panel.scrollX + w - 1 + 30, mid)
        // startValue holds the column width, which grows by the 30 units dragged.
        assertEquals(w + 30, panel.startValue)
        screen.drag(panel.scrollX + 1000, mid)
        // A drag past the limit stops at PANEL_WIDTH.
        assertEquals(ModulePanel.PANEL_WIDTH, panel.startValue)
        screen.mouseReleased(MouseButtonEvent(0.0, 0.0, 1))

        val bottom = layout.getPanelScaledBottom(panel, panel.visibleModules)
        screen.click(panel.scrollX + 10, bottom - 1)
        screen.drag(panel.scrollX + 10, bottom - 1 + 40)
        // Dragging 40 units below the content leaves the drawn bottom at the content's end, while
        // endValue keeps the requested bottom.
        assertEquals(bottom, layout.getPanelScaledBottom(panel, panel.visibleModules))
        assertEquals(bottom + 40, panel.scrollY + panel.endValue!!)
        screen.drag(panel.scrollX + 10, bottom - 1 - 8)
        // Dragging up shortens the column, and the bottom follows the cursor by 8 units.
        assertEquals(bottom - 8, layout.getPanelScaledBottom(panel, panel.visibleModules))
        screen.mouseReleased(MouseButtonEvent(0.0, 0.0, 1))
        // Panels are shared by every test, so their sizes are put back.
        Animator.resetColumnSizes()
    }
}
