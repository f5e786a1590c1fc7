/*
 * Draws a movable list of waypoints with a toolbar and turns clicks and wheel scrolling into
 * selection, navigation, visibility and delete actions. Each render call clears and refills two
 * hit-region stores, the named toolbar and list boxes and the per-row boxes, and the input
 * handlers read them, so input only matches what the last frame drew. The selection is held by
 * reference in selectedWaypoint and is dropped once that object leaves the displayed list. The
 * scroll offset gets its lower bound in mouseScrolled and its upper bound only during the next row
 * render.
 */
package dev.delicate.gui.windows.impl

import dev.delicate.DelicateMod
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.windows.HitRegions
import dev.delicate.gui.windows.WindowBounds
import dev.delicate.gui.windows.Widgets
import dev.delicate.gui.windows.Window
import dev.delicate.render.ShapeRenderer
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.waypoint.Waypoint
import dev.delicate.util.waypoint.WaypointManager
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.roundToInt

/**
 * Waypoints as a movable [Window], laid out from the top down: toolbar, then the
 * full-height list, then a one-line status row.
 */
class WaypointsWindow : Window {
    private companion object {
        /**
         * Pixel height of every row, shared by drawing, the visible-row count and the row hit
         * boxes.
         */
        const val ROW_HEIGHT = 26
    }

    override val id = "waypoints"
    override val title = "Waypoints"
    override val icon = '\ue111'
    override val priority = 30
    override val defaultWidth = 220
    override val defaultHeight = 120

    /**
     * Index of the first drawn row; always at least zero, and capped at list.size minus the
     * visible row count on each row render.
     */
    private var scrollOffset = 0
    /**
     * Compared with === everywhere, so two equal but distinct waypoint objects are never treated
     * as the same selection.
     */
    private var selectedWaypoint: Waypoint? = null

    private val widgets = HitRegions()
    /**
     * Row boxes in list order, paired with their waypoint; rebuilt only by renderWaypoints, so
     * they stay empty while the empty message shows.
     */
    private val hitRegions: MutableList<Pair<Waypoint, IntArray>> = mutableListOf()

    override fun render(g: GuiGraphicsExtractor, font: Font, bounds: WindowBounds, mouseX: Int, mouseY: Int) {
        // Cleared first so boxes from a previous frame, such as rows that have scrolled away,
        // can't receive clicks.
        widgets.clear()
        hitRegions.clear()
        val player = DelicateMod.mc.player
        val list = player
            ?.let { WaypointManager.getWaypointsNear(it.position()) }
            ?: WaypointManager.waypoints

        // Keeps the selection valid for the toolbar: with it cleared, Goto, Hide and Delete render
        // disabled.
        if (selectedWaypoint != null && list.none { it === selectedWaypoint }) {
            selectedWaypoint = null
        }

        val pad = 8
        val x = bounds.left + pad
        val right = bounds.right - pad
        var y = bounds.top + pad

        val hasWorld = player != null

        // --- Toolbar ------------------------------------------------------------
        val buttons = listOf(
            "Add Here" to '\ue13d',
            "Goto" to '\ue123',
            "Show" to '\ue0ba',
            "Delete" to '\ue18e',
        )
        // Labels are shown only if all four fit; otherwise every button gets empty text and shows
        // its icon alone.
        val showLabels = Widgets.fitsWidth(font, buttons, right - x)

        var bx = x
        // drawButton's return value plus a 4 px gap moves bx to the next button's left edge.
        bx += Widgets.drawButton(
            g, font, widgets, id, "add", bx, y, buttons[0].first.takeIf { showLabels }.orEmpty(),
            '\ue13d', mouseX, mouseY, WidgetDrawer.ButtonStyle.PRIMARY, enabled = hasWorld,
        ) + 4

        // Goto only works while Baritone is available.
        val canGoto = selectedWaypoint != null && BaritoneBridge.isAvailable()
        bx += Widgets.drawButton(
            g, font, widgets, id, "goto", bx, y, buttons[1].first.takeIf { showLabels }.orEmpty(),
            '\ue123', mouseX, mouseY, enabled = canGoto,
        ) + 4

        // False when nothing is selected, so the third button then reads Hide.
        val hidden = selectedWaypoint?.visible == false
        bx += Widgets.drawButton(
            g, font, widgets, id, "hide", bx, y,
            (if (hidden) "Show" else "Hide").takeIf { showLabels }.orEmpty(),
            if (hidden) '\ue0ba' else '\ue0bb', mouseX, mouseY, enabled = selectedWaypoint != null,
        ) + 4

        Widgets.drawButton(
            g, font, widgets, id, "delete", bx, y, buttons[3].first.takeIf { showLabels }.orEmpty(),
            '\ue18e', mouseX, mouseY, WidgetDrawer.ButtonStyle.DANGER, enabled = selectedWaypoint != null,
        )

        // Moves y past the 18 px toolbar row plus a 4 px gap.
        y += 18 + 4

        // --- Status row, reserved at the bottom ---------------------------------
        val statusHeight = font.lineHeight + 4
        val listTop = y
        // For example, bottom 200, pad 8 and a 9 px line height give a 13 px status row, so the
        // list ends at 179.
        val listBottom = bounds.bottom - pad - statusHeight

        // A missing world wins over an empty list; null means rows are drawn instead of a message.
        val emptyMessage = when {
            !hasWorld -> "Join a world to see its waypoints"
            list.isEmpty() -> "Add one where you stand, or with .wp add <name>"
            else -> null
        }
        Widgets.drawTooltip(
            g, font, x, listTop, right - x, listBottom - listTop,
            text = emptyMessage,
            icon = '\ue111',
        )

        // Height clamped to zero for very short windows; mouseScrolled only reacts inside this
        // box.
        widgets.putRegion("list", x, listTop, right - x, (listBottom - listTop).coerceAtLeast(0))

        if (emptyMessage == null) {
            renderWaypoints(g, font, list, x, listTop, right, listBottom, mouseX, mouseY)
        }

        // Without a world there is no status line.
        if (!hasWorld) return
        val status = if (list.isEmpty()) {
            "Nothing saved on ${WaypointManager.getWorldName()}"
        } else {
            "${list.size} on ${WaypointManager.getWorldName()}"
        }
        drawGuiText(g, font, WidgetDrawer.truncateText(font, status, right - x), x, listBottom + 4, ColorPalette.sliderFillColor)
    }

    private fun renderWaypoints(
        g: GuiGraphicsExtractor, font: Font, list: List<Waypoint>,
        x: Int, listTop: Int, right: Int, listBottom: Int,
        mouseX: Int, mouseY: Int,
    ) {
        val player = DelicateMod.mc.player
        // A 100 px list gives (100 - 4) / 26 = 3 rows; at least one row is always assumed.
        val visibleRows = ((listBottom - listTop - 4) / ROW_HEIGHT).coerceAtLeast(1)
        // With 10 waypoints and 3 visible rows, the offset is kept within 0..7.
        scrollOffset = scrollOffset.coerceIn(0, (list.size - visibleRows).coerceAtLeast(0))

        ShapeRenderer.enableScissor(g, x, listTop + 2, right, listBottom - 2)

        for ((i, wp) in list.withIndex()) {
            val drawY = listTop + 2 + (i - scrollOffset) * ROW_HEIGHT
            // Skips rows entirely outside the list area; partly visible rows are drawn and clipped
            // by the scissor.
            if (drawY + ROW_HEIGHT <= listTop || drawY >= listBottom) continue

            val selected = wp === selectedWaypoint
            // Also requires the pointer inside the list area, so the clipped part of an edge row
            // doesn't count as hovered.
            val hovered = mouseX in x until right && mouseY in drawY until drawY + ROW_HEIGHT
                && mouseY in listTop until listBottom

            Widgets.drawCheckbox(
                g, x + 2, drawY, right - x - 4, ROW_HEIGHT, selected,
                Animations.animateToggle(id to wp, hovered, 22f),
            )

            // Colour dot; hidden waypoints get a hollow ring instead.
            val dotY = drawY + ROW_HEIGHT / 2f
            // Forces full alpha so a colour stored without alpha still draws opaque.
            val tint = wp.color or 0xFF000000.toInt()
            if (wp.visible) {
                ShapeRenderer.drawCircle(g, (x + 12).toFloat(), dotY, 6f, tint)
            } else {
                ShapeRenderer.drawCircleAlpha(g, (x + 12).toFloat(), dotY, 6f, ColorPalette.sliderFillColor, 1.5f)
            }

            val line1 = drawY + 3
            val line2 = line1 + font.lineHeight + 1

            val dist = player?.let { "${it.position().distanceTo(wp.center()).roundToInt()} m" }.orEmpty()
            // Room kept for the distance text plus an 8 px gap, taken from the name's width
            // budget.
            val labelWidth = if (dist.isEmpty()) 0 else getTextWidth(font, dist) + 8

            drawGuiText(
                g, font, WidgetDrawer.truncateText(font, wp.name, right - x - 30 - labelWidth),
                x + 22, line1, if (wp.visible) ColorPalette.textColor else ColorPalette.sliderFillColor,
            )

            val coords = "${wp.x}, ${wp.y}, ${wp.z}" +
                "  ·  ${WaypointManager.getDimensionName(wp.dimension)}"
            drawGuiText(
                g, font, WidgetDrawer.truncateText(font, coords, right - x - 30),
                x + 22, line2, ColorPalette.sliderFillColor,
            )

            if (dist.isNotEmpty()) {
                drawGuiText(g, font, dist, right - 8 - getTextWidth(font, dist), line1, ColorPalette.sliderTrackColor)
            }

            // Added in list order, so mouseClicked's firstOrNull picks the earliest matching row.
            hitRegions.add(wp to HitRegions.rowBox(x, drawY, right - x, ROW_HEIGHT, listTop, listBottom))

            if (hovered) g.requestCursor(Cursors.pointingHandCursor())
        }

        ShapeRenderer.disableScissor(g)
        // Drawn after the scissor is released so it isn't clipped with the rows.
        WidgetDrawer.drawScrollBar(g, right - 4f, listTop + 3f, listBottom - 3f, list.size.toFloat(), visibleRows.toFloat(), scrollOffset.toFloat(), 1f)
    }

    override fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The rows first, then the toolbar.
        val row = hitRegions.firstOrNull { HitRegions.contains(it.second, mouseX, mouseY) }
        if (row != null) {
            val wp = row.first

            // Plain click selects; clicking again clears.
            selectedWaypoint = if (wp === selectedWaypoint) null else wp
            return true
        }

        when (widgets.findRegionAt(mouseX, mouseY)) {
            "add" -> {
                // Consumes the click even when there is no player.
                val player = DelicateMod.mc.player ?: return true
                // The new waypoint becomes the selection straight away.
                selectedWaypoint = WaypointManager.addWaypoint(
                    nextWaypointName(), player.blockPosition(),
                )
                return true
            }

            "goto" -> {
                val wp = selectedWaypoint ?: return true
                // Maps the waypoint into the current dimension; a null result ends the action with
                // the click still consumed.
                val pos = WaypointManager.translatePosition(
                    wp,
                    WaypointManager.dimensionId,
                    crossDimensional = true,
                ) ?: return true
                // X and z come from the translated position, but y is the waypoint's own stored
                // height.
                BaritoneBridge.executeCommand("goto ${pos.x.roundToInt()} ${wp.y} ${pos.z.roundToInt()}")
                return true
            }

            "hide" -> {
                val wp = selectedWaypoint ?: return true
                wp.visible = !wp.visible
                // Persists the toggled flag; the selection stays on the same waypoint.
                WaypointManager.save()
                return true
            }

            "delete" -> {
                val wp = selectedWaypoint ?: return true
                WaypointManager.removeWaypoint(wp)
                // Cleared right away rather than waiting for the next render to notice the
                // removal.
                selectedWaypoint = null
                return true
            }
        }

        // Absorb misses inside the window bounds.
        return bounds.contains(mouseX, mouseY)
    }

    override fun mouseScrolled(bounds: WindowBounds, mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Returning false lets other handlers take wheel events outside the list.
        if (!widgets.containsPoint("list", mouseX, mouseY)) return false
        // A wheel delta of -1 raises the offset by one; toInt truncates, so deltas smaller than 1
        // in size change nothing.
        scrollOffset = (scrollOffset - scrollY.toInt()).coerceAtLeast(0)
        return true
    }

    private fun nextWaypointName(): String {
        // Checks names across all waypoints, not only the nearby list the window shows.
        val taken = WaypointManager.waypoints.mapTo(mutableSetOf()) { it.name }
        var i = 1
        // Picks the smallest free number: with Point 1 and Point 3 taken, the result is Point 2.
        while ("Point $i" in taken) i++
        return "Point $i"
    }
}
