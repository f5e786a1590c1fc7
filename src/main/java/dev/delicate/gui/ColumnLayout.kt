package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.settings.RowHost
import dev.delicate.gui.settings.SettingRows
import dev.delicate.module.Module
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.Setting
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Geometry of the column click-GUI: panel (column) placement, the header / module / setting row
 * walks used by rendering and hit tests, the panel z-order ([stacked]) and the UI-scale fit.
 *
 * Layout is computed in a virtual frame: the screen size divided by [uiScale].
 */
class ColumnLayout(
    /** The owning screen, for its live width/height. */
    private val screen: Screen,
    /** The search bar whose query filters modules and opens settings. */
    private val search: SearchBar,
    /** The row host setting rows measure their heights against. */
    private val host: RowHost,
    /** A scale to use instead of the fitted one, or null - [uiScale] reads this. */
    private val heldScale: () -> Float?
) {
    private val minecraft: Minecraft
        get() = Minecraft.getInstance()

    private val width: Int
        get() = screen.width
    private val height: Int
        get() = screen.height

    /** The shared panel list of [ClickGui]. */
    private val panels: List<Panel>
        get() = ClickGui.panels

    /**
     * Treated as false while no ClickGuiModule instance exists.
     */
    val classic: Boolean
        get() = ClickGuiModule.instance?.classic ?: false

    private val COL_GAP: Int
        get() = if (classic) 4 else 6

    val CAT_HEADER_H: Int
        get() = Panel.SETTING_HEIGHT + if (classic) 0 else 4

    val SETTINGS_PAD = 2

    // Margin between the tab bar and the screen edge.
    private val BAR_MARGIN = 8

    val BODY_PAD = 5

    // Minimum number of module rows a column body shows when not resized by hand.
    private val MIN_ROWS = 4

    val MODULE_H: Int
        get() = Panel.SETTING_HEIGHT

    /** Whether the tab bar is docked at the top of the screen. */
    val isBarOnTop: Boolean
        get() = GlobalSettings.sidebar == GlobalSettings.Sidebar.TOP

    /** Top y of the column row: below the bar and search strip when the bar is on top, else fixed. */
    fun contentTop(): Int = if (isBarOnTop) barY() + barH() + 18 + 10 else 34

    /**
     * Falls back to 120 when the module instance or its setting is missing.
     */
    fun colWidth(): Int = ClickGuiModule.instance?.columnWidth?.value?.toInt() ?: 120

    /** A column's own width: its stored [Panel.width] when set, otherwise the default column width. */
    fun panelW(panel: Panel): Int = panel.width ?: colWidth()

    /** Total width of all columns plus the gaps between them. */
    private fun naturalWidth(): Int = panels.sumOf { panelW(it) } + (panels.size - 1) * COL_GAP

    /**
     * The canvas scale drawn with: the user's setting, shrunk so the tab bar fits and, with
     * auto-fit on, so the column row fits (down to [minFitScale]). A held scale wins while set.
     */
    fun uiScale(): Float {
        val style = ClickGuiModule.instance
        val wanted = style?.scale ?: 1.0f
        // A zero-sized screen would divide by zero below, so the wanted scale is returned
        // unchanged.
        if (width <= 0 || height <= 0) return wanted
        // A held scale skips every fit, so the bar or the columns may overflow while it is set.
        heldScale()?.let { return it }

        // The 1-pixel slack keeps a bar that exactly fills the width from touching the edge.
        val needW = barTotalW() + 2 * BAR_MARGIN + 1
        // 280 is the minimum height reserved for the columns above the bar
        val needH = 280 + barH() + BAR_MARGIN + 1
        // Worked example: with the bar on top, needH = 280 + 24 + 8 + 1 = 313, so a 626-pixel-tall
        // screen allows a height fit of 2.0. The tighter of the width and height ratios wins.
        val fit = minOf(width.toFloat() / needW, height.toFloat() / needH)
        // Only an explicit false turns column fitting off. Float.MAX_VALUE then drops out of
        // minOf, and a missing module still gets auto-fit.
        val columns = if (style?.autoFit?.value == false) Float.MAX_VALUE
        else (width.toFloat() / (naturalWidth() + 2 * BAR_MARGIN)).coerceAtLeast(minFitScale())
        val scale = minOf(wanted, fit, columns)
        // a reduced scale is truncated to whole percent steps
        return if (scale < wanted) (scale * 100f).toInt() / 100f else scale
    }

    /** Lower bound for the auto-fit column scale. */
    private val MIN_FIT_SCALE = 0.75f

    /** The auto-fit floor: at least [MIN_FIT_SCALE], or the inverse of Minecraft's GUI scale if larger. */
    private fun minFitScale(): Float =
        max(MIN_FIT_SCALE, 1.0f / minecraft.window.guiScale.coerceAtLeast(1))

    /** Virtual (scaled) screen width and height. */
    fun vw(): Int = (width / uiScale()).toInt()
    fun vh(): Int = (height / uiScale()).toInt()

    /** Width of the tab bar. */
    private fun barTotalW(): Int = TabBar.WIDTH

    /**
     * When the bar is wider than vw this goes negative; the fit in uiScale keeps the bar within
     * the screen unless a held scale is active.
     */
    fun barX(): Int = (vw() - barTotalW()) / 2

    /** Top of the tab bar: at the top margin, or just above the bottom margin. */
    fun barY(): Int = if (isBarOnTop) BAR_MARGIN else vh() - 24 - BAR_MARGIN

    private fun barH(): Int = 24

    /** The search strip: centered, beneath the bar when it is on top, else near the top edge. */
    fun searchX(): Int = (vw() - 200) / 2
    fun searchY(): Int = if (isBarOnTop) barY() + barH() + 4 else 9

    fun panelBodyTop(startY: Int = contentTop()): Int = startY + CAT_HEADER_H

    // Lowest y a panel may reach: the bottom margin with a top bar, else just above the bar.
    private fun panelAreaBottom(): Int = if (isBarOnTop) vh() - BAR_MARGIN else barY() - 6

    /**
     * Bottom boundary of the panel's module body.
     *  - [Panel.height], when set, fixes the bottom ([ColumnDrags] resize).
     *  - Else the maxHeight setting gives the share of the panel area a column may extend to,
     *    but never less than [MIN_ROWS] module rows.
     * The content height, scaled by the open animation, is clamped into that limit.
     * Shared between the scroll/clip render and [hitModule], keeping them aligned.
     */
    fun panelBodyBottom(panel: Panel, filtered: List<Module>): Int {
        val top = panelBodyTop(panel.y)
        // full is forced to at least top, so the coerceIn range below is never empty. coerceIn
        // throws when its minimum exceeds its maximum.
        val full = (panel.height?.let {
            // A resized (manual-height) column uses the height the user dragged, not the maxHeight
            // ceiling, kept within the panel area and at least two module rows tall.
            minOf(panelAreaBottom() - BODY_PAD, max(panel.y + it - BODY_PAD, top + MODULE_H * 2))
        } ?: run {
            // maxHeight is a percentage and defaults to 100. Example: contentTop 34,
            // panelAreaBottom 200 and 50% give cap = 34 + 83 - 5 = 112.
            val frac = (ClickGuiModule.instance?.maxHeight?.value?.toInt() ?: 100) / 100f
            val cap = contentTop() + ((panelAreaBottom() - contentTop()) * frac).toInt() - BODY_PAD
            minOf(panelAreaBottom() - BODY_PAD, max(cap, top + MODULE_H * MIN_ROWS))
        }).coerceAtLeast(top)
        // While the panel opens, the body grows from top toward its content height but never past
        // full.
        val frac = GlobalSettings.ease(panel.openAnim)
        return (top + (panelContentHeight(panel, filtered) * frac).toInt()).coerceIn(top, full)
    }

    /** Bottom edge of the panel card: the body bottom plus its padding, eased with the open animation. */
    fun panelCardBottom(panel: Panel, filtered: List<Module>): Int =
        panelBodyBottom(panel, filtered) + (BODY_PAD * GlobalSettings.ease(panel.openAnim)).roundToInt()

    /** Visible module-body viewport height (matches what the clip is rendered with). */
    private fun panelViewportHeight(panel: Panel, filtered: List<Module>): Int =
        (panelBodyBottom(panel, filtered) - panelBodyTop(panel.y)).coerceAtLeast(0)

    /** Scroll upper bound: content overflow beyond the viewport (0 when it fits). Shared between mouse-wheel scroll and the render clamp. */
    fun panelMaxScroll(panel: Panel, filtered: List<Module>): Int =
        (panelContentHeight(panel, filtered) - panelViewportHeight(panel, filtered)).coerceAtLeast(0)

    /** Top boundary of the windows area (below the bar when it is on top, else a 10px screen margin). */
    fun windowsTopY(): Int = if (isBarOnTop) barY() + barH() + 6 else 10

    /** Bottom boundary of the windows area (a 10px screen margin, or just above the bottom tab bar). */
    fun windowsBottomY(): Int = if (isBarOnTop) vh() - 10 else barY() - 6

    /** Height of an opened settings block, including the [SETTINGS_PAD] margins above and below. */
    private fun settingsHeight(settings: List<Setting<*>>): Int =
        settings.sumOf { SettingRows.of(it).height(host) } + SETTINGS_PAD * 2

    /**
     * Settings currently shown for [module]: directly-searched results, else expanded. The render
     * clip, the height walk and the hit test must agree on this, so they all call here.
     */
    fun openSettings(panel: Panel, module: Module): List<Setting<*>>? =
        ModuleSearch.openedBy(module, search.query)
            ?: if (panel.expanded.contains(module)) module.visibleSettings() else null

    /**
     * The total content height the panel's module-body container will scroll through. The single
     * source of truth for content extent.
     */
    fun panelContentHeight(panel: Panel, filtered: List<Module>): Int {
        var total = 0
        for (module in filtered) {
            // Every filtered module adds a row, whether or not its settings are open.
            total += MODULE_H
            openSettings(panel, module)?.let { total += settingsHeight(it) }
        }
        return total
    }

    /** Clamps the panel's scroll offset into [0..maxScroll]. */
    fun clampPanelScroll(panel: Panel, filtered: List<Module>) {
        panel.scrollOffset = panel.scrollOffset.coerceIn(0, panelMaxScroll(panel, filtered))
    }

    fun initPanelPositions() {
        for ((i, panel) in panels.withIndex()) {
            // Int.MIN_VALUE marks a panel that has never been placed. Placed panels keep their
            // position and are only clamped.
            if (panel.x == Int.MIN_VALUE) {
                // Not placed yet: take its arranged slot at contentTop.
                panel.x = arrangedX(i)
                panel.y = contentTop()
            }
            clampPanel(panel, panelW(panel))
        }
    }

    fun clampPanel(panel: Panel, cw: Int) {
        // Keep the column horizontally on screen and its header vertically reachable.
        panel.x = panel.x.coerceIn(0, (vw() - cw).coerceAtLeast(0))
        // Only the header is kept on screen, so the body may hang past the bottom edge.
        panel.y = panel.y.coerceIn(0, (vh() - CAT_HEADER_H).coerceAtLeast(0))
    }

    /**
     * Puts every column back on its arranged slot, in the current order, and marks the config
     * dirty. [resetScroll] also scrolls each column back to its top.
     */
    fun arrangePanels(resetScroll: Boolean = true) {
        for ((i, panel) in panels.withIndex()) {
            panel.x = arrangedX(i)
            panel.y = contentTop()
            if (resetScroll) panel.scrollOffset = 0
            clampPanel(panel, panelW(panel))
        }
        ConfigManager.markDirty()
    }

    /** The left-x of the i-th column when the row is arranged: centered when the row fits, else squeezed across the screen. */
    private fun arrangedX(i: Int): Int {
        val total = naturalWidth()
        // Widths and gaps of the columns to the left of this one.
        val cum = panels.take(i).sumOf { panelW(it) } + i * COL_GAP
        val cw = panelW(panels[i])
        return if (total <= vw()) {
            // Natural width fits: the row keeps its real size, centered.
            ((vw() - total) / 2 + cum).coerceIn(0, (vw() - cw).coerceAtLeast(0))
        } else {
            // Too wide: each column keeps its width and the offsets are scaled so the last column
            // ends at the right edge; the columns overlap.
            val lastW = panelW(panels.last())
            // With a single column wider than the screen, total - lastW is 0. The floor of 1
            // avoids a division by zero, and cum is 0 there anyway.
            val maxCum = (total - lastW).coerceAtLeast(1)
            // The product is done in Long so wide screens and long rows cannot overflow Int.
            // Example: vw 300 and three 120-wide columns with gap 6 give total 372 and maxCum 252.
            // Column 1 (cum 126) lands at 180 * 126 / 252 = 90 and column 2 at 180, so it ends at
            // 300.
            val tx = ((vw() - lastW).coerceAtLeast(0).toLong() * cum / maxCum).toInt()
            tx.coerceIn(0, (vw() - cw).coerceAtLeast(0))
        }
    }

    /** True once every panel sits within a pixel of its arranged spot. */
    fun isArranged(): Boolean = panels.withIndex().all { (i, p) ->
        abs(p.x - arrangedX(i)) <= 1 && abs(p.y - contentTop()) <= 1
    }

    /** True when every column's header lies fully on screen. */
    fun rowFits(): Boolean = panels.all {
        // Only the header height is tested, not the body.
        it.x >= 0 && it.x + panelW(it) <= vw() && it.y >= 0 && it.y + CAT_HEADER_H <= vh()
    }

    /**
     * Shifts the panels so the raw point ([px], [py]) stays over the same spot when the scale
     * changes from [s0] to [s1].
     */
    fun zoomPanels(s0: Float, s1: Float, px: Double, py: Double) {
        // A raw point sits at virtual px / s, so the panels move by the change in that value.
        // Example: px 400 with the scale going from 1 to 2 gives dx = 200 - 400 = -200.
        val dx = px / s1 - px / s0
        val dy = py / s1 - py / s0
        for (panel in panels) {
            // Rounding can leave each zoom up to half a unit off, which the 1-unit tolerance in
            // isArranged absorbs.
            panel.x = (panel.x + dx).roundToInt()
            panel.y = (panel.y + dy).roundToInt()
        }
    }

    /** How far an opened setting sits below the top of the panel box, at the panel's current scroll. */
    fun settingRowOffset(panel: Panel, setting: Setting<*>): Int? {
        var contentY = 0
        for (mod in panel.filteredModules(search.query)) {
            contentY += MODULE_H
            val shown = openSettings(panel, mod) ?: continue
            var offset = contentY + SETTINGS_PAD
            for (s in shown) {
                // offset counts from the body top, so CAT_HEADER_H is added to make it relative to
                // panel.y. Rows scrolled above the body give a value smaller than CAT_HEADER_H.
                if (s === setting) return CAT_HEADER_H + offset - panel.scrollOffset
                offset += SettingRows.of(s).height(host)
            }
            contentY += settingsHeight(shown)
        }
        return null
    }

    // Walks the panel's filtered modules and returns the module row under [my] with its y.
    fun hitModule(panel: Panel, filtered: List<Module>, my: Double): Pair<Module, Int>? {
        // Only the visible body counts: rows scrolled or clipped outside [panelBodyBottom] are not hit.
        val top = panelBodyTop(panel.y)
        // Rows scrolled above the body or clipped below it would still match in the walk, so the
        // visible body range is checked first.
        if (my < top || my >= panelBodyBottom(panel, filtered)) return null
        var contentY = 0
        for (mod in filtered) {
            // Same row walk as render, so the hit y tracks the scroll offset.
            val rowY = top + contentY - panel.scrollOffset
            if (my >= rowY && my < rowY + MODULE_H) return mod to rowY
            contentY += MODULE_H
            openSettings(panel, mod)?.let { contentY += settingsHeight(it) }
        }
        return null
    }

    // Walks the opened settings of the panel's modules and returns the setting row under [my]
    // paired with the row's top y.
    fun hitSetting(panel: Panel, filtered: List<Module>, my: Double): Pair<Setting<*>, Int>? {
        val top = panelBodyTop(panel.y)
        if (my < top || my >= panelBodyBottom(panel, filtered)) return null
        var contentY = 0
        for (mod in filtered) {
            contentY += MODULE_H
            val shown = openSettings(panel, mod) ?: continue
            // blockEnd already includes both SETTINGS_PAD margins, so jumping to it skips the
            // trailing pad that the row loop does not cover.
            val blockEnd = contentY + settingsHeight(shown)
            contentY += SETTINGS_PAD
            for (setting in shown) {
                val h = SettingRows.of(setting).height(host)
                val rowY = top + contentY - panel.scrollOffset
                if (my >= rowY && my < rowY + h) return setting to rowY
                contentY += h
            }
            contentY = blockEnd
        }
        return null
    }

    /** Move [panel] to the front of the stack. */
    fun raise(panel: Panel) {
        // Already at the front: skip the remove and add. A panel not yet in the list is simply
        // appended.
        if (stacked.lastOrNull() === panel) return
        stacked.remove(panel)
        stacked.add(panel)
    }

    /**
     * The frontmost panel under ([mouseX], [mouseY]). With [header] the whole card counts, header
     * included; otherwise only the module body.
     */
    fun hoveredPanel(mouseX: Double, mouseY: Double, header: Boolean = false): Panel? =
        stacked.asReversed().firstOrNull { panel ->
            val filtered = panel.filteredModules(search.query)
            val inX = mouseX >= panel.x && mouseX < panel.x + panelW(panel)
            val top = if (header) panel.y else panelBodyTop(panel.y)
            val bottom = if (header) panelCardBottom(panel, filtered) else panelBodyBottom(panel, filtered)
            inX && mouseY >= top && mouseY < bottom
        }

    /**
     * The resize edge a press at ([mx], [my]) grabs on a panel drawn at ([x], [y]) with width [w]
     * and [bottom] as its card bottom edge, or null when none is in reach. The bottom edge only
     * counts once the panel is fully open.
     */
    fun resizeEdge(panel: Panel, x: Int, y: Int, w: Int, bottom: Int, mx: Double, my: Double): ColumnDrags.Edge? {
        // Negative coordinates never grab an edge, even though the ranges below reach EDGE_GRAB
        // past the panel.
        if (mx < 0 || my < 0) return null
        val onRight = mx >= x + w - EDGE_GRAB && mx < x + w + EDGE_GRAB && my >= y && my < bottom + EDGE_GRAB
        val onBottom = panel.openAnim > 0.99f && my >= bottom - EDGE_GRAB && my < bottom + EDGE_GRAB && mx >= x && mx < x + w + EDGE_GRAB
        return when {
            // Near the bottom-right corner both edges match, and the corner takes priority.
            onRight && onBottom -> ColumnDrags.Edge.CORNER
            onRight -> ColumnDrags.Edge.RIGHT
            onBottom -> ColumnDrags.Edge.BOTTOM
            else -> null
        }
    }

    /**
     * stacked is a copy of ClickGui.panels taken once, when the companion is initialised, and is
     * shared by every ColumnLayout. Later changes to ClickGui.panels are not reflected here.
     */
    companion object {
        // How far from a panel's edge a press still counts as grabbing it.
        private const val EDGE_GRAB = 3

        /**
         * The panels in z-order, back to front. [raise] moves a panel to the end.
         * Seeded from the [ClickGui] panel list.
         */
        val stacked: MutableList<Panel> = ClickGui.panels.toMutableList()
    }
}
