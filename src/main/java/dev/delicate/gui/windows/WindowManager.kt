/*
 * Manages movable, resizable windows inside the click GUI tabs. It keeps the loaded Window
 * implementations, picks the ones whose ids belong to the current tab, and places each one from
 * its saved WindowLayouts entry, a computed default layout, or the content's top-left corner,
 * always clamped into the content area. Stacking follows WindowLayouts.order: the last entry is
 * drawn on top and wins hit tests. A click focuses a window and either starts a move or resize
 * drag or forwards the click; drag steps rewrite the saved bounds with edge snapping, and release
 * marks the config dirty.
 */
package dev.delicate.gui.windows

import com.mojang.blaze3d.platform.cursor.CursorType
import dev.delicate.config.ConfigManager
import dev.delicate.gui.ClickGuiTab
import dev.delicate.gui.ThemeColors.INSTANCE as ThemeColors
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.render.ShapeRenderer
import dev.delicate.util.ClassScanner
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Every handler recomputes bounds from the tab and layout sizes it is given, so render and the
 * input handlers must receive the same values for hits to match what was drawn.
 */
class WindowManager {


    /**
     * Sorted by ascending priority, and empty until loadWindows runs.
     */
    private var windows: List<Window> = emptyList()
    /**
     * Set by the press that starts a move or resize, and cleared by release or reset. While it is
     * set, render treats its window as hovered and drag events change geometry instead of reaching
     * the window.
     */
    private var dragState: DragState? = null
    /**
     * Only mouseClicked sets this, to the last clicked window, and a click on empty space clears
     * it. It receives keys, characters and plain drags, and it gets the tinted outline wherever
     * the cursor is.
     */
    private var hoveredWindow: Window? = null

    /**
     * Snap lines found by the current drag step. Each step clears and refills them, and release
     * clears them.
     */
    private val verticalGuides = ArrayList<Int>()
    private val horizontalGuides = ArrayList<Int>()

    /**
     * bounds is the snapshot taken at press. Each drag step applies the total offset from (startX,
     * startY) to it, so rounding never accumulates, and moving back to the press point restores
     * the start.
     */
    private class DragState(
        val window: Window,
        val edge: Int,
        val startX: Double,
        val startY: Double,
        val bounds: WindowLayouts.Bounds
    )

    companion object {
        // Public height of the title bar; window content gets only the area below it.
        const val TITLE_HEIGHT = 20
        private const val MIN_HEIGHT = 40
        // Hit zone on each side of an edge; CORNER_SIZE widens the bottom-right grab zone to 8 px
        // inside the window.
        private const val RESIZE_MARGIN = 3
        private const val CORNER_SIZE = RESIZE_MARGIN + 5
        // Inclusive: a gap of exactly 5 still snaps.
        private const val SNAP_DISTANCE = 5
        // Horizontal inset of the content area; the top comes from contentTop instead.
        private const val MARGIN = 4

        // Single bits so edges combine, for example LEFT or TOP = 5. EDGE_MOVE is never combined
        // with the others.
        private const val EDGE_LEFT = 1
        private const val EDGE_RIGHT = 2
        private const val EDGE_TOP = 4
        private const val EDGE_BOTTOM = 8
        private const val EDGE_MOVE = 16
    }

    /**
     * Scans only while the list is empty, so repeated calls keep the existing instances and their
     * state.
     */
    fun loadWindows() {
        if (windows.isNotEmpty()) return

        windows = ClassScanner.scanPackage(
            "dev.delicate.gui.windows.impl",
            Window::class.java
        ).sortedBy { it.priority }
    }

    /**
     * Depends only on the fixed ids per tab, not on which windows were actually loaded.
     */
    fun hasWindows(tab: ClickGuiTab): Boolean {
        return getWindowIds(tab).isNotEmpty()
    }

    /**
     * In this class width and height hold the right and bottom coordinates; createContentBounds
     * fills them that way and every reader uses them as edges.
     */
    private class Rect(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * Example: guiWidth 400, contentTop 30, availableHeight 300 gives Rect(4, 30, 396, 330).
     */
    private fun createContentBounds(guiWidth: Int, contentTop: Int, availableHeight: Int): Rect {
        return Rect(MARGIN, contentTop, guiWidth - MARGIN, contentTop + availableHeight)
    }

    /**
     * Bounds are resolved on every call rather than cached, so changes to WindowLayouts or the GUI
     * size take effect at once.
     */
    private fun resolveWindowBounds(
        window: Window,
        tab: ClickGuiTab,
        content: Rect,
        guiWidth: Int
    ): WindowLayouts.Bounds {
        // clampBounds changes the object it gets, so it works on the result of copy() rather than
        // on the stored entry.
        val saved = WindowLayouts.windows[window.id]?.copy()
        // The default layout is built only when nothing is saved, and only ids it covers get a
        // default.
        val defaults = if (saved != null) null else computeDefaultLayout(tab, guiWidth, content)[window.id]?.let {
            WindowLayouts.Bounds(it.x, it.y, it.w, it.h)
        }
        val bounds = saved ?: defaults ?: WindowLayouts.Bounds(
            content.x,
            content.y,
            window.defaultWidth,
            window.defaultHeight
        )
        return clampBounds(bounds, window, content)
    }

    /**
     * Width ends up between defaultWidth and the content width (or defaultWidth if the content is
     * narrower), and x keeps the window inside. Every lower bound stays at or below its upper
     * bound, so coerceIn cannot fail. Example: content 4..396 and saved w 500 with x 100 gives w
     * 392 and x 4.
     */
    private fun clampBounds(bounds: WindowLayouts.Bounds, window: Window, content: Rect): WindowLayouts.Bounds {
        val maxWidth = maxOf(content.width - content.x, window.defaultWidth)
        val maxHeight = maxOf(content.height - content.y, MIN_HEIGHT)
        bounds.w = bounds.w.coerceIn(minOf(window.defaultWidth, maxWidth), maxWidth)
        bounds.h = bounds.h.coerceIn(minOf(window.defaultHeight, maxHeight), maxHeight)
        bounds.x = bounds.x.coerceIn(content.x, maxOf(content.width - bounds.w, content.x))
        bounds.y = bounds.y.coerceIn(content.y, maxOf(content.height - bounds.h, content.y))
        return bounds
    }

    /**
     * Ids missing from the order sort first, so they sit beneath ordered windows. sortedBy is
     * stable, so ties keep priority order.
     */
    private fun getSortedWindows(tab: ClickGuiTab): List<Window> {
        return getVisibleWindows(tab).sortedBy { window ->
            WindowLayouts.order.indexOf(window.id).takeIf { it >= 0 } ?: -1
        }
    }

    fun render(
        tab: ClickGuiTab,
        graphics: GuiGraphicsExtractor,
        textRenderer: Font,
        guiWidth: Int,
        contentTop: Int,
        availableHeight: Int,
        mouseX: Int,
        mouseY: Int
    ) {
        val content = createContentBounds(guiWidth, contentTop, availableHeight)
        val sorted = getSortedWindows(tab)
        // Bounds are resolved once per frame and shared by drawing, hovering and cursor choice.
        val bounds = sorted.associateWith { resolveWindowBounds(it, tab, content, guiWidth) }

        val mx = mouseX.toDouble()
        val my = mouseY.toDouble()
        // During a drag the dragged window stays hovered even if the cursor outruns it. Otherwise
        // the topmost window under the cursor or within its resize margin is hovered.
        val hovered = dragState?.window
            ?: sorted.lastOrNull { window ->
                val b = bounds.getValue(window)
                b.toRect().contains(mx, my) || computeResize(b, mx, my) != 0
            }

        for (window in sorted) {
            val b = bounds.getValue(window)
            val isHovered = window === hovered

            // Windows are drawn bottom to top, and each window's frame, content and outline are
            // finished before the next, so upper windows cover lower ones completely.
            renderWindow(graphics, textRenderer, window, b, isHovered, mx, my)

            val contentBounds = toTitleBounds(b)
            // Content is clipped to the area below the title bar. Only the hovered window gets the
            // real mouse position; the others get -1, so they do not react to a cursor that lies
            // over another window.
            ShapeRenderer.enableScissor(graphics, contentBounds.x, contentBounds.y, contentBounds.right, contentBounds.bottom)
            window.render(graphics, textRenderer, contentBounds,
                if (isHovered) mouseX else -1,
                if (isHovered) mouseY else -1
            )
            ShapeRenderer.disableScissor(graphics)

            // Window outline, tinted towards the accent color for the focused window
            ShapeRenderer.drawRoundedOutline(
                graphics,
                b.x.toFloat(),
                b.y.toFloat(),
                (b.x + b.w).toFloat(),
                (b.y + b.h).toFloat(),
                ColorPalette.blurRadius,
                if (window === hoveredWindow) ColorPalette.mixColor(ColorPalette.disabledColor, ColorPalette.primaryColor, 0.45f) else ColorPalette.disabledColor
            )
        }

        // Guides are drawn after every window so they lie on top.
        renderGuides(graphics, content)

        // The cursor comes from the drag edge first, then from the edge under the cursor on the
        // hovered window.
        val currentEdge = dragState?.edge ?: hovered?.let { computeResize(bounds.getValue(it), mx, my) } ?: 0
        when (currentEdge) {
            EDGE_MOVE -> graphics.requestCursor(Cursors.pointingHandCursor())
            // With no edge, the hand cursor appears only over a title bar when not dragging;
            // elsewhere no cursor is requested.
            0 -> if (hovered != null && dragState == null && isInTitleBar(bounds.getValue(hovered), mx, my))
                graphics.requestCursor(Cursors.pointingHandCursor())
            else -> graphics.requestCursor(getCursorForEdges(currentEdge))
        }
    }

    /**
     * Draws the shadowed box, the title bar styled by the header setting, the icon, the truncated
     * title and, while hovered or dragged, a resize grip.
     */
    private fun renderWindow(
        graphics: GuiGraphicsExtractor,
        textRenderer: Font,
        window: Window,
        bounds: WindowLayouts.Bounds,
        isHovered: Boolean,
        mx: Double,
        my: Double
    ) {
        val radius = ColorPalette.blurRadius
        val x2 = bounds.x + bounds.w
        val y2 = bounds.y + bounds.h

        WidgetDrawer.drawShadowedBox(graphics, bounds.x, bounds.y, x2, y2, radius, outline = 0)

        // The header colors are read between this call and resetProgress below, with the window's
        // y passed in.
        ThemeColors.setProgress(bounds.y)
        val theme = ClickGuiModule.getInstance()
        val accentHeader = theme?.getHeader() ?: false

        // In accent mode the title bar is a colored gradient header; otherwise it only shows a hover tint.
        val hoverTint = Animations.animateToggle(window.id to "title", isHovered && isInTitleBar(bounds, mx, my), 22f)
        val titleText: Int
        val iconColor: Int
        // The header runs from up to 6% lighter when hovered down to 32% darker.
        if (accentHeader) {
            val base = ColorPalette.secondaryColor
            val headerColor = ColorPalette.mixColor(base, 0xFFFFFFFF.toInt(), 0.06f * hoverTint)
            ShapeRenderer.drawRoundedVerticalGradient(graphics, bounds.x, bounds.y, x2,
                bounds.y + TITLE_HEIGHT, radius.toInt(), headerColor, ColorPalette.mixColor(headerColor, 0xFF000000.toInt(), 0.32f), 3
            )
            // Dark text on a bright header (luminance above 0.62), white otherwise.
            titleText = if (ColorPalette.getLuminance(ColorPalette.secondaryColor) > 0.62f) 0xFF14141C.toInt() else 0xFFFFFFFF.toInt()
            iconColor = titleText
        } else {
            // The animated tint is skipped while it is almost invisible, so idle title bars draw
            // nothing extra.
            if (hoverTint > 0.01f) {
                val tint = ColorPalette.withAlpha(ColorPalette.tooltipColor, hoverTint * 0.6f)
                ShapeRenderer.drawRoundedRectFloat(graphics, bounds.x.toFloat(), bounds.y.toFloat(), x2.toFloat(),
                    (bounds.y + TITLE_HEIGHT).toFloat(), radius, tint, cornerFlags = 3)
            }

            WidgetDrawer.drawHorizontalRule(graphics, bounds.x, x2, bounds.y + TITLE_HEIGHT - 1)
            titleText = ColorPalette.textColor
            iconColor = ColorPalette.primaryColor
        }
        ThemeColors.resetProgress()

        // Centered in the title bar. Example: a lineHeight of 9 gives (20 - 9) / 2 = 5 px below
        // the top.
        val textY = bounds.y + (TITLE_HEIGHT - textRenderer.lineHeight) / 2

        val iconSize = 9
        val iconX = bounds.x + 8
        val iconY = bounds.y + (TITLE_HEIGHT - iconSize) / 2
        Icons.drawIcon(graphics, textRenderer, window.icon, iconX, iconY, iconColor)

        // The title starts 6 px after the 9 px icon, 23 px from the window's left edge.
        val titleX = iconX + iconSize + 6
        // Truncated to w - 40, so the title stays clear of the right edge.
        drawGuiText(graphics, textRenderer, WidgetDrawer.truncateText(textRenderer, window.title, bounds.w - 40), titleX, textY, titleText)

        // The fade is keyed per window id, so each grip animates on its own.
        val showGripAlpha = Animations.animateToggle(window.id to "grip", isHovered || dragState?.window === window, 22f)
        if (showGripAlpha > 0.01f) {
            val gripColor = ColorPalette.withAlpha(ColorPalette.sliderFillColor, showGripAlpha)
            for (row in 0 until 3) {
                // draw simple triangular grip
                for (col in 0..row) {
                    // Six dots form a triangle: row 0 is the corner dot at (x2 - 3.5, y2 - 3.5),
                    // and row 2 runs diagonally from (x2 - 8.5, y2 - 3.5) to (x2 - 3.5, y2 - 8.5)
                    // in 2.5 px steps.
                    ShapeRenderer.drawCircle(graphics, x2 - 3.5f - (row - col) * 2.5f, y2 - 3.5f - col * 2.5f, 1.2f, gripColor)
                }
            }
        }
    }

    /**
     * Guides show only while a drag is active, as full-length lines across the content area.
     */
    private fun renderGuides(graphics: GuiGraphicsExtractor, content: Rect) {
        if (dragState == null) return
        val line = ShapeRenderer.getPixelSize(graphics)
        val color = ColorPalette.withAlpha(ColorPalette.primaryColor, 0.55f)
        for (vx in verticalGuides) {
            // Lines are one screen pixel thick, whatever the GUI scale.
            ShapeRenderer.fillRectFloat(graphics, vx.toFloat(), content.y.toFloat(), vx + line, content.height.toFloat(), color)
        }
        for (hy in horizontalGuides) {
            ShapeRenderer.fillRectFloat(graphics, content.x.toFloat(), hy.toFloat(), content.width.toFloat(), hy + line, color)
        }
    }

    /**
     * Half-open: the bottom row y + 20 already belongs to the content.
     */
    private fun isInTitleBar(bounds: WindowLayouts.Bounds, mx: Double, my: Double): Boolean {
        return mx >= bounds.x && mx < bounds.x + bounds.w
            && my >= bounds.y && my < bounds.y + TITLE_HEIGHT
    }

    // Returns a mask of EDGE_* flags for the window edges under the cursor
    private fun computeResize(bounds: WindowLayouts.Bounds, mx: Double, my: Double): Int {
        // The cursor counts only inside the window expanded by RESIZE_MARGIN on every side.
        // Inside, away from the edges, the mask stays 0.
        val xInRange = mx >= bounds.x - RESIZE_MARGIN && mx < bounds.x + bounds.w + RESIZE_MARGIN
        val yInRange = my >= bounds.y - RESIZE_MARGIN && my < bounds.y + bounds.h + RESIZE_MARGIN
        if (!xInRange || !yInRange) return 0

        var edge = 0
        if (abs(mx - bounds.x) <= RESIZE_MARGIN) edge = edge or EDGE_LEFT
        if (abs(mx - (bounds.x + bounds.w)) <= RESIZE_MARGIN) edge = edge or EDGE_RIGHT
        if (abs(my - bounds.y) <= RESIZE_MARGIN) edge = edge or EDGE_TOP
        if (abs(my - (bounds.y + bounds.h)) <= RESIZE_MARGIN) edge = edge or EDGE_BOTTOM

        // The bottom-right corner zone overrides the separate flags with exactly RIGHT or BOTTOM.
        // Example: for x 100 and w 200 it spans mx 292 to 302.
        val inCornerX = mx >= bounds.x + bounds.w - CORNER_SIZE && mx < bounds.x + bounds.w + RESIZE_MARGIN
        val inCornerY = my >= bounds.y + bounds.h - CORNER_SIZE && my < bounds.y + bounds.h + RESIZE_MARGIN
        if (inCornerX && inCornerY) {
            edge = EDGE_RIGHT or EDGE_BOTTOM
        }
        return edge
    }

    /**
     * Single edges map to straight resize cursors and the two diagonal pairs to diagonal ones. Any
     * other mask, such as LEFT or RIGHT on a window only 6 px wide, falls back to the hand.
     */
    private fun getCursorForEdges(edge: Int): CursorType {
        return when (edge) {
            EDGE_LEFT, EDGE_RIGHT -> Cursors.resizeEwCursor()
            EDGE_TOP, EDGE_BOTTOM -> Cursors.resizeNsCursor()
            (EDGE_LEFT or EDGE_TOP), (EDGE_RIGHT or EDGE_BOTTOM) -> Cursors.nwseCursor
            (EDGE_RIGHT or EDGE_TOP), (EDGE_LEFT or EDGE_BOTTOM) -> Cursors.neswCursor
            else -> Cursors.pointingHandCursor()
        }
    }

    /**
     * Returns false only when no window is under the cursor or its resize margin; every other
     * click is consumed.
     */
    fun mouseClicked(
        tab: ClickGuiTab,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        guiWidth: Int,
        contentTop: Int,
        availableHeight: Int,
        shiftPressed: Boolean = false
    ): Boolean {
        val content = createContentBounds(guiWidth, contentTop, availableHeight)
        val sorted = getSortedWindows(tab)
        // The topmost hit wins, and the resize margin counts, so a press just outside an edge
        // still lands on that window.
        val hit = sorted.lastOrNull { window ->
            val bounds = resolveWindowBounds(window, tab, content, guiWidth)
            bounds.toRect().contains(mouseX, mouseY) || computeResize(bounds, mouseX, mouseY) != 0
        } ?: run {
            // Clicking empty space ends editing in the focused window and drops focus.
            hoveredWindow?.stopEditing()
            hoveredWindow = null
            return false
        }

        // Focus moves only after the old window has been told to stop editing.
        if (hoveredWindow !== hit) {
            hoveredWindow?.stopEditing()
        }
        hoveredWindow = hit
        WindowLayouts.bringToFront(hit.id)

        val bounds = resolveWindowBounds(hit, tab, content, guiWidth)
        val edge = computeResize(bounds, mouseX, mouseY)

        // Edges are checked before the title bar, so a button 1 press on the top 3 px of the title
        // bar resizes instead of moving.
        if (button == 1 && edge != 0) {
            dragState = DragState(hit, edge, mouseX, mouseY, bounds.copy())
            return true
        }

        if (isInTitleBar(bounds, mouseX, mouseY)) {
            // Shift with button 1 on the title bar deletes the saved layout, so the next resolve
            // falls back to the default bounds.
            if (button == 1 && shiftPressed) {
                WindowLayouts.remove(hit.id)
                ConfigManager.markDirty()
                return true
            }
            if (button == 1) {
                dragState = DragState(hit, EDGE_MOVE, mouseX, mouseY, bounds.copy())
            }
            // Other buttons on the title bar are consumed without any action.
            return true
        }

        // The window gets the area below its title bar, so its own coordinates exclude the header.
        hit.mouseClicked(toTitleBounds(bounds), mouseX, mouseY, button)
        return true
    }

    /**
     * Without a drag, the focused window gets the event if it is visible on this tab. With a drag,
     * the new bounds are built from the press snapshot, snapped and clamped, then saved.
     */
    fun mouseDragged(
        tab: ClickGuiTab,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        guiWidth: Int,
        contentTop: Int,
        availableHeight: Int
    ): Boolean {
        val content = createContentBounds(guiWidth, contentTop, availableHeight)
        val currentDrag = dragState
        if (currentDrag == null) {
            val hover = hoveredWindow ?: return false
            if (!getVisibleWindows(tab).contains(hover)) return false
            val bounds = resolveWindowBounds(hover, tab, content, guiWidth)
            return hover.mouseDragged(toTitleBounds(bounds), mouseX, mouseY, button)
        }

        // Offsets are taken from the press point, not the last event, so they are the total
        // movement.
        val dx = (mouseX - currentDrag.startX).roundToInt()
        val dy = (mouseY - currentDrag.startY).roundToInt()
        val origin = currentDrag.bounds
        val next = origin.copy()
        // Snap targets come from every other visible window, whatever its stacking.
        val others = getVisibleWindows(tab).filter { it !== currentDrag.window }.map { resolveWindowBounds(it, tab, content, guiWidth) }

        verticalGuides.clear()
        horizontalGuides.clear()

        if (currentDrag.edge == EDGE_MOVE) {
            next.x = origin.x + dx
            next.y = origin.y + dy

            val snapX = collectSnapXs(content, others)
            // Both the left and right edges try to snap, and the nearest target moves the whole
            // window. Example: another window's right edge at 200 gives targets 200 and 206; a
            // left edge at 203 is 3 from each, and 200 wins because it comes first.
            findNearestSnap(listOf(next.x, next.x + next.w), snapX)?.let { (target, delta) ->
                next.x += delta
                verticalGuides.add(target)
            }

            val snapY = collectSnapYs(content, others)
            findNearestSnap(listOf(next.y, next.y + next.h), snapY)?.let { (target, delta) ->
                next.y += delta
                horizontalGuides.add(target)
            }
        } else {
            val window = currentDrag.window
            // The right edge stays fixed, x is limited so the width stays at least defaultWidth,
            // and the width absorbs any snap.
            if ((currentDrag.edge and EDGE_LEFT) != 0) {
                val right = origin.x + origin.w
                val minX = origin.x + dx
                val targetX = minX.coerceIn(content.x, right - window.defaultWidth)
                var result = targetX
                val snapXs = collectSnapXs(content, others)
                findNearestSnap(listOf(result), snapXs)?.let { (target, delta) ->
                    result += delta
                    verticalGuides.add(target)
                }
                next.x = result
                next.w = right - result
            }
            if ((currentDrag.edge and EDGE_RIGHT) != 0) {
                // Despite their names, these are right-edge coordinates. Example: x 50, w 200, dx
                // +30 gives target 280 within 200..396, so w becomes 230.
                val minWidth = origin.x + window.defaultWidth
                val maxWidth = maxOf(content.width, minWidth)
                val target = (origin.x + origin.w + dx).coerceIn(minWidth, maxWidth)
                var result = target
                val snapXs = collectSnapXs(content, others)
                findNearestSnap(listOf(result), snapXs)?.let { (snapTarget, delta) ->
                    result += delta
                    verticalGuides.add(snapTarget)
                }
                next.w = result - next.x
            }
            if ((currentDrag.edge and EDGE_TOP) != 0) {
                val bottom = origin.y + origin.h
                val minY = origin.y + dy
                // The maxOf guard keeps the upper bound at or above content.y for windows taller
                // than the space above them.
                val targetY = minY.coerceIn(content.y, maxOf(bottom - window.defaultHeight, content.y))
                var result = targetY
                val snapYs = collectSnapYs(content, others)
                findNearestSnap(listOf(result), snapYs)?.let { (target, delta) ->
                    result += delta
                    horizontalGuides.add(target)
                }
                next.y = result
                next.h = bottom - result
            }
            if ((currentDrag.edge and EDGE_BOTTOM) != 0) {
                // As with the right edge, these bounds are bottom-edge coordinates, and the height
                // is measured from next.y.
                val minHeight = origin.y + window.defaultHeight
                val maxHeight = maxOf(content.height, minHeight)
                val target = (origin.y + origin.h + dy).coerceIn(minHeight, maxHeight)
                var result = target
                val snapYs = collectSnapYs(content, others)
                findNearestSnap(listOf(result), snapYs)?.let { (snapTarget, delta) ->
                    result += delta
                    horizontalGuides.add(snapTarget)
                }
                next.h = result - next.y
            }
        }

        // The saved layout changes on every step, so render follows live; the config is marked
        // dirty only at release.
        WindowLayouts.windows[currentDrag.window.id] = clampBounds(next, currentDrag.window, content)
        return true
    }

    /**
     * Ending a drag consumes the release, so windows do not see it.
     */
    fun mouseReleased(
        tab: ClickGuiTab,
        mouseX: Double,
        mouseY: Double,
        button: Int,
        guiWidth: Int,
        contentTop: Int,
        availableHeight: Int
    ): Boolean {
        val currentDrag = dragState
        if (currentDrag != null) {
            dragState = null
            verticalGuides.clear()
            horizontalGuides.clear()
            ConfigManager.markDirty()
            return true
        }

        val content = createContentBounds(guiWidth, contentTop, availableHeight)
        val visible = getVisibleWindows(tab)
        // Without a drag, every visible window in priority order may claim the release, not only
        // the focused or topmost one.
        for (window in visible) {
            val bounds = resolveWindowBounds(window, tab, content, guiWidth)
            if (window.mouseReleased(toTitleBounds(bounds), mouseX, mouseY, button)) return true
        }
        return false
    }

    /**
     * Only the first character of chr is forwarded; null or empty input returns false.
     */
    fun charTyped(tab: ClickGuiTab, chr: String?, modifiers: Int): Boolean {
        val hover = hoveredWindow ?: return false
        if (!getVisibleWindows(tab).contains(hover)) return false
        val ch = chr?.firstOrNull() ?: return false
        return hover.charTyped(ch, modifiers)
    }

    /**
     * Keys go to the focused window only, and only if it belongs to this tab.
     */
    fun keyPressed(tab: ClickGuiTab, keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        val hover = hoveredWindow ?: return false
        if (!getVisibleWindows(tab).contains(hover)) return false
        return hover.keyPressed(keyCode, scanCode, modifiers)
    }

    /**
     * True only when the focused window on this tab reports itself scrollable.
     */
    fun isFocusedScrollable(tab: ClickGuiTab): Boolean {
        val hover = hoveredWindow ?: return false
        if (!getVisibleWindows(tab).contains(hover)) return false
        return hover.isScrollable()
    }

    /**
     * Unlike clicks, scrolling ignores focus and the resize margin; it goes to the topmost window
     * whose box contains the cursor.
     */
    fun mouseScrolled(
        tab: ClickGuiTab,
        mouseX: Double,
        mouseY: Double,
        horizontal: Double,
        vertical: Double,
        guiWidth: Int,
        contentTop: Int,
        availableHeight: Int
    ): Boolean {
        val content = createContentBounds(guiWidth, contentTop, availableHeight)
        val sorted = getSortedWindows(tab)
        val hit = sorted.lastOrNull { window ->
            resolveWindowBounds(window, tab, content, guiWidth).toRect().contains(mouseX, mouseY)
        } ?: return false
        val bounds = resolveWindowBounds(hit, tab, content, guiWidth)
        return hit.mouseScrolled(toTitleBounds(bounds), mouseX, mouseY, horizontal, vertical)
    }

    /**
     * Drops any drag and its guides but keeps focus and the loaded windows.
     */
    fun reset() {
        dragState = null
        verticalGuides.clear()
        horizontalGuides.clear()
    }

    /**
     * Returns the area below the title bar, with height floored at 0. Example: a 15 px tall window
     * gives height 0.
     */
    private fun toTitleBounds(bounds: WindowLayouts.Bounds): WindowBounds {
        return WindowBounds(
            bounds.x, bounds.y + TITLE_HEIGHT,
            bounds.w, maxOf(bounds.h - TITLE_HEIGHT, 0)
        )
    }

    /**
     * Targets are the content's left and right edges, plus each other window's left and right
     * edges and points 6 px outside them, so windows can sit flush or with a 6 px gap.
     */
    private fun collectSnapXs(content: Rect, others: List<WindowLayouts.Bounds>): List<Int> {
        val result = mutableListOf(content.x, content.width)
        others.forEach { bounds ->
            result.add(bounds.x)
            result.add(bounds.x + bounds.w)
            result.add(bounds.x - 6)
            result.add(bounds.x + bounds.w + 6)
        }
        return result
    }

    private fun collectSnapYs(content: Rect, others: List<WindowLayouts.Bounds>): List<Int> {
        val result = mutableListOf(content.y, content.height)
        others.forEach { bounds ->
            result.add(bounds.y)
            result.add(bounds.y + bounds.h)
            result.add(bounds.y - 6)
            result.add(bounds.y + bounds.h + 6)
        }
        return result
    }

    /**
     * Returns (target, delta) for the pair with the smallest |delta| within SNAP_DISTANCE, or
     * null. On ties the first pair found wins, and adding delta to the position aligns the matched
     * point with the target.
     */
    private fun findNearestSnap(points: List<Int>, targets: List<Int>): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        for (point in points) {
            for (target in targets) {
                val delta = target - point
                if (abs(delta) <= SNAP_DISTANCE && (best == null || abs(delta) < abs(best.second))) {
                    best = target to delta
                }
            }
        }
        return best
    }

    /**
     * Tab membership is fixed here; tabs not listed get no windows.
     */
    private fun getWindowIds(tab: ClickGuiTab): Set<String> {
        return when (tab) {
            ClickGuiTab.WINDOWS -> setOf("config", "friends", "global_settings")

            ClickGuiTab.WAYPOINTS -> setOf("waypoints")
            else -> emptySet()
        }
    }

    /**
     * Keeps the priority order from loadWindows, not the stacking order.
     */
    private fun getVisibleWindows(tab: ClickGuiTab): List<Window> {
        val ids = getWindowIds(tab)
        return windows.filter { it.id in ids }
    }

    /**
     * content.height is passed as contentBottom, which matches its use as a bottom coordinate.
     */
    private fun computeDefaultLayout(
        tab: ClickGuiTab,
        guiWidth: Int,
        content: Rect
    ): Map<String, WindowBounds> {
        return when (tab) {
            ClickGuiTab.WINDOWS -> computeWindowLayout(guiWidth, content.y, content.height)
            ClickGuiTab.WAYPOINTS -> computeWaypointLayout(guiWidth, content.y, content.height)
            else -> emptyMap()
        }
    }

    /**
     * Two columns with a 10 px inset and a 6 px gap. Example: guiWidth 400 gives columnWidth (400
     * - 26) / 2 = 187 and rightX 203.
     */
    private fun computeWindowLayout(guiWidth: Int, contentTop: Int, contentBottom: Int): Map<String, WindowBounds> {
        val safeHeight = (contentBottom - contentTop).coerceAtLeast(0)
        val columnWidth = (guiWidth - 20 - 6) / 2
        val leftInset = 10
        val rightX = 10 + columnWidth + 6

        // Example: height 300 gives 300 - 168 - 6 = 126, raised to 138, which is within the cap of
        // 174, so friends gets 138 and config gets 156 at top + 0. With height 200 the cap of 74
        // applies, so config keeps 120.
        val friendsHeight = (safeHeight - safeHeight * 56 / 100 - 6)
            .coerceAtLeast(138)
            .coerceAtMost(safeHeight - 6 - 120)
            .coerceAtLeast(0)
        val configHeight = (safeHeight - 6 - friendsHeight).coerceAtLeast(0)
        val friendsY = contentTop + configHeight + 6

        return mapOf(
            "config" to WindowBounds(leftInset, contentTop, columnWidth, configHeight),
            "friends" to WindowBounds(leftInset, friendsY, columnWidth, friendsHeight),
            "global_settings" to WindowBounds(rightX, contentTop, columnWidth, safeHeight)
        )
    }

    /**
     * One centered window up to 480 wide. Example: guiWidth 600 gives width 480 and x 60.
     */
    private fun computeWaypointLayout(guiWidth: Int, contentTop: Int, contentBottom: Int): Map<String, WindowBounds> {
        val safeHeight = (contentBottom - contentTop).coerceAtLeast(0)
        val width = (guiWidth - 20).coerceAtMost(480).coerceAtLeast(0)
        val x = (guiWidth - width) / 2
        return mapOf("waypoints" to WindowBounds(x, contentTop, width, safeHeight))
    }
}
