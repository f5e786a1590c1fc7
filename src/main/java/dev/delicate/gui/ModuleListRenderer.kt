/*
 * Draws the click GUI's module panels each frame. render picks the panel being dragged or resized,
 * draws every other panel first, then draws that one on top. renderRow smooths each panel's
 * position and briefly writes the drawn position into scrollX/scrollY while renderRowContents
 * runs. renderRowContents draws the shell and header, then a scissored list of module rows with
 * their animated setting blocks, and finally the scroll bar, resize handles and outline. Animation
 * progress lives in companion maps keyed by panel or module, and ThemeColors progress is set per
 * row and reset after each panel.
 */
package dev.delicate.gui

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.ThemeColors.INSTANCE as ThemeColors
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.settings.ComponentHost
import dev.delicate.gui.settings.WidgetFactory
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.ColorSetting
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Renders the click GUI's module panels together with their expanded setting rows. Owns the
 * per-panel / per-module animation caches and the cursor feedback for the resize handles.
 */
class ModuleListRenderer(
    private val layout: PanelLayout,
    private val selection: PanelDragHandler,
    private val filter: SearchBar,
    private val settingsContext: ComponentHost,
    private val listener: TooltipOverlay,
) {
    /**
     * These maps live in the companion, so every renderer instance shares them. Each value is a
     * progress, usually 0 to 1, that Animator moves towards a target. In this code only
     * resetModuleAnimations removes entries, and only from the module hover and toggle maps.
     */
    companion object {
        // Animation smoothing speeds.
        private const val ANIMATION_SPEED = 18f
        /**
         * SMOOTHING_SPEED drives panel position smoothing in snapToGrid. ANIMATION_SPEED drives
         * the header scale and the settings expand animation.
         */
        private const val SMOOTHING_SPEED = 16f
        private val moduleHoverProgress = mutableMapOf<ModulePanel, Float>()
        private val scrollProgress = mutableMapOf<ModulePanel, Float>()
        private val horizontalEdgeProgress = mutableMapOf<ModulePanel, Float>()
        private val verticalEdgeProgress = mutableMapOf<ModulePanel, Float>()
        private val moduleHoverAnimations = mutableMapOf<Module, Float>()
        private val moduleToggleAnimations = mutableMapOf<Module, Float>()
        private val expandAnimations = mutableMapOf<Module, Float>()

        /**
         * Only hover and toggle progress are cleared, so those modules restart from Animator's
         * starting value. Expand progress and the per-panel maps keep their values.
         */
        fun resetModuleAnimations() {
            moduleHoverAnimations.clear()
            moduleToggleAnimations.clear()
        }
    }

    private val minecraft: Minecraft get() = Minecraft.getInstance()
    /**
     * Chooses between the rounded ButtonRenderer/ShapeRenderer look and the
     * ModuleRowRenderer/WidgetDrawer look. It is re-read from layout.isCompact on every access.
     */
    private val isStyleEnabled: Boolean get() = layout.isCompact
    // Corner radius from the click GUI module, 4 when it is unavailable.
    private val radius: Int get() = ClickGuiModule.getInstance()?.rounding?.value ?: 4
    /**
     * borderWidth is used as the corner radius of the expanded settings block. lineWidth is the
     * scroll bar's thickness and part of its inset from the right edge.
     */
    private val borderWidth = 2
    private val lineWidth = 3
    /**
     * Holds the last ColorSetting the mouse was over during rendering. This class only assigns it
     * and never reads it.
     */
    var hoveredSetting: ColorSetting? = null

    fun render(extractor: GuiGraphicsExtractor, mouseX: Double, mouseY: Double) {
        // The dragged panel renders last (on top); resizing keeps its panel lifted too.
        val dragging = selection.panelDrag?.panel ?: selection.resizeDrag?.panel
        // The dragged or resized panel counts as hovered, so it keeps receiving the real mouse
        // position even when the cursor leaves its bounds.
        val hovered = dragging ?: layout.getPanelAt(mouseX, mouseY, true)
        for (panel in PanelLayout.panels) {
            if (panel == dragging) continue
            // Panels other than the hovered one get -1 coordinates, so their hover checks do not
            // match the real cursor and they show no hover state.
            val mx = if (panel == hovered) mouseX else -1.0
            val my = if (panel == hovered) mouseY else -1.0
            // The value from getPanelHeight is what renderRow and renderRowContents use as the
            // panel's width. An active setting drag makes every panel jump straight to its target
            // instead of smoothing.
            renderRow(extractor, panel, layout.getPanelHeight(panel), mx, my, selection.settingDrag != null)
        }
        if (dragging != null) renderRow(extractor, dragging, layout.getPanelHeight(dragging), mouseX, mouseY, true)
    }

    /**
     * posX/posY hold the smoothed float position and scrollX/scrollY hold the target. The rounded
     * smoothed position is written into scrollX/scrollY for the duration of the draw, so code that
     * reads them, such as the snap line check, sees where the panel is actually drawn.
     */
    private fun renderRow(
        extractor: GuiGraphicsExtractor, panel: ModulePanel, panelWidth: Int,
        mouseX: Double, mouseY: Double, dragging: Boolean,
    ) {
        // While dragging, or without a smoothed position yet (NaN), the position jumps straight
        // to its target; otherwise it is smoothed towards it.
        val settled = !dragging && !panel.posX.isNaN()
        if (settled) {
            panel.posX = snapToGrid(panel.posX, panel.scrollX)
            panel.posY = snapToGrid(panel.posY, panel.scrollY)
        } else {
            panel.posX = panel.scrollX.toFloat()
            panel.posY = panel.scrollY.toFloat()
        }
        // The targets are saved here so they can be restored after drawing. Drag and layout logic
        // therefore keep working on targets, not on the animated position.
        val oldX = panel.scrollX
        val oldY = panel.scrollY
        panel.scrollX = panel.posX.roundToInt()
        panel.scrollY = panel.posY.roundToInt()
        renderRowContents(extractor, panel, panel.scrollX, panel.scrollY, panelWidth, mouseX, mouseY)
        // Reset the theme progress before the next panel.
        ThemeColors.resetProgress()
        // The restore must come after renderRowContents, otherwise the rounded animated position
        // would replace the target permanently.
        panel.scrollX = oldX
        panel.scrollY = oldY
    }

    /**
     * Ends the smoothing exactly on the target instead of approaching it forever. For example,
     * with target 120 and a smoothed value of 119.7, the distance 0.3 is under 0.5, so 120f is
     * returned.
     */
    private fun snapToGrid(current: Float, target: Int): Float {
        val smoothed = Animator.animateValue(current, target.toFloat(), SMOOTHING_SPEED)
        return if (abs(smoothed - target) < 0.5f) target.toFloat() else smoothed
    }

    private fun renderRowContents(
        extractor: GuiGraphicsExtractor, panel: ModulePanel, x: Int, y: Int, width: Int, mouseX: Double, mouseY: Double,
    ) {
        val font = minecraft.font
        // Modules are filtered by the current search query. An empty result still draws the header
        // and outline.
        val modules = panel.search(filter.query)
        // Scale heads to 0 while the panel is listening and to 1 otherwise. The next line snaps it
        // within 0.002, for example 0.0015 becomes 0, so collapsed turns true exactly.
        panel.scale = Animator.animateValue(panel.scale, if (panel.isListening) 0f else 1f, ANIMATION_SPEED)
        if (abs(panel.scale - if (panel.isListening) 0f else 1f) < 0.002f) panel.scale = if (panel.isListening) 0f else 1f
        val collapsed = panel.scale <= 0f
        // Scroll is clamped before the body bounds are computed, so the bounds match the current
        // filtered module list.
        layout.clampScroll(panel, modules)
        val bodyTop = layout.toScreenY(y)
        val bodyBottom = layout.getPanelMaxY(panel, modules)
        val panelBottom = layout.getPanelScaledBottom(panel, modules)
        // This float local shadows the property for the flat-style calls. The rounded-style calls
        // use this.radius as an Int.
        val radius = this.radius.toFloat()
        val rounded = isStyleEnabled

        if (rounded) {
            // The shadow and background are drawn before anything else so that the header, rows
            // and outline overlay them.
            ShapeRenderer.drawShadow(extractor, x, y, x + width, panelBottom, this.radius, 0x70000000)
            ShapeRenderer.drawRoundedRect(extractor, x, y, x + width, panelBottom, this.radius, ButtonRenderer.panelColor)
        } else {
            WidgetDrawer.drawShadowedBox(extractor, x, y, x + width, panelBottom, radius, outline = 0)
        }

        // Panel header (pinned above the scroll, doesn't clip).
        ThemeColors.setProgress(y)
        // Header hover covers only the header strip, unlike headerActive further down, which spans
        // the whole panel.
        val headerHovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + layout.headerHeight
        val headerProgress = Animator.animateMap(moduleHoverProgress, panel, if (headerHovered) 1f else 0f)
        if (rounded) {
            ButtonRenderer.drawModule(
                extractor, font, panel, x, y, width, layout.headerHeight, this.radius,
                collapsed, modules.size, headerHovered, headerProgress,
                selection.panelDrag == null,
            )
        } else {
            ModuleRowRenderer.drawEntry(
                extractor, font, panel, x, y, width, layout.headerHeight, radius,
                collapsed, modules.size, mouseX, headerHovered, headerProgress,
                filter.query.isNotEmpty(), selection.panelDrag == null,
            )
        }

        // When there is no visible body, for example when the panel is collapsed, only the outline
        // is drawn. The scissor, module list, scroll bar and resize handles are skipped.
        if (bodyBottom <= bodyTop) {
            renderBackground(extractor, x, y, width, panelBottom)
            return
        }

        // Clipped module list.
        ShapeRenderer.enableScissor(extractor, x, bodyTop, x + width, bodyBottom)
        // Tracks the content-space offset of the next row: each row height plus each animated
        // settings height.
        var accumulatedY = 0
        for (module in modules) {
            // Subtracting panel.width shifts every row up by that amount, the same value passed to
            // the scroll bar as its position.
            val moduleTop = bodyTop + accumulatedY - panel.width
            // The row must also lie within the body, so rows scrolled under the header or below
            // the bottom get no hover.
            val moduleHovered = mouseX >= x && mouseX < x + width && mouseY >= moduleTop &&
                mouseY < moduleTop + layout.panelTitleHeight && mouseY >= bodyTop && mouseY < bodyBottom
            // Rows outside the body are not drawn, and their hover and toggle progress is not
            // advanced until they scroll back into view.
            if (moduleTop < bodyBottom && moduleTop + layout.panelTitleHeight > bodyTop) {
                ThemeColors.setProgress(moduleTop)
                val hoverProgress = Animator.animateMap(
                    moduleHoverAnimations, module, if (moduleHovered) 1f else 0f,
                )
                val toggleProgress = Animator.animateMap(
                    moduleToggleAnimations, module, if (module.isEnabled) 1f else 0f,
                )
                // This is the same non-null test that decides expansion below.
                val hasSettings = layout.getVisibleSettings(panel, module) != null
                val bindSetting = module.bindSetting
                // A binding is shown only when the bind setting exists, is bound and produces at
                // least one label.
                val hasBindings = bindSetting != null && bindSetting.bound &&
                    ModuleRegistry.getBindingLabels(bindSetting.value, bindSetting).isNotEmpty()
                if (rounded) {
                    ButtonRenderer.drawModuleWithValue(
                        extractor, font, module, x, moduleTop, width, layout.panelTitleHeight,
                        hoverProgress, toggleProgress, hasSettings, moduleHovered,
                        selection.panelDrag == null, hasBindings,
                    )
                } else {
                    ModuleRowRenderer.drawModuleRow(
                        extractor, font, module, x, moduleTop, width, layout.panelTitleHeight,
                        hoverProgress, toggleProgress, hasSettings, moduleHovered,
                        selection.panelDrag == null, hasBindings,
                    )
                }
                // A missing ClickGuiModule or a missing tooltips setting counts as enabled,
                // because only an explicit false hides tooltips.
                if (moduleHovered && module.description.isNotEmpty() && selection.panelDrag == null &&
                    settingsContext.activeSetting == null && selection.resizeDrag == null &&
                    (ClickGuiModule.getInstance()?.tooltips?.value != false)
                ) {
                    listener.showTip(module.name, module.description)
                }
            }
            // The row height is added whether or not the row was drawn, so the positions of later
            // rows stay correct.
            accumulatedY += layout.panelTitleHeight

            val expandedSettings = layout.getVisibleSettings(panel, module)
            val targetExpandProgress = if (expandedSettings != null) 1f else 0f
            // Expand progress is advanced for every module, including ones off-screen, so a
            // collapse finishes even while scrolled away.
            val expandProgress = Animator.animateMap(
                expandAnimations, module, targetExpandProgress, ANIMATION_SPEED,
            )
            if (expandProgress > 0.002f) {
                // While collapsing, expandedSettings is already null, so module.visibleSettings
                // supplies the contents that shrink away.
                val visibleSettings = expandedSettings ?: module.visibleSettings
                var totalSettingsHeight = 0
                for (setting in visibleSettings) totalSettingsHeight += WidgetFactory.getWidget(setting).getHeight(settingsContext)
                val settingsHeight = totalSettingsHeight + layout.settingPadding * 2
                // For example, with settingsHeight 100 and an eased value of 0.5, 50 pixels are
                // shown. At 0.998 or above the full height is used, so truncation cannot leave the
                // block one pixel short.
                val animatedHeight = if (expandProgress >= 0.998f) settingsHeight
                    else (settingsHeight * GlobalSettings.applyEasing(expandProgress)).toInt()
                val settingsY = bodyTop + accumulatedY - panel.width
                val clipTop = max(settingsY, bodyTop)
                val clipBottom = min(settingsY + animatedHeight, bodyBottom)
                // An inner scissor is only needed mid-animation. A fully open block is cut only by
                // the outer list scissor.
                val needsScissor = animatedHeight < settingsHeight
                // When the visible slice is empty, drawing is skipped but the animated height is
                // still added, so the rows below stay in place.
                if (needsScissor && clipBottom <= clipTop) {
                    accumulatedY += animatedHeight
                    continue
                }
                if (needsScissor) ShapeRenderer.enableScissor(extractor, x, clipTop, x + width, clipBottom)

                ThemeColors.setProgress(settingsY)
                if (rounded) {
                    // The rounded style draws a glow block inset 3 pixels on each side, then a
                    // 2-pixel primary-colored stripe on its left edge.
                    ShapeRenderer.drawRoundedRect(
                        extractor, x + 3, settingsY, x + width - 3, settingsY + settingsHeight,
                        borderWidth, ButtonRenderer.glowColor,
                    )
                    ShapeRenderer.drawRoundedRect(
                        extractor, x + 3, settingsY, x + 5, settingsY + settingsHeight,
                        borderWidth, ColorPalette.primaryColor, 9,
                    )
                } else {
                    ShapeRenderer.fillRectFloat(
                        extractor, x.toFloat(), settingsY.toFloat(),
                        (x + width).toFloat(), (settingsY + settingsHeight).toFloat(),
                        ColorPalette.selectedBackground,
                    )
                    // Separator lines one device pixel thick are drawn at the block's top and
                    // bottom, followed by a thin accent bar.
                    val pixelSize = ShapeRenderer.getPixelSize(extractor)
                    ShapeRenderer.fillRectFloat(
                        extractor, x.toFloat(), settingsY.toFloat(),
                        (x + width).toFloat(), settingsY + pixelSize,
                        ColorPalette.separatorColor,
                    )
                    ShapeRenderer.fillRectFloat(
                        extractor, x.toFloat(), settingsY + settingsHeight - pixelSize,
                        (x + width).toFloat(), (settingsY + settingsHeight).toFloat(),
                        ColorPalette.separatorColor,
                    )
                    ShapeRenderer.drawRoundedRectFloat(
                        extractor, x + 3f, settingsY + 3f, x + 4.5f, settingsY + settingsHeight - 3f,
                        0.75f, ColorPalette.withAlpha(ColorPalette.primaryColor, 0.75f),
                    )
                }

                // offsetY starts after the top padding and advances by every widget's height,
                // drawn or not.
                var offsetY = layout.settingPadding
                for (setting in visibleSettings) {
                    val settingYPos = settingsY + offsetY
                    val widget = WidgetFactory.getWidget(setting)
                    val widgetH = widget.getHeight(settingsContext)
                    // A widget is drawn only if it intersects the body and starts inside the
                    // currently revealed height.
                    if (settingYPos < bodyBottom && settingYPos + widgetH > bodyTop && offsetY < animatedHeight) {
                        ThemeColors.setProgress(settingYPos)
                        widget.render(settingsContext, extractor, x, settingYPos, width, mouseX, mouseY)
                        // Tooltip hover uses the widget's clamped height, while the color hover
                        // check below uses the full height. In both cases the last matching
                        // setting wins.
                        val clippedHeight = widget.clampHeight(widgetH)
                        if (mouseX >= x && mouseX < x + width &&
                            mouseY >= max(settingYPos, bodyTop) && mouseY < min(settingYPos + clippedHeight, bodyBottom)
                        ) listener.hoveredSetting = setting
                        if (setting is ColorSetting && mouseX >= x && mouseX < x + width &&
                            mouseY >= max(settingYPos, bodyTop) && mouseY < min(settingYPos + widgetH, bodyBottom)
                        ) hoveredSetting = setting
                    }
                    offsetY += widgetH
                }
                // The inner scissor is closed before the next module, leaving the outer list
                // scissor active.
                if (needsScissor) ShapeRenderer.disableScissor(extractor)
                // Adding the animated height rather than the full height makes the rows below
                // slide along with the animation.
                accumulatedY += animatedHeight
            }
        }
        ShapeRenderer.disableScissor(extractor)

        // The overlays after the clipped list use the header's progress again.
        ThemeColors.setProgress(y)
        // Despite its name, headerActive tests the whole panel down to panelBottom. The scroll bar
        // also brightens while this panel is being dragged.
        val headerActive = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < panelBottom
        val scrollTarget = if (headerActive) 1f else if (panel == selection.panelDrag?.panel) 1f else 0f
        // The local variable shadows the companion map, so the map is named through the class.
        val scrollProgress = Animator.animateMap(ModuleListRenderer.scrollProgress, panel, scrollTarget, 14f)
        renderIndicator(extractor, panel, x, width, bodyTop, bodyBottom, layout.getContentHeight(panel, modules), scrollProgress)
        renderSideIndicators(extractor, panel, x, y, width, panelBottom, mouseX, mouseY)
        // The outline is drawn last so it sits above the rows and setting blocks.
        renderBackground(extractor, x, y, width, panelBottom)
    }

    /**
     * Draws only a border with no fill: a rounded border in the rounded style and an outline in
     * disabledColor otherwise.
     */
    private fun renderBackground(extractor: GuiGraphicsExtractor, x: Int, y: Int, panelWidth: Int, panelBottom: Int) {
        if (isStyleEnabled) {
            ShapeRenderer.drawRoundedBorder(
                extractor, x, y, x + panelWidth, panelBottom,
                radius, ButtonRenderer.secondaryColor,
            )
        } else {
            ShapeRenderer.drawRoundedOutline(extractor, x.toFloat(), y.toFloat(), (x + panelWidth).toFloat(), panelBottom.toFloat(), radius.toFloat(), ColorPalette.disabledColor)
        }
    }

    /**
     * The bar sits lineWidth + 2 pixels in from the right edge and 2 pixels in from the body's top
     * and bottom. Opacity runs from 0.35 at progress 0 to 1.0 at progress 1.
     */
    private fun renderIndicator(
        extractor: GuiGraphicsExtractor, panel: ModulePanel, x: Int, width: Int,
        panelY: Int, panelBottom: Int, contentHeight: Int, alpha: Float,
    ) {
        WidgetDrawer.drawScrollBar(
            extractor, (x + width - lineWidth - 2).toFloat(), panelY.toFloat() + 2f, (panelBottom - 2).toFloat(),
            contentHeight.toFloat(), (panelBottom - panelY).toFloat(), panel.width.toFloat(), 0.35f + 0.65f * alpha, lineWidth.toFloat(),
        )
    }

    private fun renderSideIndicators(
        extractor: GuiGraphicsExtractor, panel: ModulePanel, x: Int, y: Int, width: Int,
        panelBottom: Int, mouseX: Double, mouseY: Double,
    ) {
        // resizeState is set only when this panel is the one being resized. In that case its
        // stored edge is used instead of hit testing.
        val resizeState = selection.resizeDrag?.takeIf { it.panel == panel }
        // Edge hit testing is disabled while any drag, resize or active setting is in progress, so
        // other panels show no handles then.
        val canResize = selection.panelDrag == null && settingsContext.activeSetting == null &&
            selection.settingDrag == null && selection.resizeDrag == null
        val resizeEdge = resizeState?.edge ?: if (canResize) layout.getResizeEdge(panel, x, y, width, panelBottom, mouseX, mouseY) else null
        // Each resize axis has its own handle animated independently: the bottom edge grows the
        // horizontal line under the panel, the right edge grows the vertical line at its side.
        val horizontalEdge = Animator.animateMap(
            horizontalEdgeProgress, panel,
            if (resizeEdge == PanelDragHandler.ResizeEdge.BOTTOM || resizeEdge == PanelDragHandler.ResizeEdge.CORNER) 1f else 0f, 20f,
        )
        val verticalEdge = Animator.animateMap(
            verticalEdgeProgress, panel,
            if (resizeEdge == PanelDragHandler.ResizeEdge.RIGHT || resizeEdge == PanelDragHandler.ResizeEdge.CORNER) 1f else 0f, 20f,
        )
        // Handles turn the primary color while this panel is being resized and use the slider
        // track color otherwise.
        val baseColor = if (resizeState != null) ColorPalette.primaryColor else ColorPalette.sliderTrackColor
        if (horizontalEdge > 0.01f) {
            val centerX = x + width / 2f
            // Half-length grows from 7 to 10 with progress, giving a handle 14 to 20 pixels long.
            val halfLength = 7f + 3f * horizontalEdge
            ShapeRenderer.drawRoundedRectFloat(
                extractor, centerX - halfLength, (panelBottom - 1).toFloat(),
                centerX + halfLength, (panelBottom + 1).toFloat(), 1f,
                ColorPalette.withAlpha(baseColor, horizontalEdge),
            )
        }
        if (verticalEdge > 0.01f) {
            val edgeX = (x + width).toFloat()
            // The vertical handle is centred between the panel top and panelBottom.
            val centerY = (y + panelBottom) / 2f
            val halfLength = 7f + 3f * verticalEdge
            ShapeRenderer.drawRoundedRectFloat(
                extractor, edgeX - 1f, centerY - halfLength, edgeX + 1f, centerY + halfLength, 1f,
                ColorPalette.withAlpha(baseColor, verticalEdge),
            )
        }
        // Snap line, shown only while resizing along the bottom edge or the corner.
        val snapped = panel.endValue
        // panel.scrollY here is the drawn position written by renderRow. The line is drawn only
        // when that position plus endValue lies more than one pixel below panelBottom, and never
        // for a right-edge resize.
        if (resizeState != null && resizeState.edge != PanelDragHandler.ResizeEdge.RIGHT &&
            snapped != null && panel.scrollY + snapped > panelBottom + 1
        ) {
            val snapLineY = y + snapped
            ShapeRenderer.fillRectFloat(
                extractor, x.toFloat(), snapLineY.toFloat(),
                (x + width).toFloat(), snapLineY + ShapeRenderer.getPixelSize(extractor),
                ColorPalette.withAlpha(ColorPalette.primaryColor, 0.6f),
            )
        }
        // A cursor is requested every frame while an edge is hovered or being resized. With no
        // edge, no cursor is requested.
        when (resizeEdge) {
            PanelDragHandler.ResizeEdge.RIGHT -> extractor.requestCursor(Cursors.resizeEwCursor())
            PanelDragHandler.ResizeEdge.BOTTOM -> extractor.requestCursor(Cursors.resizeNsCursor())
            PanelDragHandler.ResizeEdge.CORNER -> extractor.requestCursor(Cursors.nwseCursor)
            null -> Unit
        }
    }
}
