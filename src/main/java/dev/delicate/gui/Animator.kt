package dev.delicate.gui

import dev.delicate.module.ModuleCategory
import net.minecraft.client.gui.screens.Screen

/**
 * The ClickGUI screen. Its module columns (one panel per category) and the layout (GUI scale and
 * screen width) and top edge they were last arranged for are shared by every instance, so the
 * config saves and restores them without a screen open.
 */
class Animator : Screen() {
    /** The tab the screen shows. */
    var tab: ClickGuiTab = ClickGuiTab.MODULES

    companion object {
        private val panels: List<ModulePanel> = ModuleCategory.entries.map { ModulePanel(it) }

        /** No recorded layout: the columns are arranged afresh for the screen they open on. */
        val defaultLayoutSize: Pair<Float, Int>? = null

        /** GUI scale and screen width the columns were arranged for; null until recorded. */
        var layoutSize: Pair<Float, Int>? = defaultLayoutSize

        /** Null keeps the default top edge. */
        var layoutTop: Int? = null

        fun getPanels(): List<ModulePanel> = panels
    }
}
