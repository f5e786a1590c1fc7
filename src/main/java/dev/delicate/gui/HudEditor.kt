/*
 * Keeps a registry of movable, scalable HUD elements and runs an edit mode over them. render draws
 * each element's box, selection corners, labels, grid and guides, while the mouse and key handlers
 * change an element's alignment, offsets and scale. Each element stores its place as offsets from
 * a horizontal alignment and a vertical anchor: updateScreenPosition turns those into
 * screenX/screenY, and setPosition turns a pixel position back into offsets. Handlers therefore
 * usually refresh the screen position, move the element, then call updateAlignment to re-pick the
 * nearest alignment. Drag and resize state last from a press until onMouseReleased, and each edit
 * pushes a snapshot onto a capped undo history first. Context menu rows are laid out by render and
 * hit-tested by the next press, and changes call ConfigManager.markDirty.
 */
package dev.delicate.gui

import com.mojang.blaze3d.platform.InputConstants
import dev.delicate.DelicateMod
import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.TargetHud
import dev.delicate.render.RoundedRectRenderer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * HUD editor — elements can be dragged with grid/snap guides, resized from any corner,
 * nudged and scaled from the keyboard, undone, and changed through a small context menu.
 */
object HudEditor {
    /**
     * Which screen edge, or the centre, offsetX is measured from; see
     * HudElement.updateScreenPosition.
     */
    enum class HorizontalAlign { LEFT, CENTER, RIGHT }

    /**
     * Which screen edge offsetY is measured from; there is no vertical centre, so updateAlignment
     * only chooses between the upper and lower half.
     */
    enum class VerticalAlign { TOP, BOTTOM }

    // ── Geometry constants ──────────────────────────────────────────────────────────

    private const val CENTER_TOLERANCE = 12 // centre alignment applies within screenWidth / this

    /** Gap kept between the hotbar and other elements. */
    private const val EDGE_GAP = 2

    /**
     * Hotbar width in GUI pixels; placeNonOverlapping treats a box this wide, centred horizontally
     * and below screenHeight - BOTTOM_MARGIN, as the hotbar area.
     */
    private const val HOTBAR_WIDTH = 182

    /**
     * Height of the bottom band that the hotbar area occupies in placeNonOverlapping.
     */
    private const val BOTTOM_MARGIN = 50

    /**
     * Lower bound enforced by the HudElement.scale setter, so every rescale path is clamped to it.
     */
    const val MIN_SCALE = 0.5f

    /**
     * Upper bound enforced by the same setter.
     */
    const val MAX_SCALE = 3.0f

    /**
     * Scale increment for keys, wheel and snapped resizes; scales are computed as a whole count of
     * steps, so 1.0 is step 20 and one step up gives 21 * 0.05 = 1.05.
     */
    private const val SCALE_STEP = 0.05f

    /**
     * Largest distance in pixels at which a dragged edge or centre jumps onto a snap target.
     */
    private const val SNAP_DISTANCE = 4

    // ── State ───────────────────────────────────────────────────────────────────────

    private val elementsByKey = mutableMapOf<String, HudElement>()
    /**
     * Registration order; later elements draw on top, and hit tests use findLast so the topmost
     * element under the cursor wins.
     */
    private val elementList = ArrayList<HudElement>(16)
    val elements: List<HudElement>
        get() = elementList
    /**
     * Callbacks that resetLayout runs after every element is reset, so other code can reset its
     * own layout state as well.
     */
    private val resetActions = mutableListOf<() -> Unit>()

    var isEditMode = false

    /** The selected element: outlined with corner handles, shown even when hidden, and the target of key input. */
    private var hoveredElement: HudElement? = null

    /**
     * Element that gets the stronger highlight this frame: the one being dragged or resized, else
     * the topmost visible element under the cursor; recomputed at the start of each render.
     */
    private var highlighted: HudElement? = null
    /**
     * Set by a button-1 press on an element and cleared on release or by clearSelection;
     * onMouseDragged moves only this element.
     */
    private var dragState: DragState? = null
    /**
     * Set while a corner resize is in progress; onMouseDragged checks it before dragState, so a
     * resize always takes precedence.
     */
    private var resizeState: ResizeState? = null

    /**
     * Time and element of the last wheel scale step, used by onMouseScrolled to merge quick wheel
     * turns on one element into a single undo step.
     */
    private var lastClickTime = 0L
    private var lastClickedElement: HudElement? = null

    /**
     * Undo stack, newest last; pushHistory caps it at 50 by dropping the oldest, and the release
     * handlers pop an entry when nothing actually changed.
     */
    private val history = ArrayDeque<HudSnapshot>()
    /**
     * Screen coordinates of the snap lines found by the last drag step, at most one per axis;
     * drawn by drawGuides and cleared on release.
     */
    private val snapGuidesX = ArrayList<Int>()
    private val snapGuidesY = ArrayList<Int>()

    // context menu
    private var menuElement: HudElement? = null
    /**
     * Top-left of the open menu, clamped to the screen when the menu opens.
     */
    private var menuX = 0
    private var menuY = 0
    /**
     * Action id plus [left, top, width, height] for each menu row; rebuilt every frame by
     * drawContextMenu and read by onMousePressed.
     */
    private val menuEntries = ArrayList<Pair<String, IntArray>>()

    /** When the editor was last rendered. */
    private var lastRenderTime = 0L

    private val mc: Minecraft get() = DelicateMod.mc

    /**
     * While held, dragging skips snapping and grid rounding, and corner resizing skips rounding to
     * SCALE_STEP.
     */
    private val isModifierDown
        get() = InputConstants.isKeyDown(226) ||
            InputConstants.isKeyDown(230)

    /** True if the editor rendered within the last 250 ms. */
    val isRenderActive: Boolean
        get() = System.nanoTime() - lastRenderTime < 250_000_000L

    // ── Elements ────────────────────────────────────────────────────────────────────

    val targetHud: HudElement =
        register(
            HudElement("targethud", "Target HUD", HorizontalAlign.LEFT, VerticalAlign.BOTTOM, 5, 60),
        ).apply {
            // Visibility follows whether the TargetHud module is enabled, and the Hide/Show entry
            // toggles that module.
            visibilityCheck = { isTargetHudEnabled() }
            onToggle = { applyTargetHudEnabled(it) }
        }

    /**
     * A new key is added to both the map and the ordered list; a key already present gets its map
     * entry replaced but no second list entry. Returns the element so it can be configured inline.
     */
    fun register(element: HudElement): HudElement {
        if (elementsByKey.put(element.key, element) == null) {
            elementList.add(element)
        }
        return element
    }

    fun findElement(key: String): HudElement? = elementsByKey[key]

    /**
     * Moves [element] to the nearest position that stays on screen, off the hotbar and clear of the
     * other visible elements. Only applies at the default position; a layout customised by the user is left untouched.
     */
    fun placeNonOverlapping(
        element: HudElement,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        // Cleared before the default check so the flag is reset even when the early return below
        // skips placement.
        element.moved = false
        if (!element.isAtDefault) return

        // Only enabled elements whose visibility check passes count as obstacles; the element
        // itself is excluded.
        val others = elements.filter { it !== element && it.enabled && it.visibilityCheck() }
        val hotbarLeft = screenWidth / 2 - HOTBAR_WIDTH / 2
        val bottomY = screenHeight - BOTTOM_MARGIN

        // True when a box of this element's size at (x, y) lies fully on screen, clear of the
        // hotbar area and at least EDGE_GAP pixels from every obstacle, using half-open overlap
        // tests.
        fun fits(
            x: Int,
            y: Int,
        ): Boolean {
            if (x < 0 || y < 0 || x + element.width > screenWidth || y + element.height > screenHeight) {
                return false
            }
            // Never sit on the hotbar itself.
            if (x < hotbarLeft + HOTBAR_WIDTH && x + element.width > hotbarLeft && y + element.height > bottomY) {
                return false
            }
            return others.none { other ->
                x < other.screenX + other.width + EDGE_GAP &&
                    x + element.width + EDGE_GAP > other.screenX &&
                    y < other.screenY + other.height + EDGE_GAP &&
                    y + element.height + EDGE_GAP > other.screenY
            }
        }

        // Nothing to do when the current position is already free.
        if (fits(element.screenX, element.screenY)) return

        // Candidate columns are the current x, both screen edges, and just left or right of the
        // hotbar; the sorted set drops duplicates.
        val xCandidates = sortedSetOf(
            element.screenX,
            0,
            screenWidth - element.width,
            hotbarLeft - element.width - EDGE_GAP,
            hotbarLeft + HOTBAR_WIDTH + EDGE_GAP,
        )
        val yCandidates = sortedSetOf(element.screenY, 0, screenHeight - element.height, bottomY - element.height - EDGE_GAP)
        // Each obstacle adds the positions just past each of its four sides, EDGE_GAP away, so the
        // result can sit flush beside it.
        for (other in others) {
            xCandidates.add(other.screenX + other.width + EDGE_GAP)
            xCandidates.add(other.screenX - element.width - EDGE_GAP)
            yCandidates.add(other.screenY + other.height + EDGE_GAP)
            yCandidates.add(other.screenY - element.height - EDGE_GAP)
        }

        // Picks the fitting candidate pair closest to the current position by squared distance, in
        // Long so large screens cannot overflow. Ties keep the first pair in ascending x, then y
        // order. Example: from (5, 60), candidates (5, 80) and (70, 60) give 400 and 4225, so (5,
        // 80) wins if both fit.
        var best: Pair<Int, Int>? = null
        var bestDistance = Long.MAX_VALUE
        for (x in xCandidates) {
            for (y in yCandidates) {
                val dx = (x - element.screenX).toLong()
                val dy = (y - element.screenY).toLong()
                val distance = dx * dx + dy * dy
                if (distance < bestDistance && fits(x, y)) {
                    best = x to y
                    bestDistance = distance
                }
            }
        }
        // If no pair fits, the element stays where it was.
        best?.let { element.setPosition(it.first, it.second, screenWidth, screenHeight) }
    }

    // ── Hover ───────────────────────────────────────────────────────────────────────

    fun setHovered(element: HudElement?) {
        // Selecting the already selected element clears the selection, so the same call toggles.
        hoveredElement = if (hoveredElement === element) null else element
    }

    fun isHovered(element: HudElement): Boolean = element === hoveredElement

    fun clearContext() {
        menuElement = null
    }

    fun resetLayout() {
        // Undo entries are dropped because they would restore the customised layout; scale is
        // reset here since resetToDefault only touches alignment and offsets.
        history.clear()
        for (element in elements) {
            element.resetToDefault()
            element.scale = 1f
        }
        resetActions.forEach { it() }
    }

    fun addResetAction(action: () -> Unit) {
        resetActions.add(action)
    }

    private fun pushHistory(element: HudElement) {
        history.addLast(HudSnapshot(element, element.align, element.anchor, element.offsetX, element.offsetY, element.scale))
        // Keeps at most 50 undo steps.
        while (history.size > 50) history.removeFirst()
    }

    /**
     * The selected element stays drawn and clickable even while its own visibility check fails, so
     * it can still be shown again.
     */
    private fun isVisible(element: HudElement): Boolean = element.visibilityCheck() || element === hoveredElement

    // ── Rendering ───────────────────────────────────────────────────────────────────

    fun render(
        extractor: GuiGraphicsExtractor,
        font: Font,
        screenWidth: Int,
        screenHeight: Int,
        mouseX: Int = -1,
        mouseY: Int = -1,
    ) {
        // Stamped first so isRenderActive reports the editor as active for 250 ms after this
        // frame.
        lastRenderTime = System.nanoTime()
        if (GlobalSettings.hudGrid) drawGrid(extractor, screenWidth, screenHeight)

        val drag = dragState
        val resize = resizeState
        // The dragged or resized element keeps the highlight even when the cursor slips off it.
        highlighted = drag?.element ?: resize?.element ?: elements.findLast { isVisible(it) && it.containsPoint(mouseX, mouseY) }
        // Corner hover is looked up only when no drag or resize is running, so the handle
        // animation and cursor stay fixed during one.
        val handle = if (drag != null || resize != null) null else findResizeHandle(mouseX, mouseY)

        for (element in elements) {
            // Positions are refreshed for every element, hidden ones included, so hit tests and
            // snap targets use this frame's screen size.
            element.updateScreenPosition(screenWidth, screenHeight)
            if (!isVisible(element)) continue

            val active = element === highlighted
            val hovered = element === hoveredElement
            val visible = element.visibilityCheck()
            // Eases between 0 and 1 for the highlighted or selected element, keyed per element so
            // each fades on its own; it scales the fill alpha from 16 up to 40 and the label
            // alpha.
            val highlight = Animations.animateToggle("hud" to element.key, active || hovered, 22f)

            val left = element.screenX.toFloat()
            val top = element.screenY.toFloat()
            val right = (element.screenX + element.width).toFloat()
            val bottom = (element.screenY + element.height).toFloat()

            // Accent-tinted fill under an outline that is accent-coloured when selected.
            val fill = if (hovered) {
                ColorPalette.primaryColor
            } else {
                ColorPalette.mixColor(
                    ColorPalette.blendColor(0xFFFFFFFF.toInt(), 48),
                    ColorPalette.blendColor(0xFFFFFFFF.toInt(), 144),
                    highlight,
                )
            }
            ShapeRenderer.drawRoundedRectFloat(
                extractor,
                left,
                top,
                right,
                bottom,
                2f,
                ColorPalette.blendColor(ColorPalette.primaryColor, (16 + 24 * highlight).toInt().coerceIn(0, 255)),
            )
            ShapeRenderer.drawRoundedOutline(
                extractor,
                left,
                top,
                right,
                bottom,
                2f,
                if (visible) fill else ColorPalette.withAlpha(fill, 0.6f),
            )

            // Elements drawn only because they are selected get 1-pixel vertical stripes every 4
            // pixels, clipped to their box, and a 60% outline, marking them as hidden.
            if (!visible) {
                ShapeRenderer.enableScissor(extractor, element.screenX, element.screenY, element.screenX + element.width, element.screenY + element.height)
                var x = element.screenX - element.height
                while (x < element.screenX + element.width) {
                    ShapeRenderer.fillRectFloat(extractor, x.toFloat(), top, (x + 1).toFloat(), bottom, ColorPalette.blendColor(0xFFFFFFFF.toInt(), 16))
                    x += 4
                }
                ShapeRenderer.disableScissor(extractor)
            }

            if (hovered) {
                // Corner order is top-left, top-right, bottom-left, bottom-right; even indices
                // point left and the first two point up, matching the directions findResizeHandle
                // returns, so the handle under the cursor grows from 3 to 4.5 pixels.
                val corners = arrayOf(left to top, right to top, left to bottom, right to bottom)
                corners.forEachIndexed { i, (cx, cy) ->
                    val dirX = if (i % 2 == 0) -1 else 1
                    val dirY = if (i < 2) -1 else 1
                    val cornerActive = handle != null && handle.directionX == dirX && handle.directionY == dirY
                    val cornerT = Animations.animateToggle("hudcorner" to "${element.key}:$i", cornerActive, 22f)
                    val radius = 3f + 1.5f * cornerT
                    ShapeRenderer.drawCircle(extractor, cx, cy, radius, 0xFFFFFFFF.toInt())
                    ShapeRenderer.drawCircle(extractor, cx, cy, radius - 1.2f, ColorPalette.primaryColor)
                }
            }

            // Labels fade with the highlight and are skipped once almost transparent.
            if (highlight > 0.02f) {
                drawLabel(extractor, font, element, screenWidth, highlight, hovered, drag?.element === element, resize?.element === element)
            }
        }

        // Guides and the menu are drawn after all elements so they stay on top.
        drawGuides(extractor, screenWidth, screenHeight)
        drawContextMenu(extractor, font, mouseX, mouseY)

        // Cursor feedback — corner-anchored resize arrows only show near an actual handle.
        when {
            // Priority is resize, drag, corner hover, then element hover. Equal X and Y directions
            // mean the top-left or bottom-right corner, which gets the nwse diagonal cursor.
            resize != null -> {
                extractor.requestCursor(if (resize.directionX == resize.directionY) Cursors.nwseCursor else Cursors.neswCursor)
            }
            drag != null -> extractor.requestCursor(Cursors.resizeAllCursor())
            handle != null -> extractor.requestCursor(if (handle.directionX == handle.directionY) Cursors.nwseCursor else Cursors.neswCursor)
            highlighted != null -> extractor.requestCursor(Cursors.pointingHandCursor())
        }
    }

    /** Hit-tests a 4px resize zone around the four corners. */
    private fun findResizeHandle(
        mouseX: Int,
        mouseY: Int,
    ): ResizeState? {
        // Only the selected element exposes handles. A hit is within 4 pixels on both axes, and
        // corners are checked in order, so on a tiny element the first matching corner wins.
        val element = hoveredElement ?: return null
        if (!isVisible(element)) return null

        val left = element.screenX
        val top = element.screenY
        val right = element.screenX + element.width
        val bottom = element.screenY + element.height

        for ((cornerX, cornerY) in arrayOf(left to top, right to top, left to bottom, right to bottom)) {
            if (abs(mouseX - cornerX) <= 4 && abs(mouseY - cornerY) <= 4) {
                val directionX = if (cornerX == left) -1 else 1
                val directionY = if (cornerY == top) -1 else 1
                // The anchor is the opposite corner, so grabbing the left side pins the right
                // edge; resizeElement keeps that corner fixed.
                return ResizeState(element, if (directionX < 0) right else left, if (directionY < 0) bottom else top, directionX, directionY)
            }
        }
        return null
    }

    /**
     * Label text shows the position while dragging, the scale percent while resizing or whenever
     * it is not 100%, and otherwise just the name.
     */
    private fun drawLabel(
        extractor: GuiGraphicsExtractor,
        font: Font,
        element: HudElement,
        screenWidth: Int,
        alpha: Float,
        hovered: Boolean,
        dragging: Boolean,
        resizing: Boolean,
    ) {
        val label = when {
            dragging -> "${element.displayName}  ${element.screenX}, ${element.screenY}"
            resizing || element.scalePercent != 100 -> "${element.displayName}  ${element.scalePercent}%"
            else -> element.displayName
        }
        val labelWidth = getTextWidth(font, label) + 8
        val labelHeight = font.lineHeight + 3
        // Kept 1 pixel inside the screen horizontally, and placed 2 pixels above the element
        // unless that would go above y = 1, in which case it goes 2 pixels below.
        val labelX = element.screenX.coerceIn(1, (screenWidth - labelWidth - 1).coerceAtLeast(1))
        val labelY = if (element.screenY - labelHeight - 2 >= 1) element.screenY - labelHeight - 2 else element.screenY + element.height + 2

        val background = if (hovered) ColorPalette.primaryColor else ColorPalette.blendColor(0xFF0C0C14.toInt(), 230)
        ShapeRenderer.drawRoundedRectFloat(extractor, labelX.toFloat(), labelY.toFloat(), (labelX + labelWidth).toFloat(), (labelY + labelHeight).toFloat(), 2.5f, ColorPalette.withAlpha(background, alpha))
        drawGuiText(extractor, font, label, labelX + 4, labelY + 2, ColorPalette.withAlpha(if (hovered) ColorPalette.textOnAccent else 0xFFFFFFFF.toInt(), alpha))
    }

    private fun drawGrid(
        extractor: GuiGraphicsExtractor,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        // Lines are one physical pixel thick at any GUI scale.
        val pixel = ShapeRenderer.getPixelSize(extractor)
        val minorColor = ColorPalette.blendColor(0xFFFFFFFF.toInt(), 18)
        val majorColor = ColorPalette.blendColor(0xFFFFFFFF.toInt(), 34)
        // Grid lines every 10 pixels starting at 10, with every multiple of 50 drawn brighter.
        var x = 10
        while (x < screenWidth) {
            ShapeRenderer.fillRectFloat(extractor, x.toFloat(), 0f, x + pixel, screenHeight.toFloat(), if (x % 50 == 0) majorColor else minorColor)
            x += 10
        }
        var y = 10
        while (y < screenHeight) {
            ShapeRenderer.fillRectFloat(extractor, 0f, y.toFloat(), screenWidth.toFloat(), y + pixel, if (y % 50 == 0) majorColor else minorColor)
            y += 10
        }
    }

    /**
     * Draws only while dragging, using the guides found by the last onMouseDragged step.
     */
    private fun drawGuides(
        extractor: GuiGraphicsExtractor,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        if (dragState == null) return
        val pixel = ShapeRenderer.getPixelSize(extractor)
        val guideColor = ColorPalette.blendColor(ColorPalette.primaryColor, 0xC0)
        for (x in snapGuidesX) ShapeRenderer.fillRectFloat(extractor, x.toFloat(), 0f, x + pixel, screenHeight.toFloat(), guideColor)
        for (y in snapGuidesY) ShapeRenderer.fillRectFloat(extractor, 0f, y.toFloat(), screenWidth.toFloat(), y + pixel, guideColor)

        // Faint centre lines where no snap guide already covers them.
        val centreColor = ColorPalette.blendColor(0xFFFFFFFF.toInt(), 34)
        // A centre line is skipped on an axis where a snap guide already sits at the integer
        // centre.
        if (!snapGuidesX.contains(screenWidth / 2)) ShapeRenderer.fillRectFloat(extractor, screenWidth / 2f, 0f, screenWidth / 2f + pixel, screenHeight.toFloat(), centreColor)
        if (!snapGuidesY.contains(screenHeight / 2)) {
            ShapeRenderer.fillRectFloat(extractor, 0f, screenHeight / 2f, screenWidth.toFloat(), screenHeight / 2f + pixel, centreColor)
        }
    }

    // ── Context menu ────────────────────────────────────────────────────────────────

    private fun getContextMenuEntries(element: HudElement): List<Pair<String, String>> =
        listOfNotNull(
            "centre" to "Centre horizontally",
            "reset" to "Reset position",
            element.takeIf { it.scalePercent != 100 }?.let { "size" to "Reset size (${it.scalePercent}%)" },
            element.takeIf { it.onToggle != null }?.let { "hide" to (if (it.visibilityCheck()) "Hide" else "Show") },
        )

    /**
     * The entry list always has at least the two fixed entries, so options[0] exists. Width is the
     * widest label plus 16 and height is 14 per row plus 4; onMousePressed uses the same width to
     * clamp menuX and menuY.
     */
    private fun drawContextMenu(
        extractor: GuiGraphicsExtractor,
        font: Font,
        mouseX: Int,
        mouseY: Int,
    ) {
        // Cleared before the null check so a closed menu leaves no old rows for onMousePressed to
        // hit.
        menuEntries.clear()
        val element = menuElement ?: return
        val options = getContextMenuEntries(element)
        val rowHeight = 14
        var width = getTextWidth(font, options[0].second)
        for (entry in options.drop(1)) {
            width = maxOf(width, getTextWidth(font, entry.second))
        }
        width += 16
        val height = options.size * rowHeight + 4
        val left = menuX
        val top = menuY

        // The shadow ring and background are batched, and endBatch sits in finally so the batch is
        // closed even if drawing throws.
        RoundedRectRenderer.beginBatch()
        try {
            ShapeRenderer.drawRoundedRing(extractor, left.toFloat(), top + 1f, (left + width).toFloat(), (top + height + 1).toFloat(), 3f, 6f, ColorPalette.scrimColor)
            ShapeRenderer.drawRoundedRectFloat(extractor, left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat(), 3f, ColorPalette.borderColor)
        } finally {
            RoundedRectRenderer.endBatch()
        }
        ShapeRenderer.drawRoundedOutline(extractor, left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat(), 3f, ColorPalette.disabledColor)

        for ((index, entry) in options.withIndex()) {
            val (action, label) = entry
            val rowTop = top + 2 + index * rowHeight
            val over = mouseX in left until (left + width) && mouseY in rowTop until (rowTop + rowHeight)
            if (over) ShapeRenderer.drawRoundedRectFloat(extractor, left + 2f, rowTop.toFloat(), left + width - 2f, (rowTop + rowHeight).toFloat(), 2f, ColorPalette.tooltipColor)
            drawGuiText(extractor, font, label, left + 8, rowTop + (rowHeight - font.lineHeight) / 2, if (over) ColorPalette.textColor else ColorPalette.sliderTrackColor)
            // The stored hit rectangle spans the full row width, not just the inset highlight.
            menuEntries.add(action to intArrayOf(left, rowTop, width, rowHeight))
        }
    }

    /**
     * Every action except hide pushes an undo snapshot first. Hide goes through the element's
     * onToggle with no snapshot and drops the selection if the element ends up hidden.
     */
    private fun applyMenuAction(
        action: String,
        element: HudElement,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        when (action) {
            "centre" -> {
                pushHistory(element)
                // Centring means CENTER alignment with zero offset, which updateScreenPosition
                // places at (screenWidth - width) / 2.
                element.align = HorizontalAlign.CENTER
                element.offsetX = 0
            }
            "reset" -> {
                pushHistory(element)
                element.resetToDefault()
            }
            "size" -> {
                pushHistory(element)
                rescaleAround(element, 1f, screenWidth, screenHeight)
            }
            "hide" -> {
                element.onToggle?.invoke(!element.visibilityCheck())
                if (!element.visibilityCheck() && element === hoveredElement) hoveredElement = null
            }
        }
        // The screen position is refreshed at once so hit tests before the next frame see the
        // change.
        element.updateScreenPosition(screenWidth, screenHeight)
        ConfigManager.markDirty()
    }

    // ── Input ───────────────────────────────────────────────────────────────────────

    fun onMousePressed(
        font: Font,
        mouseX: Int,
        mouseY: Int,
        button: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        // Any press closes an open menu. A press on a row runs that action and is consumed;
        // otherwise the press falls through to the handling below.
        menuElement?.let { element ->
            val clicked = menuEntries.find { (_, rect) -> mouseX in rect[0] until (rect[0] + rect[2]) && mouseY in rect[1] until (rect[1] + rect[3]) }
            menuElement = null
            if (clicked != null) {
                applyMenuAction(clicked.first, element, screenWidth, screenHeight)
                return true
            }
        }

        // Button 1 on a corner of the selected element starts a resize. This is checked before
        // element hit tests, so the corner wins over an element underneath.
        if (button == 1) {
            findResizeHandle(mouseX, mouseY)?.let { state ->
                pushHistory(state.element)
                resizeState = state
                return true
            }
        }

        // A button-1 press on empty space clears the selection; the press is then reported as
        // unhandled.
        val element = elements.findLast { isVisible(it) && it.containsPoint(mouseX, mouseY) } ?: run {
            if (button == 1) hoveredElement = null
            return false
        }
        // Any press on an element, whatever the button, selects it.
        hoveredElement = element

        when (button) {
            1 -> {
                pushHistory(element)
                // Remembers where inside the element it was grabbed, so the element does not jump
                // to the cursor.
                dragState = DragState(element, mouseX - element.screenX, mouseY - element.screenY)
            }
            3 -> {
                menuElement = element
                val options = getContextMenuEntries(element)
                var width = getTextWidth(font, options[0].second)
                for (entry in options.drop(1)) width = maxOf(width, getTextWidth(font, entry.second))
                width += 16
                // The menu is shifted left or up to fit on screen, using the same width formula as
                // drawContextMenu and its height of 14 per row plus 4, with 2 pixels to spare.
                menuX = mouseX.coerceAtMost(screenWidth - width - 2)
                menuY = mouseY.coerceAtMost(screenHeight - options.size * 14 - 6)
            }
        }
        return true
    }

    /**
     * Each call computes a new top-left from the cursor minus the grab offset, clamps it to the
     * screen, optionally snaps it and stores it through setPosition.
     */
    fun onMouseDragged(
        mouseX: Int,
        mouseY: Int,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        resizeState?.let { state ->
            resizeElement(state, mouseX, mouseY, screenWidth, screenHeight)
            return true
        }

        val drag = dragState ?: return false
        val element = drag.element
        var x = (mouseX - drag.offsetX).coerceIn(0, (screenWidth - element.width).coerceAtLeast(0))
        var y = (mouseY - drag.offsetY).coerceIn(0, (screenHeight - element.height).coerceAtLeast(0))

        // Guides are cleared every step so only the current snap is shown.
        snapGuidesX.clear()
        snapGuidesY.clear()

        if (GlobalSettings.hudSnap && !isModifierDown) {
            // Snap targets are 2 pixels in from each screen edge and the screen centre. Each other
            // visible element adds its left, centre and right, plus 2 pixels outside each side.
            val others = elements.filter { it !== element && it.visibilityCheck() }
            val xTargets = listOf(2, screenWidth / 2, screenWidth - 2) +
                others.flatMap { listOf(it.screenX, it.screenX + it.width / 2, it.screenX + it.width, it.screenX - 2, it.screenX + it.width + 2) }
            val yTargets = listOf(2, screenHeight / 2, screenHeight - 2) +
                others.flatMap { listOf(it.screenY, it.screenY + it.height / 2, it.screenY + it.height, it.screenY - 2, it.screenY + it.height + 2) }

            // The element's left edge, centre and right edge are tested, and the nearest match
            // moves the whole element. Example: x = 98 and width 40 give 98, 118 and 138; target
            // 100 gives offset 2, so x becomes 100 and a guide is drawn at 100.
            findSnapOffset(listOf(x, x + element.width / 2, x + element.width), xTargets)?.let { (guide, offset) ->
                x += offset
                snapGuidesX.add(guide)
            }
            findSnapOffset(listOf(y, y + element.height / 2, y + element.height), yTargets)?.let { (guide, offset) ->
                y += offset
                snapGuidesY.add(guide)
            }

            // With the grid on, an axis that did not snap is rounded to the nearest 10: 44 becomes
            // 40 and 45 becomes 50.
            if (GlobalSettings.hudGrid && snapGuidesX.isEmpty()) x = (x + 5) / 10 * 10
            if (GlobalSettings.hudGrid && snapGuidesY.isEmpty()) y = (y + 5) / 10 * 10
        }

        // Clamped again because snapping or rounding can push the box past a screen edge.
        element.setPosition(
            x.coerceIn(0, (screenWidth - element.width).coerceAtLeast(0)),
            y.coerceIn(0, (screenHeight - element.height).coerceAtLeast(0)),
            screenWidth,
            screenHeight,
        )
        return true
    }

    /**
     * Returns the target and the signed shift to reach it for the closest edge-target pair within
     * SNAP_DISTANCE, or null. On equal distance the first pair found is kept, so earlier targets
     * win.
     */
    private fun findSnapOffset(
        edges: List<Int>,
        targets: List<Int>,
    ): Pair<Int, Int>? {
        var best: Pair<Int, Int>? = null
        for (target in targets) {
            for (edge in edges) {
                val offset = target - edge
                if (abs(offset) <= SNAP_DISTANCE && (best == null || abs(offset) < abs(best.second))) {
                    best = target to offset
                }
            }
        }
        return best
    }

    fun onMouseReleased(
        screenWidth: Int,
        screenHeight: Int,
    ) {
        HudEditorScreen.clearDrag()
        // A resize ends by re-picking alignment from where the element now sits.
        resizeState?.let { state ->
            resizeState = null
            state.element.updateAlignment(screenWidth, screenHeight)
            // A resize that ended up no-op shouldn't leave an undo step.
            history.lastOrNull()?.takeIf { it.element === state.element && it.scale == state.element.scale }?.also { history.removeLast() }
            ConfigManager.markDirty()
            return
        }

        val drag = dragState ?: return
        // Re-picking alignment lets an element dropped in the right half be stored relative to the
        // right edge, so it keeps its place when the screen size changes.
        drag.element.updateAlignment(screenWidth, screenHeight)
        // A click without movement shouldn't leave an undo step.
        history.lastOrNull()
            ?.takeIf {
                it.element === drag.element &&
                    it.offsetX == drag.element.offsetX &&
                    it.offsetY == drag.element.offsetY &&
                    it.align == drag.element.align &&
                    it.anchor == drag.element.anchor
            }?.also { history.removeLast() }
        // Drag state is dropped only after the undo check, which still needs drag.element.
        dragState = null
        snapGuidesX.clear()
        snapGuidesY.clear()
        ConfigManager.markDirty()
    }

    fun onKeyPressed(
        keyCode: Int,
        ctrl: Boolean,
        shift: Boolean,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        // undo
        if (ctrl && keyCode == 29) {
            // Undo works without a selection and is consumed even with an empty history. restore
            // only sets offsets and scale, so the screen position is refreshed right after.
            val snapshot = history.removeLastOrNull() ?: return true
            snapshot.restore()
            snapshot.element.updateScreenPosition(screenWidth, screenHeight)
            ConfigManager.markDirty()
            return true
        }

        val element = hoveredElement ?: return false
        // Two key pairs map to shrink or grow by one scale step. Every other key goes to the
        // movement and command branch unless it is the ctrl reset key.
        val scrollDirection = when (keyCode) {
            45, 86 -> -1 // shrink
            46, 87 -> 1 // grow
            else -> 0
        }
        // With ctrl, 39 resets the scale.
        if (scrollDirection == 0 && !(ctrl && keyCode == 39)) {
            // Shift moves 10 pixels per press instead of 1.
            val step = if (shift) 10 else 1
            val (dx, dy) = when (keyCode) {
                82 -> 0 to -step
                81 -> 0 to step
                80 -> -step to 0
                79 -> step to 0
                41 -> {
                    // deselect
                    hoveredElement = null
                    menuElement = null
                    return true
                }
                42, 76 -> {
                    // hide
                    element.onToggle?.invoke(false)
                    hoveredElement = null
                    ConfigManager.markDirty()
                    return true
                }
                else -> return false
            }
            // Unknown keys already returned false above, so only real moves push history. The
            // position is refreshed first so the nudge starts from the element's current place.
            pushHistory(element)
            element.updateScreenPosition(screenWidth, screenHeight)
            element.setPosition(
                (element.screenX + dx).coerceIn(0, (screenWidth - element.width).coerceAtLeast(0)),
                (element.screenY + dy).coerceIn(0, (screenHeight - element.height).coerceAtLeast(0)),
                screenWidth,
                screenHeight,
            )
            element.updateAlignment(screenWidth, screenHeight)
            ConfigManager.markDirty()
            return true
        }

        pushHistory(element)
        // The ctrl reset goes to 1.0. Otherwise the scale is first rounded to a whole step count,
        // so 1.07 (21.4 steps, rounded to 21) shrinks to 1.0 or grows to 1.10.
        val newScale = if (scrollDirection == 0) 1f else ((element.scale / SCALE_STEP).roundToInt() + scrollDirection) * SCALE_STEP
        rescaleAround(element, newScale, screenWidth, screenHeight)
        ConfigManager.markDirty()
        return true
    }

    fun onMouseScrolled(
        mouseX: Int,
        mouseY: Int,
        amount: Double,
        screenWidth: Int,
        screenHeight: Int,
    ): Boolean {
        // Scrolling is ignored mid-drag or mid-resize. It scales the topmost visible element under
        // the cursor, not just the selected one, and then selects it.
        if (dragState != null || resizeState != null || amount == 0.0) return false
        val element = elements.findLast { isVisible(it) && it.containsPoint(mouseX, mouseY) } ?: return false

        val now = System.currentTimeMillis()
        // Wheel steps on the same element less than 800 ms apart share one undo snapshot, so a
        // quick spin undoes in one step.
        if (lastClickedElement !== element || now - lastClickTime > 800) pushHistory(element)
        lastClickedElement = element
        lastClickTime = now

        // Fractional wheel deltas below 1 still count as one step in their direction; larger ones
        // round, so 2.4 becomes 2 steps.
        val wheelSteps = if (abs(amount) >= 1.0) amount.roundToInt() else if (amount > 0) 1 else -1
        rescaleAround(element, ((element.scale / SCALE_STEP).roundToInt() + wheelSteps) * SCALE_STEP, screenWidth, screenHeight)
        hoveredElement = element
        ConfigManager.markDirty()
        return true
    }

    private fun resizeElement(
        state: ResizeState,
        mouseX: Int,
        mouseY: Int,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        val element = state.element
        // Size on each axis is the cursor's distance from the pinned corner. It is signed, so
        // dragging past the anchor gives a negative size, which the scale setter clamps to
        // MIN_SCALE.
        val sizeX = (mouseX - state.anchorX) * state.directionX
        val sizeY = (mouseY - state.anchorY) * state.directionY
        // The larger axis ratio wins, keeping the aspect ratio. Example: baseWidth 60 and
        // baseHeight 10, with the cursor 90 right and 12 below the anchor, give max(1.5, 1.2) =
        // 1.5 and a width of 90.
        var newScale = max(sizeX.toFloat() / element.baseWidth.coerceAtLeast(1), sizeY.toFloat() / element.baseHeight.coerceAtLeast(1))
        if (!isModifierDown) newScale = (newScale / SCALE_STEP).roundToInt() * SCALE_STEP
        element.scale = newScale

        // Keep the opposite corner fixed.
        val newX = if (state.directionX > 0) state.anchorX else state.anchorX - element.width
        val newY = if (state.directionY > 0) state.anchorY else state.anchorY - element.height
        element.setPosition(
            newX.coerceIn(0, (screenWidth - element.width).coerceAtLeast(0)),
            newY.coerceIn(0, (screenHeight - element.height).coerceAtLeast(0)),
            screenWidth,
            screenHeight,
        )
    }

    /**
     * Scales about the element's centre. Example: screenX 100 and width 60 give centre 130, so at
     * a new width of 90 the left edge becomes 85. Alignment is re-picked afterwards because the
     * centre may have crossed a threshold.
     */
    private fun rescaleAround(
        element: HudElement,
        newScale: Float,
        screenWidth: Int,
        screenHeight: Int,
    ) {
        element.updateScreenPosition(screenWidth, screenHeight)
        val centreX = element.screenX + element.width / 2f
        val centreY = element.screenY + element.height / 2f
        element.scale = newScale
        element.setPosition(
            (centreX - element.width / 2f).roundToInt().coerceIn(0, (screenWidth - element.width).coerceAtLeast(0)),
            (centreY - element.height / 2f).roundToInt().coerceIn(0, (screenHeight - element.height).coerceAtLeast(0)),
            screenWidth,
            screenHeight,
        )
        element.updateAlignment(screenWidth, screenHeight)
    }

    /**
     * Ends any drag, resize or menu without changing the selection or the history.
     */
    fun clearSelection() {
        dragState = null
        resizeState = null
        HudEditorScreen.clearDrag()
        menuElement = null
        snapGuidesX.clear()
        snapGuidesY.clear()
    }

    /**
     * Reports false when no TargetHud module is registered.
     */
    private fun isTargetHudEnabled(): Boolean = ModuleRegistry.findModuleByClass(TargetHud::class.java)?.isEnabled ?: false

    private fun applyTargetHudEnabled(value: Boolean) {
        val module = ModuleRegistry.findModuleByClass(TargetHud::class.java) ?: return
        // Toggles only on a mismatch, so repeated calls with the same value do nothing.
        if (module.isEnabled != value) module.toggle()
    }

    // ── Types ───────────────────────────────────────────────────────────────────────

    /**
     * A movable, scalable HUD block, positioned by offsets from a horizontal alignment and a vertical anchor.
     */
    class HudElement(
        val key: String,
        val displayName: String,
        private val defaultAlign: HorizontalAlign,
        private val defaultAnchor: VerticalAlign,
        private val defaultOffsetX: Int,
        private val defaultOffsetY: Int,
    ) {
        // ── Positioning & style (user-adjustable) ────

        var align: HorizontalAlign = defaultAlign
        var anchor: VerticalAlign = defaultAnchor
        /**
         * Offsets are measured inward from the aligned edge: for RIGHT, offsetX is the gap between
         * the element's right edge and the screen's right edge; BOTTOM works the same way from the
         * bottom.
         */
        var offsetX: Int = defaultOffsetX
        var offsetY: Int = defaultOffsetY

        /** Natural size at scale 1.0. */
        var baseWidth = 60

        /**
         * width and height are these base sizes times scale, rounded and at least 1.
         */
        var baseHeight = 10

        var scale = 1.0f
            set(value) {
                // Every assignment is clamped, including undo restores and resize results.
                field = value.coerceIn(MIN_SCALE, MAX_SCALE)
            }

        var enabled = true
        /**
         * When null, the element has no Hide entry and the hide key leaves it visible.
         */
        var onToggle: ((Boolean) -> Unit)? = null
        /**
         * Defaults to the enabled flag and is replaced for elements whose visibility comes from
         * elsewhere, as with targetHud.
         */
        var visibilityCheck: () -> Boolean = { enabled }

        /** Cleared whenever [placeNonOverlapping] runs for this element. */
        var moved = false

        /**
         * Rounded so float steps such as 1.05f read as 105.
         */
        val scalePercent: Int
            get() = (scale * 100f).roundToInt()

        // ── Position ───────────────────────────────────────────────────────────────

        var screenX = 0
            /**
             * Written only by updateScreenPosition and setPosition, so it lags behind offset or
             * scale changes until one of them runs.
             */
            private set
        var screenY = 0
            private set

        val width get() = (baseWidth * scale).roundToInt().coerceAtLeast(1)
        val height get() = (baseHeight * scale).roundToInt().coerceAtLeast(1)

        /**
         * Scale is not part of this check, so a rescaled element at its default place still counts
         * as default for placeNonOverlapping.
         */
        val isAtDefault
            get() = align == defaultAlign && anchor == defaultAnchor &&
                offsetX == defaultOffsetX && offsetY == defaultOffsetY

        /** Recomputes [screenX]/[screenY] for the current frame. */
        fun updateScreenPosition(
            screenWidth: Int,
            screenHeight: Int,
        ) {
            // Example for RIGHT: screenWidth 480, offsetX 5 and width 60 give screenX 415. CENTER
            // uses integer division, so an odd remainder rounds down.
            screenX =
                when (align) {
                    HorizontalAlign.LEFT -> offsetX
                    HorizontalAlign.CENTER -> (screenWidth - width) / 2 + offsetX
                    HorizontalAlign.RIGHT -> screenWidth - offsetX - width
                }
            screenY =
                when (anchor) {
                    VerticalAlign.TOP -> offsetY
                    VerticalAlign.BOTTOM -> screenHeight - offsetY - height
                }
        }

        /** Stores a dragged top-left position back as alignment offsets. */
        fun setPosition(
            x: Int,
            y: Int,
            screenWidth: Int,
            screenHeight: Int,
        ) {
            // Inverse of updateScreenPosition for the current alignment, so align and anchor stay
            // unchanged; screenX/Y are set directly rather than recomputed.
            offsetX =
                when (align) {
                    HorizontalAlign.LEFT -> x
                    HorizontalAlign.CENTER -> x - (screenWidth - width) / 2
                    HorizontalAlign.RIGHT -> screenWidth - x - width
                }
            offsetY =
                when (anchor) {
                    VerticalAlign.TOP -> y
                    VerticalAlign.BOTTOM -> screenHeight - y - height
                }
            screenX = x
            screenY = y
        }

        /** Re-derives alignment from the element's current on-screen position (used after a drag). */
        fun updateAlignment(
            screenWidth: Int,
            screenHeight: Int,
        ) {
            // Within screenWidth / 12 of the centre becomes CENTER, which is 40 pixels on a
            // 480-wide screen. Otherwise the half holding the element's centre picks LEFT or
            // RIGHT, and the vertical half picks TOP or BOTTOM. Offsets are recomputed only on an
            // axis whose alignment changed, keeping the same screen position.
            val centreX = screenX + width / 2
            val centreY = screenY + height / 2

            val newAlign =
                when {
                    abs(centreX - screenWidth / 2) <= screenWidth / CENTER_TOLERANCE -> HorizontalAlign.CENTER
                    centreX < screenWidth / 2 -> HorizontalAlign.LEFT
                    else -> HorizontalAlign.RIGHT
                }
            val newAnchor = if (centreY < screenHeight / 2) VerticalAlign.TOP else VerticalAlign.BOTTOM

            if (newAlign != align) {
                align = newAlign
                offsetX =
                    when (newAlign) {
                        HorizontalAlign.LEFT -> screenX
                        HorizontalAlign.CENTER -> screenX - (screenWidth - width) / 2
                        HorizontalAlign.RIGHT -> screenWidth - screenX - width
                    }
            }
            if (newAnchor != anchor) {
                anchor = newAnchor
                offsetY =
                    when (newAnchor) {
                        VerticalAlign.TOP -> screenY
                        VerticalAlign.BOTTOM -> screenHeight - screenY - height
                    }
            }
        }

        /**
         * Half-open, so the right and bottom edge pixels fall outside.
         */
        fun containsPoint(
            mouseX: Int,
            mouseY: Int,
        ) = mouseX >= screenX && mouseX < screenX + width && mouseY >= screenY && mouseY < screenY + height

        /**
         * Leaves scale alone; resetLayout and the size menu entry handle scale separately.
         */
        fun resetToDefault() {
            align = defaultAlign
            anchor = defaultAnchor
            offsetX = defaultOffsetX
            offsetY = defaultOffsetY
        }
    }

    /**
     * The offsets are the grab point relative to the element's top-left corner.
     */
    private class DragState(
        val element: HudElement,
        val offsetX: Int,
        val offsetY: Int,
    )

    /** A resize drag that pins the [anchorX]/[anchorY] corner while scaling out toward the cursor. */
    private class ResizeState(
        val element: HudElement,
        val anchorX: Int,
        val anchorY: Int,
        val directionX: Int,
        val directionY: Int,
    )

    /**
     * Holds the element reference plus its layout; restore writes all five fields back but leaves
     * screenX/screenY for the caller to refresh.
     */
    private class HudSnapshot(
        val element: HudElement,
        val align: HorizontalAlign,
        val anchor: VerticalAlign,
        val offsetX: Int,
        val offsetY: Int,
        val scale: Float,
    ) {
        fun restore() {
            element.align = align
            element.anchor = anchor
            element.offsetX = offsetX
            element.offsetY = offsetY
            element.scale = scale
        }
    }
}
