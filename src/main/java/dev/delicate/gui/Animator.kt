package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.settings.ColorPickerSetting
import dev.delicate.gui.settings.ComponentHost
import dev.delicate.gui.settings.WidgetFactory
import dev.delicate.gui.windows.WindowManager
import dev.delicate.module.ModuleCategory
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.KeyBinds
import dev.delicate.render.SmoothValue
import kotlin.math.abs
import kotlin.math.roundToInt
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.CharacterEvent
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component

/**
 * The ClickGUI screen. Its module columns (one panel per category) and the layout (GUI scale and
 * screen width) and top edge they were last arranged for are shared by every instance, so the
 * config saves and restores them without a screen open.
 *
 * Everything but the HUD editor is drawn scaled by [PanelLayout.scale]; input is divided by the
 * same scale before it reaches the layout.
 */
class Animator(private val parent: Screen? = null) : Screen(Component.literal("ClickGUI")) {
    /** The tab the screen shows. */
    var tab: ClickGuiTab = ClickGuiTab.MODULES

    val search = SearchBar()
    private val tabBar = TabBar()
    private val tooltip = TooltipOverlay()
    /**
     * The scale is read through a lambda because layout is declared below; it is only called after
     * construction.
     */
    val host: ComponentHost = ComponentHost({ layout.scale }, { search.query })

    /** While the Scale setting is dragged, the GUI follows the raw setting instead of the fit. */
    val layout: PanelLayout = PanelLayout(this, search, host) {
        val cg = ClickGuiModule.getInstance()
        // drags is declared after layout; the lambda reads it only when the layout asks, once both
        // exist.
        val drag = drags.settingDrag
        if (cg != null && drag != null && cg.isScaleSetting(drag.setting)) cg.guiScale else null
    }
    val drags = PanelDragHandler(layout)
    private val renderer = ModuleListRenderer(layout, drags, search, host, tooltip)
    private val windows = WindowManager()

    /** Set while [removed] runs, so the module's onDisable does not close the screen a second time. */
    var removing = false
        private set

    override fun init() {
        // Opened once, the "press ... to open the menu" hint is no longer needed.
        MenuHintToast.hideHint()
        windows.loadWindows()
        val top = layout.contentTop
        // The tab bar moved since the columns were placed: move the placed ones with it.
        layoutTop?.let { old -> for (p in panels) if (p.scrollX != Int.MIN_VALUE) p.scrollY += top - old }
        // Recorded so the next open measures the tab bar's shift from here.
        layoutTop = top
        layout.initPositions()
        // Arranged for another scale or column width: lay the columns out afresh.
        val size = layout.scale to layout.defaultHeight
        // A null layoutSize means nothing was recorded, so initPositions alone places the columns.
        if (layoutSize != null && layoutSize != size) layout.arrangePanels()
        animateTo(size)
        // Restarted so the first eased frame does not count the time the screen was closed.
        clock.reset()
        // The windows' animations restart their frame clock too, so the first frame does not jump.
        Animations.render()
    }

    override fun isPauseScreen(): Boolean = false

    override fun onClose() {
        minecraft.gui.setScreen(parent)
    }

    override fun removed() {
        // Focus is cleared first, so a widget being typed into commits or drops its text before
        // the module turns off.
        removing = true
        host.setFocused(null)
        drags.finishDrag()
        ClickGuiModule.getInstance()?.disable()
        ConfigManager.markDirty()
        removing = false
    }

    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        // The frame clock advances once, before anything eases this frame.
        clock.update()
        Animations.tick()
        val scale = layout.scale
        // Cursor in layout units: a mouse x of 300 at scale 1.5 is 200.
        val mx = mouseX / scale.toDouble()
        val my = mouseY / scale.toDouble()
        val cg = ClickGuiModule.getInstance()
        // The world behind the GUI darkens by the Dim setting.
        graphics.fill(0, 0, width, height, (cg?.dim?.value ?: 144) shl 24)
        // Particles stay on when the module is missing, since null is not false; they use raw
        // screen coordinates.
        if (cg?.particles?.value != false) BackgroundParticles.render(graphics, width, height, mouseX.toFloat(), mouseY.toFloat(), 1f)
        // The HUD editor draws before the scale is pushed, in screen pixels.
        if (tab == ClickGuiTab.HUD_EDITOR) {
            HudEditor.render(graphics, font, width, height, mouseX, mouseY)
            HudEditorScreen.render(graphics, font, width, height, mouseX, mouseY)
        }
        val pose = graphics.pose()
        pose.pushMatrix()
        pose.scale(scale, scale)
        // Hover is cleared each frame so the tooltip only follows what this frame drew.
        tooltip.clearHover()
        when (tab) {
            ClickGuiTab.MODULES -> {
                search.render(graphics, font, layout.centerX, layout.listStartY, mx.toInt(), my.toInt(), layout.isCompact)
                // Reset before drawing, so only a row drawn under the cursor this frame sets it.
                renderer.hoveredSetting = null
                renderer.render(graphics, mx, my)
            }
            ClickGuiTab.HUD_EDITOR -> Unit
            else -> windows.render(tab, graphics, font, layout.scaledWidth, layout.headerContentY, layout.footerY - layout.headerContentY, mx.toInt(), my.toInt())
        }
        tabBar.render(graphics, font, layout.centeredX, layout.contentBottom, tab, mx.toInt(), my.toInt(), layout.isCompact)
        tooltip.updateTooltip(drags.settingDrag != null)
        tooltip.renderTip(graphics, font, mx.toInt(), my.toInt(), layout.scaledWidth, layout.scaledHeight)
        pose.popMatrix()
    }

    override fun mouseClicked(event: MouseButtonEvent, doubleClick: Boolean): Boolean {
        val scale = layout.scale
        val mx = event.x() / scale
        val my = event.y() / scale
        val button = event.button()
        // The tab bar takes clicks first, on every tab.
        tabBar.getTabAt(layout.centeredX, layout.contentBottom, mx, my)?.let {
            tab = it
            return true
        }
        return when (tab) {
            ClickGuiTab.MODULES -> clickModules(mx, my, button)
            // The HUD editor takes raw screen coordinates, not divided by the scale.
            ClickGuiTab.HUD_EDITOR -> HudEditorScreen.mouseClicked(event.x(), event.y(), button) ||
                HudEditor.onMousePressed(font, event.x().toInt(), event.y().toInt(), button, width, height)
            else -> windows.mouseClicked(tab, mx, my, button, layout.scaledWidth, layout.headerContentY, layout.footerY - layout.headerContentY, event.modifiers() and SHIFT != 0)
        }
    }

    /** Search bar, then the frontmost column: its header, resize edges, module rows and setting rows. */
    private fun clickModules(mx: Double, my: Double, button: Int): Boolean {
        if (search.isArrangeHovered(font, layout.centerX, layout.listStartY, mx, my, layout.isCompact)) {
            layout.arrangePanels()
            return true
        }
        if (search.onClick(layout.centerX, layout.listStartY, mx, my)) return true
        val panel = layout.getPanelAt(mx, my, true)
        // A click outside every column drops text focus and is left unhandled.
        if (panel == null) {
            host.setFocused(null)
            return false
        }
        // Brought to front before the hit tests below, so a click starts on the column it landed
        // on.
        layout.bringToFront(panel)
        val modules = panel.search(search.query)
        val w = layout.getPanelHeight(panel)
        val edge = layout.getResizeEdge(panel, panel.scrollX, panel.scrollY, w, layout.getPanelScaledBottom(panel, modules), mx, my)
        // Only the left button resizes; other buttons on an edge fall through to the checks below.
        if (edge != null && button == LEFT) {
            drags.resizeDrag = PanelDragHandler.ResizeDrag(
                panel, edge, mx, my, w, layout.getPanelScaledBottom(panel, modules) - panel.scrollY, layout.scale, layout.isLayoutDefault()
            )
            return true
        }
        if (my < layout.toScreenY(panel.scrollY)) {
            // Header: the left button drags the column, the right one folds it.
            if (button == LEFT) drags.panelDrag = PanelDragHandler.PanelDrag(panel, (mx - panel.scrollX).toInt(), (my - panel.scrollY).toInt())
            else if (button == RIGHT) panel.isListening = !panel.isListening
            ConfigManager.markDirty()
            return true
        }
        layout.findModuleAt(panel, modules, my)?.let { (module, _) ->
            host.setFocused(null)
            // Left toggles the module, right opens or closes its settings.
            if (button == LEFT) module.toggle()
            else if (button == RIGHT && module.visibleSettings.isNotEmpty()) {
                // remove returns false when the module was closed, so the same click opens it.
                if (!panel.selectedModules.remove(module)) panel.selectedModules.add(module)
            }
            return true
        }
        layout.findSettingAt(panel, modules, my)?.let { (setting, y) ->
            val widget = WidgetFactory.getWidget(setting)
            widget.onClick(host, panel.scrollX, y, w, mx, my, button)
            // Setting drags start in raw cursor units, so the layout coordinates are multiplied
            // back by the scale.
            if (button == LEFT) drags.startSettingDrag(panel, setting, mx * layout.scale, my * layout.scale)
            return true
        }
        // A click inside a column is consumed even when it hit no row.
        return true
    }

    override fun mouseDragged(event: MouseButtonEvent, dragX: Double, dragY: Double): Boolean {
        val scale = layout.scale
        val mx = event.x() / scale
        val my = event.y() / scale
        when (tab) {
            ClickGuiTab.MODULES -> Unit
            ClickGuiTab.HUD_EDITOR -> return HudEditorScreen.dragPanel(event.x(), event.y()) ||
                HudEditor.onMouseDragged(event.x().toInt(), event.y().toInt(), width, height)
            else -> return windows.mouseDragged(tab, mx, my, event.button(), layout.scaledWidth, layout.headerContentY, layout.footerY - layout.headerContentY)
        }
        // The grab offset is kept so the column does not jump its corner to the cursor.
        drags.panelDrag?.let { d ->
            d.panel.scrollX = mx.toInt() - d.offsetX
            d.panel.scrollY = my.toInt() - d.offsetY
            layout.clampPanel(d.panel, layout.getPanelHeight(d.panel))
            return true
        }
        drags.resizeDrag?.let { d ->
            resize(d, mx, my)
            return true
        }
        host.dragTarget?.onDrag(host, mx, my, event.x())
        drags.settingDrag?.let { drags.updateSettingDrag(it) }
        return true
    }

    /**
     * The right edge sets the column's own width (80 to [ModulePanel.PANEL_WIDTH]), the bottom edge
     * its own height; the layout keeps the drawn bottom within the column's content.
     */
    fun resize(d: PanelDragHandler.ResizeDrag, mx: Double, my: Double) {
        val panel = d.panel
        if (d.edge != PanelDragHandler.ResizeEdge.BOTTOM) {
            // Any edge but BOTTOM sets the width: startWidth 100 dragged 30.6 to the right gives
            // 131, held between 80 and PANEL_WIDTH.
            panel.startValue = (d.startWidth + (mx - d.startMouseX).roundToInt()).coerceIn(MIN_WIDTH, ModulePanel.PANEL_WIDTH)
        }
        if (d.edge != PanelDragHandler.ResizeEdge.RIGHT) {
            // The height never goes below 0; clampPanel trims it to the content.
            panel.endValue = (d.startHeight + (my - d.startMouseY).roundToInt()).coerceAtLeast(0)
        }
        layout.clampPanel(panel, layout.getPanelHeight(panel))
    }

    override fun mouseReleased(event: MouseButtonEvent): Boolean {
        val scale = layout.scale
        when (tab) {
            ClickGuiTab.MODULES -> Unit
            ClickGuiTab.HUD_EDITOR -> {
                HudEditor.onMouseReleased(width, height)
                return true
            }
            else -> return windows.mouseReleased(tab, event.x() / scale, event.y() / scale, event.button(), layout.scaledWidth, layout.headerContentY, layout.footerY - layout.headerContentY)
        }
        // The focused widget hears the release before the drag target and column drags are
        // cleared.
        host.focused?.onMouseReleased(host, event.button(), event.modifiers())
        host.dragTarget = null
        val resized = drags.resizeDrag
        if (drags.panelDrag != null || resized != null) {
            // A resize of a column row still laid out by Arrange keeps the row arranged.
            if (resized?.keepOpen == true) layout.arrangePanels(false)
            drags.panelDrag = null
            drags.resizeDrag = null
            ConfigManager.markDirty()
        }
        drags.finishDrag()
        return true
    }

    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        val scale = layout.scale
        val mx = mouseX / scale
        val my = mouseY / scale
        return when (tab) {
            ClickGuiTab.MODULES -> {
                val panel = layout.getPanelAt(mx, my) ?: return false
                val modules = panel.search(search.query)
                layout.findSettingAt(panel, modules, my)?.let { (setting, y) ->
                    val widget = WidgetFactory.getWidget(setting)
                    // A scrollable setting under the cursor takes the wheel before the column
                    // does.
                    if (widget.isScrollable() && widget.onMouseScroll(panel.scrollX, y, layout.getPanelHeight(panel), mx, my, scrollY)) return true
                }
                // One wheel notch moves by one title height: scrollY 1 with panelTitleHeight 14
                // subtracts 14, then clampScroll bounds it.
                panel.width -= (scrollY * layout.panelTitleHeight).toInt()
                layout.clampScroll(panel, modules)
                true
            }
            ClickGuiTab.HUD_EDITOR -> HudEditorScreen.mouseScrolled(mouseX, mouseY, scrollY) ||
                HudEditor.onMouseScrolled(mouseX.toInt(), mouseY.toInt(), scrollY, width, height)
            else -> windows.mouseScrolled(tab, mx, my, scrollX, scrollY, layout.scaledWidth, layout.headerContentY, layout.footerY - layout.headerContentY)
        }
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        // A focused widget takes every key, Escape included, so typing never closes the screen.
        host.focused?.let {
            it.onKeyPressed(host, event)
            return true
        }
        // A key a setting widget took (a bind just set) does nothing else until it is let go.
        if (host.consumedKey != 0 && event.key() == host.consumedKey) return true
        if (tab == ClickGuiTab.MODULES && search.focused) {
            search.onKeyPressed(event.key())
            return true
        }
        // Ctrl+C and Ctrl+V copy and paste the hovered colour as hex.
        (renderer.hoveredSetting?.let { WidgetFactory.getWidget(it) } as? ColorPickerSetting)?.let { picker ->
            if (event.hasControlDown() && event.key() == KEY_C) picker.copyColor(host)
            else if (event.isPaste()) picker.pasteColor(host)
            else return@let
            return true
        }
        if (tab == ClickGuiTab.HUD_EDITOR && HudEditor.onKeyPressed(event.key(), event.hasControlDown(), event.modifiers() and SHIFT != 0, width, height)) return true
        if (tab != ClickGuiTab.MODULES && tab != ClickGuiTab.HUD_EDITOR && windows.keyPressed(tab, event.key(), event.scancode(), event.modifiers())) return true
        // The Open Key closes the screen as it opened it.
        val key = ClickGuiModule.getInstance()?.openKey?.value ?: 0
        // 0 means no Open Key is bound.
        if (key != 0 && KeyBinds.matches(key, event.key(), false)) {
            onClose()
            return true
        }
        // The base screen handles Escape by closing.
        return super.keyPressed(event)
    }

    override fun keyReleased(event: KeyEvent): Boolean {
        val handled = host.focused?.onKeyReleased(host, event) ?: false
        // Releasing the consumed key clears it and swallows that release.
        if (host.consumedKey == 0 || event.key() != host.consumedKey) return handled
        host.consumeKey(0)
        return true
    }

    override fun charTyped(event: CharacterEvent): Boolean {
        host.focused?.let {
            it.onCharTyped(host, event.codepointAsString())
            return true
        }
        if (tab == ClickGuiTab.MODULES && search.focused) {
            search.query += event.codepointAsString()
            return true
        }
        if (tab != ClickGuiTab.MODULES && tab != ClickGuiTab.HUD_EDITOR) return windows.charTyped(tab, event.codepointAsString(), event.modifiers())
        return false
    }

    companion object {
        private const val LEFT = 1
        private const val RIGHT = 3
        private const val SHIFT = 0x0003
        private const val KEY_C = 6
        /**
         * Narrowest a column can be dragged.
         */
        private const val MIN_WIDTH = 80
        /**
         * Easing speed used when a caller gives none.
         */
        private const val DEFAULT_SPEED = 16f

        /**
         * One column per category, built once with the class and shared by every screen instance.
         */
        private val panels: List<ModulePanel> = ModuleCategory.entries.map { ModulePanel(it) }

        /** No recorded layout: the columns are arranged afresh for the screen they open on. */
        val defaultLayoutSize: Pair<Float, Int>? = null

        /** GUI scale and screen width the columns were arranged for; null until recorded. */
        var layoutSize: Pair<Float, Int>? = defaultLayoutSize

        /** Null keeps the default top edge. */
        var layoutTop: Int? = null

        fun getPanels(): List<ModulePanel> = panels

        /** The columns in category order (the layout keeps its own front-to-back order). */
        val registeredPanels: List<ModulePanel> get() = panels

        /** Frame time for every easing below; advanced once per drawn frame. */
        private val clock = SmoothValue()

        /** Records the scale and column width the columns are now laid out for. */
        fun animateTo(size: Pair<Float, Int>) {
            layoutSize = size
        }

        /** Eases [current] toward [target] by the time since the last frame. */
        fun animateValue(current: Float, target: Float, speed: Float): Float = clock.smoothTowards(current, target, speed)

        fun lerp(current: Float, target: Float, speed: Float = DEFAULT_SPEED): Float = animateValue(current, target, speed)

        fun animate(current: Float, target: Float, speed: Float = DEFAULT_SPEED): Float = animateValue(current, target, speed)

        fun <K> animate(map: MutableMap<K, Float>, key: K, target: Float, speed: Float = DEFAULT_SPEED): Float = animateMap(map, key, target, speed)

        /** Eases the value kept in [map] for [key]; a new key starts at its target, a close one lands on it. */
        fun <K> animateMap(map: MutableMap<K, Float>, key: K, target: Float, speed: Float = DEFAULT_SPEED): Float {
            val current = map[key] ?: target
            // Close values snap to the target so they stop easing: 0.999 toward 1 lands on 1.
            val next = if (abs(target - current) < 0.002f) target else animateValue(current, target, speed)
            map[key] = next
            return next
        }

        /** Drops every column's own width and height, so all follow the ClickGUI settings again. */
        fun resetColumnSizes() {
            for (p in panels) {
                // Null means the column follows the ClickGUI settings again.
                p.startValue = null
                p.endValue = null
            }
            ConfigManager.markDirty()
        }
    }
}
