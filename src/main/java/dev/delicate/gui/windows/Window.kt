package dev.delicate.gui.windows

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * A movable window of the ClickGUI's window tabs. [WindowManager] finds every implementation under
 * `gui.windows.impl`, frames it with a title bar and hands it the area below that bar.
 */
interface Window {
    /** Unique key: picks the tab the window shows on and names its saved layout. */
    val id: String
    /** Order the windows are found in, lowest first. */
    val priority: Int
    val title: String
    val icon: Char
    val defaultWidth: Int
    val defaultHeight: Int

    /**
     * bounds is the area below the title bar, not the whole frame.
     */
    fun render(graphics: GuiGraphicsExtractor, font: Font, bounds: WindowBounds, mouseX: Int, mouseY: Int)

    /**
     * Returns true when the window handled the click.
     */
    fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean

    /**
     * The defaults return false, so the event is left unconsumed.
     */
    fun mouseDragged(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean = false

    fun mouseReleased(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean = false

    fun mouseScrolled(bounds: WindowBounds, mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean = false

    fun charTyped(character: Char?, modifiers: Int): Boolean = false

    fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean = false

    /** Whether the wheel scrolls the window's content; every window here holds a list that does. */
    fun isScrollable(): Boolean = true

    /** True while a text field of the window holds the keyboard. */
    val isEditing: Boolean get() = false

    /** Called when another window, or nothing, takes the focus. */
    fun stopEditing() {}
}
