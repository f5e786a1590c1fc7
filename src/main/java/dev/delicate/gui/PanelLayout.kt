/*
 * Computes the click GUI's layout in scaled units: the scale factor, header and list positions,
 * each panel's default slot in a horizontal row, how far each panel reaches downward, and which
 * panel, module or setting lies under the mouse. Every value is derived on demand from the screen
 * size, ClickGuiModule and GlobalSettings, so results follow those settings immediately. Panels
 * carry their own position (scrollX, scrollY), content scroll offset (width) and open animation
 * (scale), which these methods read and write. Vertical extents chain: getContentHeight sums rows,
 * getPanelMaxY clips that to a limit, and scrolling, hit testing and resizing use the clipped
 * value.
 */
package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.settings.ComponentHost
import dev.delicate.gui.settings.WidgetFactory
import dev.delicate.module.Module
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.Setting
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.screens.Screen

class PanelLayout(
    private val screen: Screen,
    private val state: SearchBar,
    private val settings: ComponentHost,
    private val scaleSupplier: () -> Float?,
) {

    companion object {
        /**
         * Mutable copy of the registered panels, taken when the companion initialises and shared
         * by every PanelLayout; its order is the stacking order, with the last entry topmost.
         */
        val panels = Animator.registeredPanels.toMutableList()
    }

    private val minecraft: Minecraft get() = Minecraft.getInstance()

    private val screenWidth: Int get() = screen.width
    private val screenHeight: Int get() = screen.height

    val settingPadding = 2
    private val panelPadding = 8
    private val minScale = 0.75f
    private val indent = 4

    val gapSize = 5
    
    private val registeredPanels: List<ModulePanel> get() = Animator.registeredPanels
    /**
     * Gap between neighbouring panels in the default row.
     */
    private val rowHeight: Int get() = if (isCompact) 4 else 6

    val isCompact: Boolean get() = ClickGuiModule.getInstance()?.getClassic() ?: false

    val headerHeight get() = ModulePanel.Defaults.defaultHeight + (if (isCompact) 0 else 4)
    val panelTitleHeight get() = ModulePanel.Defaults.defaultHeight

    val isHeaderAtTop get() = GlobalSettings.sidebar == GlobalSettings.Sidebar.TOP

    /**
     * With the sidebar at the top, panels start below it: 8 + 24 + 18 + 10 = 60; otherwise they
     * start at a fixed 34.
     */
    val contentTop: Int
        get() = if (isHeaderAtTop) contentBottom + titleBarHeight + 18 + 10 else 34

    val defaultHeight: Int
        get() = ClickGuiModule.getInstance()?.columnWidth?.value ?: 120

    /**
     * The panel's horizontal extent: its own startValue when set, else the column width.
     */
    fun getPanelHeight(panel: ModulePanel) = panel.startValue ?: defaultHeight

    /**
     * Example: three panels 120 wide in normal mode give 360 + 6 * 2 = 372.
     */
    private val totalStackHeight: Int
        get() = registeredPanels.sumOf { getPanelHeight(it) } + rowHeight * (registeredPanels.size - 1)

    val scale: Float
        get() {
            val scaleSetting = ClickGuiModule.getInstance()?.guiScale ?: 1f
            // A zero-sized screen returns the configured scale, and a supplied scale overrides all
            // fitting below.
            if (screenWidth <= 0 || screenHeight <= 0) return scaleSetting
            scaleSupplier()?.let { return it }

            val contentWidth = reservedWidth + 2 * panelPadding + 1
            val contentHeight = 280 + titleBarHeight + panelPadding + 1

            // Largest scale at which the tab bar plus padding fits the width and a 280-unit
            // content area plus title bar fits the height.
            val maxFitScale = minOf(
                screenWidth.toFloat() / contentWidth,
                screenHeight.toFloat() / contentHeight
            )

            val fitToScreen = ClickGuiModule.getInstance()?.fitToScreen?.value == false
            // Otherwise shrinks so the whole panel row fits the width, but never below
            // getMinScale.
            val maxFitModuleScale = if (fitToScreen) Float.MAX_VALUE else {
                (screenWidth.toFloat() / (totalStackHeight + 2 * panelPadding)).coerceAtLeast(getMinScale())
            }

            // A scale reduced below the configured one is truncated to two decimals
            var scale = minOf(scaleSetting, maxFitScale, maxFitModuleScale).let {
                // Example: setting 1.0 and fit 0.8765 give 0.87; when the setting itself is the
                // minimum it is kept untruncated.
                val truncated = (it * 100).toInt() / 100f
                if (it < scaleSetting) truncated else it
            }
            return scale
        }

    /**
     * guiScale 2 gives max(0.75, 0.5) = 0.75, guiScale 1 gives 1.0; coerceAtLeast(1) avoids
     * dividing by zero.
     */
    private fun getMinScale(): Float = max(
        minScale, 1f / minecraft.window.guiScale.coerceAtLeast(1)
    )

    val scaledWidth: Int get() = (screenWidth / scale).toInt()
    val scaledHeight: Int get() = (screenHeight / scale).toInt()

    private val reservedWidth: Int get() = TabBar.getTotalWidth()
    val centeredX: Int get() = (scaledWidth - reservedWidth) / 2

    /**
     * In top mode this is the top padding where the tab bar sits; otherwise the bar's top edge,
     * scaledHeight - 32.
     */
    val contentBottom: Int
        get() = if (isHeaderAtTop) panelPadding else scaledHeight - 24 - panelPadding

    private val titleBarHeight = 24

    val centerX: Int get() = (scaledWidth - 200) / 2
    val listStartY: Int
        get() = if (isHeaderAtTop) contentBottom + titleBarHeight + 4 else 9

    /**
     * Lowest y a panel may reach.
     */
    private val bottomLimit: Int
        get() = if (isHeaderAtTop) scaledHeight - panelPadding else contentBottom - 6

    val headerContentY: Int
        get() = if (isHeaderAtTop) contentBottom + titleBarHeight + 6 else 10

    val footerY: Int
        get() = if (isHeaderAtTop) scaledHeight - 10 else contentBottom - 6

    /**
     * Converts a panel's top y into the y where its module list begins, below the header.
     */
    fun toScreenY(y: Int = contentTop): Int {
        return y + headerHeight
    }

    private fun getSettingsHeight(settings: List<Setting<*>>): Int {
        // Widget heights plus settingPadding above and below the block.
        return settings.sumOf { WidgetFactory.getWidget(it).getHeight(this.settings) } + settingPadding * 2
    }

    /**
     * A search match wins; otherwise selected modules show their visibleSettings, and null means
     * only the title row is drawn.
     */
    fun getVisibleSettings(panel: ModulePanel, module: Module): List<Setting<*>>? {
        return ModuleSearch.filter(module, state.query)
            ?: if (module in panel.selectedModules) module.visibleSettings else null
    }

    fun getContentHeight(panel: ModulePanel, modules: List<Module>): Int {
        var height = 0
        for (module in modules) {
            height += panelTitleHeight
            getVisibleSettings(panel, module)?.let { height += getSettingsHeight(it) }
        }
        return height
    }

    /**
     * The limit comes from endValue when set (at least two title rows tall), else from the
     * maxHeight percentage of the area between contentTop and bottomLimit (at least four title
     * rows); coerceAtLeast(startY) keeps the final coerceIn range valid.
     */
    fun getPanelMaxY(panel: ModulePanel, modules: List<Module>): Int {
        val startY = toScreenY(panel.scrollY)
        val limit = panel.endValue?.let {
            min(bottomLimit - gapSize, (max(panel.scrollY + it - gapSize, startY + panelTitleHeight * 2))).coerceAtLeast(startY)
        } ?: run {
            val percent = ClickGuiModule.getInstance()?.maxHeight?.value ?: 100
            val cap = contentTop + ((bottomLimit - contentTop).toFloat() * (percent / 100f)).toInt() - gapSize
            min(bottomLimit - gapSize, (max(cap, startY + panelTitleHeight * indent))).coerceAtLeast(startY)
        }

        // Content grows with the eased open animation, e.g. content 200 at eased 0.5 reaches 100
        // below startY.
        val scl = GlobalSettings.applyEasing(panel.scale)
        return (startY + (getContentHeight(panel, modules) * scl).toInt()).coerceIn(startY, limit)
    }
    
    fun getPanelScaledBottom(panel: ModulePanel, modules: List<Module>): Int {
        // The trailing gap shrinks with the animation, so a closed panel adds none.
        val scaledGap = (gapSize * GlobalSettings.applyEasing(panel.scale)).roundToInt()
        return getPanelMaxY(panel, modules) + scaledGap
    }

    private fun getExpandedHeight(panel: ModulePanel, modules: List<Module>) = (getPanelMaxY(panel, modules) - toScreenY(panel.scrollY)).coerceAtLeast(0)

    /**
     * Zero when the content fits inside the visible height.
     */
    fun getMaxScroll(panel: ModulePanel, modules: List<Module>) = (getContentHeight(panel, modules) - getExpandedHeight(panel, modules)).coerceAtLeast(0)
    
    fun clampScroll(panel: ModulePanel, modules: List<Module>) {
        // width holds the content scroll offset, kept within [0, max scroll].
        panel.width = panel.width.coerceIn(0, getMaxScroll(panel, modules))
    }

    // Centers the row when it fits, otherwise spreads the panels proportionally over the width
    private fun getPanelX(index: Int): Int {
        val totalWidth = totalStackHeight
        val startX = registeredPanels.take(index).sumOf { getPanelHeight(it) } + index * rowHeight
        val panelH = getPanelHeight(registeredPanels[index])
        return if (totalWidth <= scaledWidth) {
            (scaledWidth - totalWidth) / 2 + startX
        } else {
            val lastW = getPanelHeight(registeredPanels.last())
            val scrollableWidth = (scaledWidth - lastW).coerceAtLeast(0)
            val denominator = (totalWidth - lastW).coerceAtLeast(1)
            (scrollableWidth.toLong() * startX / denominator).toInt()
        }.coerceIn(0, (scaledWidth - panelH).coerceAtLeast(0))
    }

    /**
     * Resets every panel to its default slot, optionally resets its scroll offset, and marks the
     * config dirty so the layout is saved.
     */
    fun arrangePanels(resetWidth: Boolean = true) {
        registeredPanels.forEachIndexed { i, panel ->
            panel.scrollX = getPanelX(i)
            panel.scrollY = contentTop
            if (resetWidth) panel.width = 0
            clampPanel(panel, getPanelHeight(panel))
        }
        ConfigManager.markDirty()
    }

    fun initPositions() {
        registeredPanels.forEachIndexed { i, panel ->
            if (panel.scrollX == Int.MIN_VALUE) {
                panel.scrollX = getPanelX(i)
                panel.scrollY = contentTop
            }
            clampPanel(panel, getPanelHeight(panel))
        }
    }

    /**
     * coerceAtLeast(0) keeps the range valid when the screen is smaller than the panel or header.
     */
    fun clampPanel(panel: ModulePanel, panelSize: Int) {
        panel.scrollX = panel.scrollX.coerceIn(0, (scaledWidth - panelSize).coerceAtLeast(0))
        panel.scrollY = panel.scrollY.coerceIn(0, (scaledHeight - headerHeight).coerceAtLeast(0))
    }

    fun isLayoutDefault(): Boolean {
        return registeredPanels.withIndex().all { (i, panel) ->
            Math.abs(panel.scrollX - getPanelX(i)) <= 1 && Math.abs(panel.scrollY - contentTop) <= 1
        }
    }

    fun allPanelsVisible(): Boolean {
        return registeredPanels.all { panel ->
            panel.scrollX >= 0 && panel.scrollX + getPanelHeight(panel) <= scaledWidth
                && panel.scrollY >= 0 && panel.scrollY + headerHeight <= scaledHeight
        }
    }

    /**
     * Shifts every panel by the change in the cursor's layout coordinates, e.g. cursor 300 going
     * from scale 1 to 1.5 gives dx = 200 - 300 = -100.
     */
    fun rescale(oldScale: Float, newScale: Float, cursorX: Double, cursorY: Double) {
        val dx = cursorX / newScale - cursorX / oldScale
        val dy = cursorY / newScale - cursorY / oldScale
        for (panel in registeredPanels) {
            panel.scrollX = (panel.scrollX + dx).roundToInt()
            panel.scrollY = (panel.scrollY + dy).roundToInt()
        }
    }

    /**
     * Walks the same row layout as findSettingAt and returns the setting's y relative to the panel
     * top after scrolling, or null if it is not shown.
     */
    fun getSettingY(panel: ModulePanel, target: Setting<*>): Int? {
        var y = 0
        for (module in panel.search(state.query)) {
            y += panelTitleHeight
            val settings = getVisibleSettings(panel, module) ?: continue
            var settingY = y + settingPadding
            for (setting in settings) {
                if (setting === target) return headerHeight + settingY - panel.width
                settingY += WidgetFactory.getWidget(setting).getHeight(this.settings)
            }
            y += getSettingsHeight(settings)
        }
        return null
    }

    fun getPanelAt(mx: Double, my: Double, useRawBounds: Boolean = false): ModulePanel? {
        // Scans from the topmost panel; raw bounds include the header and the trailing gap.
        return panels.asReversed().firstOrNull {
            val modules = it.search(state.query)
            val topY = if (useRawBounds) it.scrollY else toScreenY(it.scrollY)
            val bottomY = if (useRawBounds) getPanelScaledBottom(it, modules) else getPanelMaxY(it, modules)
            mx >= it.scrollX && mx < it.scrollX + getPanelHeight(it) && my >= topY && my < bottomY
        }
    }

    fun findModuleAt(panel: ModulePanel, modules: List<Module>, mouseY: Double): Pair<Module, Int>? {
        val topY = toScreenY(panel.scrollY)
        val bottomY = getPanelMaxY(panel, modules)
        // Both hit tests use half-open ranges, so a bottom edge belongs to the next row.
        if (mouseY !in topY.toDouble()..<bottomY.toDouble()) return null

        var y = 0
        for (module in modules) {
            val moduleY = topY + y - panel.width
            // Only title rows match; a y inside a settings block falls through and can end in
            // null.
            if (mouseY in moduleY.toDouble()..<(moduleY + panelTitleHeight).toDouble()) return module to moduleY
            y += panelTitleHeight

            getVisibleSettings(panel, module)?.let { y += getSettingsHeight(it) }
        }
        return null
    }

    fun findSettingAt(panel: ModulePanel, modules: List<Module>, mouseY: Double): Pair<Setting<*>, Int>? {
        val topY = toScreenY(panel.scrollY)
        val bottomY = getPanelMaxY(panel, modules)
        if (mouseY !in topY.toDouble()..<bottomY.toDouble()) return null

        var y = 0
        for (module in modules) {
            y += panelTitleHeight
            getVisibleSettings(panel, module)?.let { settings ->
                val afterY = y + getSettingsHeight(settings)
                var settingY = y + settingPadding
                for (setting in settings) {
                    val h = WidgetFactory.getWidget(setting).getHeight(this.settings)
                    val actualY = topY + settingY - panel.width
                    if (mouseY in actualY.toDouble()..<(actualY + h).toDouble()) return setting to actualY
                    settingY += h
                }
                y = afterY
            }
        }
        return null
    }

    fun bringToFront(panel: ModulePanel) {
        // Already topmost panels keep the list untouched.
        if (panels.lastOrNull() === panel) return
        panels.remove(panel)
        panels.add(panel)
    }

    fun getResizeEdge(panel: ModulePanel, scrollX: Int, scrollY: Int, panelH: Int, panelBottom: Int, mx: Double, my: Double): PanelDragHandler.ResizeEdge? {
        if (mx < 0 || my < 0) return null
        val overRightEdge = mx >= scrollX + panelH - 3 && mx < scrollX + panelH + 3
            && my >= scrollY && my < panelBottom + 3
        // Each edge is a band three units to either side; the bottom edge only counts once the
        // panel is fully open, and hitting both gives CORNER.
        val overBottomEdge = panel.scale > 0.99f && my >= panelBottom - 3
            && my < panelBottom + 3 && mx >= scrollX && mx < scrollX + panelH + 3
        return if (overRightEdge && overBottomEdge) PanelDragHandler.ResizeEdge.CORNER
        else if (overRightEdge) PanelDragHandler.ResizeEdge.RIGHT
        else if (overBottomEdge) PanelDragHandler.ResizeEdge.BOTTOM
        else null
    }
}
