package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.Setting
import kotlin.math.roundToInt

/**
 * Drag state for a column layout: panel moves, resizes, and drags of layout settings
 * (see [ClickGuiModule.isLayout]). Each is `null` while inactive.
 */
internal class ColumnDrags(private val layout: ColumnLayout) {

    /**
     * This list is read live, while the start arrays are indexed by position, so it must keep its
     * order and size during a drag.
     */
    private val panels: List<Panel> get() = ClickGui.panels
    var panelDrag: PanelDrag? = null
    var resizeDrag: ResizeDrag? = null

    /** A panel move: the cursor's offset inside the grabbed header at press time. */
    data class PanelDrag(val panel: Panel, val offsetX: Int, val offsetY: Int)

    /** Which edge (or corner handle) the resize grabbed. */
    enum class Edge { RIGHT, BOTTOM, CORNER }

    /** A resize drag: the panel, grabbed edge, cursor position and size at press time, the scale,
     *  and whether the layout was arranged at press. */
    class ResizeDrag(
        val panel: Panel, val edge: Edge, val startX: Double, val startY: Double,
        val startW: Int, val startH: Int, val scale: Float, val arranged: Boolean
    )

    /** An in-flight layout-setting drag: the grabbed setting, its panel, the press pivot, the scale
     *  and every panel's position at press, the grabbed row's offset, and whether the layout
     *  started arranged. */
    class LayoutDrag(
        val setting: Setting<*>, val panel: Panel, val pivotX: Double, val pivotY: Double,
        val startScale: Float, val startX: IntArray, val startY: IntArray,
        val rowOffset: Int, val wasArranged: Boolean
    )
    var layoutDrag: LayoutDrag? = null

    /** Starts a layout-setting drag, snapshotting the scale and every panel's position. */
    fun beginLayoutDrag(panel: Panel, setting: Setting<*>, pivotX: Double, pivotY: Double) {
        val style = ClickGuiModule.instance ?: return
        // Settings that are not layout settings never start a drag.
        if (!style.isLayout(setting)) return
        // Column-width drags clear each panel's own width so all follow the global value.
        if (setting === style.columnWidth) for (p in panels) p.width = null
        layoutDrag = LayoutDrag(
            setting, panel, pivotX, pivotY,
            layout.uiScale(),
            IntArray(panels.size) { panels[it].x }, IntArray(panels.size) { panels[it].y },
            layout.settingRowOffset(panel, setting) ?: 0, layout.isArranged()
        )
    }

    /** Applies a layout drag: scale drags pivot every panel about the press point, column-width
     *  drags reflow and shift the columns, other settings keep the grabbed row in place. */
    fun followLayoutDrag(drag: LayoutDrag) {
        val style = ClickGuiModule.instance ?: return
        val index = panels.indexOf(drag.panel)
        if (style.isScale(drag.setting)) {
            val s = layout.uiScale()
            // Keeps the press point fixed on screen as the scale changes. With pivot 200, start
            // scale 1 and new scale 2, dx = 100 - 200 = -100.
            val dx = drag.pivotX / s - drag.pivotX / drag.startScale
            val dy = drag.pivotY / s - drag.pivotY / drag.startScale
            panels.forEachIndexed { i, p ->
                p.x = (drag.startX[i] + dx).roundToInt()
                p.y = (drag.startY[i] + dy).roundToInt()
            }
        } else if (drag.setting === style.columnWidth) {
            layout.arrangePanels(false) // reflow at the new width
            // The shift is measured after the reflow, moving every column back so the grabbed
            // panel keeps its press x.
            val shift = drag.startX[index] - drag.panel.x // keep the grabbed column under the cursor
            panels.forEachIndexed { i, p -> p.x += shift; p.y = drag.startY[i] }
        } else {
            // With no row offset available, the panel is left where it is for this frame.
            val now = layout.settingRowOffset(drag.panel, drag.setting) ?: return
            // With a row offset of 40 at press and 55 now, the panel moves up 15 so the row stays
            // under the cursor.
            drag.panel.y = drag.startY[index] + drag.rowOffset - now
        }
    }

    /** Ends a layout drag: scale drags tidy the scale and rearrange if the layout was arranged or
     *  no longer fits, column-width drags rearrange, others restore the panel's start y. Every
     *  panel is then clamped and the config marked dirty. */
    fun endLayoutDrag() {
        val drag = layoutDrag ?: return
        // The drag is cleared before the instance check, so it ends even when the module is
        // absent.
        layoutDrag = null
        val style = ClickGuiModule.instance ?: return
        if (style.isScale(drag.setting)) {
            style.tidyScale()
            if (drag.wasArranged || !layout.rowFits()) layout.arrangePanels()
        } else if (drag.setting === style.columnWidth) {
            layout.arrangePanels()
        } else {
            // This undoes the row-pinning shift applied while dragging.
            drag.panel.y = drag.startY[panels.indexOf(drag.panel)]
        }
        // Record the values the panels are now laid out for, then clamp each panel.
        ClickGui.laidOutFor = layout.uiScale() to layout.colWidth()
        for (p in panels) {
            layout.clampPanel(p, panelW = layout.panelW(p))
        }
        ConfigManager.markDirty()
    }
}
