/*
 * Keeps the click GUI's in-progress drag states and runs the drag of layout settings such as scale
 * and column width. startSettingDrag takes a snapshot of the scale and of every panel's scroll
 * offsets, indexed by the order of Animator.getPanels(). updateSettingDrag then moves the panels
 * each step so the content stays anchored while the setting changes. finishDrag clears the drag,
 * restores or rearranges the panels, animates, clamps each panel and marks the config dirty.
 * panelDrag and resizeDrag are only stored here.
 */
package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.Setting
import kotlin.math.roundToInt

/**
 * @suppress
 */
class PanelDragHandler(
    private val panel: PanelLayout
) {

    /** 设置项拖动 */
    var settingDrag: SettingDrag? = null
    /** 面板移动拖动 */
    var panelDrag: PanelDrag? = null
    /** 面板缩放拖动 */
    var resizeDrag: ResizeDrag? = null

    /**
     * Read again on each call; the snapshot arrays rely on this list keeping its size and order
     * for the whole drag.
     */
    private fun panels(): List<ModulePanel> = Animator.getPanels()

    /**
     * 拖拽边缘方向
     */
    enum class ResizeEdge { RIGHT, BOTTOM, CORNER }

    /**
     * 开始拖拽设置项
     */
    fun startSettingDrag(panel: ModulePanel, setting: Setting<*>, mouseX: Double, mouseY: Double) {
        val clickGui = ClickGuiModule.getInstance() ?: return
        // Without a ClickGui instance, or for a setting that is not a layout setting, no drag is
        // recorded.
        if (!clickGui.isLayoutSetting(setting)) return

        // A column-width drag clears startValue on every panel before the snapshot is taken.
        if (setting === clickGui.columnWidth) {
            panels().forEach { it.startValue = null }
        }

        // offset falls back to 0 when the setting's row position is unknown.
        settingDrag = SettingDrag(
            setting = setting,
            panel = panel,
            startX = mouseX,
            startY = mouseY,
            scale = this.panel.scale,
            startPositionsX = IntArray(panels().size) { panels()[it].scrollX },
            startPositionsY = IntArray(panels().size) { panels()[it].scrollY },
            offset = this.panel.getSettingY(panel, setting) ?: 0,
            keepOpen = this.panel.isLayoutDefault()
        )
    }

    /**
     * 更新设置项拖拽状态
     */
    fun updateSettingDrag(result: SettingDrag) {
        val clickGui = ClickGuiModule.getInstance() ?: return
        val panelIndex = panels().indexOf(result.panel)

        // Keeps the point under the drag start fixed on screen as the scale changes: startX 200
        // going from scale 1 to 2 gives 200/2 − 200/1 = −100, added to every panel's starting
        // scrollX.
        if (clickGui.isScaleSetting(result.setting)) {
            val drawScale = panel.scale
            val nextMx = result.startX / drawScale - result.startX / result.scale
            val nextMy = result.startY / drawScale - result.startY / result.scale
            panels().forEachIndexed { i, p ->
                p.scrollX = (result.startPositionsX[i] + nextMx).roundToInt()
                p.scrollY = (result.startPositionsY[i] + nextMy).roundToInt()
            }
        } else if (result.setting === clickGui.columnWidth) {
            // After rearranging, every panel is shifted by the dragged panel's movement so that
            // panel stays put, and each scrollY goes back to its snapshot.
            panel.arrangePanels(false)
            val mx = result.startPositionsX[panelIndex] - result.panel.scrollX
            panels().forEachIndexed { i, p ->
                p.scrollX += mx
                p.scrollY = result.startPositionsY[i]
            }
        } else {
            val nextY = panel.getSettingY(result.panel, result.setting) ?: return
            // Keeps the setting's row at the same screen height: start 0, offset 120 and a new y
            // of 150 give scrollY −30.
            result.panel.scrollY = result.startPositionsY[panelIndex] + result.offset - nextY
        }
    }

    /**
     * 完成拖拽
     */
    fun finishDrag() {
        val result = settingDrag ?: return
        // Cleared before the ClickGui lookup, so a finished drag is dropped even when that lookup
        // fails.
        settingDrag = null

        val clickGui = ClickGuiModule.getInstance() ?: return
        if (clickGui.isScaleSetting(result.setting)) {
            clickGui.roundScale()
            if (result.keepOpen || !panel.allPanelsVisible()) {
                panel.arrangePanels()
            }
        } else if (result.setting === clickGui.columnWidth) {
            panel.arrangePanels()
        } else {
            // Other settings only shifted scroll while dragging, so the dragged panel goes back to
            // its starting scrollY.
            result.panel.scrollY = result.startPositionsY[panels().indexOf(result.panel)]
        }

        // Runs after every branch: animate toward the current scale and height, clamp each panel,
        // then mark the config dirty.
        Animator.animateTo(panel.scale to panel.defaultHeight)
        for (p in panels()) {
            panel.clampPanel(p, panel.getPanelHeight(p))
        }
        ConfigManager.markDirty()
    }

    /**
     * 拖拽中的设置项信息
     */
    class SettingDrag(
        val setting: Setting<*>,
        val panel: ModulePanel,
        val startX: Double,
        val startY: Double,
        val scale: Float,
        val startPositionsX: IntArray,
        val startPositionsY: IntArray,
        val offset: Int,
        val keepOpen: Boolean
    )

    /**
     * 面板移动拖拽信息
     */
    data class PanelDrag(
        val panel: ModulePanel,
        val offsetX: Int,
        val offsetY: Int
    )

    /**
     * 面板缩放拖拽信息
     */
    class ResizeDrag(
        val panel: ModulePanel,
        val edge: ResizeEdge,
        val startMouseX: Double,
        val startMouseY: Double,
        val startWidth: Int,
        val startHeight: Int,
        val scale: Float,
        val keepOpen: Boolean
    )
}
