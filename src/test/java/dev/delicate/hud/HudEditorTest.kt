package dev.delicate.hud

import dev.delicate.config.ConfigManager
import dev.delicate.gui.Animator
import dev.delicate.gui.ClickGuiTab
import dev.delicate.gui.HudEditor
import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.HudModule
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The HUD editor moves an element with the mouse, and the config keeps where it was put. */
class HudEditorTest {
    /**
     * Starts or reuses the test client; the window, screens, config directory and HUD hook below
     * all belong to it.
     */
    private val mc = Main.startForTests()

    @Test
    fun `an element dragged in the HUD editor keeps its place through a config save and load`() {
        val w = mc.window.guiScaledWidth
        val h = mc.window.guiScaledHeight
        // One HUD frame with only the coordinates shown (the rest hidden as the editor hides them)
        // places them at their default spot.
        val hud = ModuleRegistry.findModuleByClass(HudModule::class.java)!!
        hud.background.value = false
        // Every element but the coordinates is switched off through its toggle hook, and an
        // element without one is skipped, so no neighbour can push the coordinates off their
        // default spot.
        HudEditor.elements.filter { it.key != "coords" }.forEach { it.onToggle?.invoke(false) }
        HudElementRegistry.renderAll(GuiGraphicsExtractor(), mc.deltaTracker)
        val coords = HudEditor.findElement("coords")!!
        // The default spot is 4 px in from the left and 4 px up from the bottom, so y is h - 4 -
        // height.
        assertEquals(4, coords.screenX)
        assertEquals(h - 4 - coords.height, coords.screenY)

        // In the ClickGUI's HUD editor tab, grabbed 5 px inside its corner and dropped with that
        // corner at 100, 60.
        val screen = Animator()
        mc.gui.setScreen(screen)
        screen.tab = ClickGuiTab.HUD_EDITOR
        // x 9 is the element's left edge (4) plus 5, and y is its top plus 5. A true return means
        // the editor took the click.
        assertTrue(screen.mouseClicked(MouseButtonEvent(9.0, coords.screenY + 5.0, 1), false))
        // The drag delta of 96 is 105 - 9. Dropped with the same 5 px grip, the corner lands at
        // 100, 60.
        screen.mouseDragged(MouseButtonEvent(105.0, 65.0, 1), 96.0, 0.0)
        screen.mouseReleased(MouseButtonEvent(105.0, 65.0, 1))
        // The screen is closed before the checks, so the drop is what is checked rather than a
        // drag still in progress.
        mc.gui.setScreen(null)
        // Now in the upper half: it hangs from the top edge.
        assertEquals(listOf(HorizontalAlign.LEFT, VerticalAlign.TOP, 100, 60), listOf(coords.align, coords.anchor, coords.offsetX, coords.offsetY))

        val file = FabricLoader.getInstance().configDir.resolve("delicate/hudmove.json").toFile()
        // An older file would satisfy the wait below before this save is written.
        file.delete()
        assertTrue(ConfigManager.save("hudmove"))
        val deadline = System.currentTimeMillis() + 5_000
        // Waits up to 5 s, in 20 ms steps, until the file holds the coords entry, so the check
        // does not depend on the write ending before save returns.
        while (!(file.isFile && "\"coords\"" in file.readText()) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The reset puts the element back on its bottom anchor, so only the load can bring back
        // TOP.
        HudEditor.resetLayout()
        assertEquals(VerticalAlign.BOTTOM, coords.anchor)
        assertTrue(ConfigManager.load("hudmove"))
        // The load restores anchor and offsets; the screen position is worked out again from them
        // for this screen size.
        coords.updateScreenPosition(w, h)
        assertEquals(listOf(VerticalAlign.TOP, 100, 60), listOf(coords.anchor, coords.screenX, coords.screenY))
    }
}
