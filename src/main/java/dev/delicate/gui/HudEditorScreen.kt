/*
 * Draws a movable, foldable side panel that lists the HUD elements from HudEditor, and turns
 * clicks, drags and scrolls on it into changes to those elements and to global HUD settings. Each
 * render call rebuilds hitZones and panelBounds from the current layout, and mouseClicked and
 * mouseScrolled test the mouse against them, so input is judged against the last frame drawn. The
 * panel position is kept in panelX/panelY and clamped on every render. dragPanel moves the panel
 * only while mouseClicked has stored a grab offset, and clearDrag removes that offset. A reset
 * needs two clicks inside a timed confirmation window.
 */
package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.min

object HudEditorScreen {
	/**
	 * Int.MIN_VALUE means the panel has never been placed, so the first render puts it 12 px from
	 * the right edge and centres it vertically.
	 */
	private var panelX = Int.MIN_VALUE
	private var panelY = Int.MIN_VALUE
	private var folded = false
	/**
	 * Offset of the grab point from the panel's top-left corner, set when a header drag starts;
	 * null means no drag is in progress.
	 */
	private var dragGrab: IntArray? = null

	/**
	 * Index of the first list row shown; render clamps it so the visible rows stay filled.
	 */
	private var scrollOffset = 0
	/**
	 * Clickable rectangles stored as x, y, width, height, keyed like "fold", "eye:<key>" or
	 * "row:<key>" and rebuilt on each render; mouseClicked takes the first match, so zones added
	 * earlier win where they overlap.
	 */
	private val hitZones: ArrayList<Pair<String, IntArray>> = ArrayList()
	/**
	 * Panel rectangle as x, y, width, height from the latest render, used to decide whether mouse
	 * events belong to the panel.
	 */
	private var panelBounds = IntArray(4)
	/**
	 * Millisecond time until which a second reset click performs the reset; 0 or any past time
	 * means no confirmation is pending.
	 */
	private var resetConfirmUntil = 0L

	fun clearDrag() {
        dragGrab = null
    }

	fun render(
        graphics: GuiGraphicsExtractor,
        mc: Font,
        width: Int,
        height: Int,
        mouseX: Int,
        mouseY: Int,
    ) {
        hitZones.clear()
        val headerH = 18
        val footerH = 15
        val pw = PANEL_WIDTH
        // Body is capped at 60% of the screen minus header and footer, but never below three rows;
        // e.g. 10 elements at height 480 give a cap of 288 - 33 = 255, so bodyH is 10 * 14 + 4 =
        // 144.
        val maxBody = (height * 0.6f).toInt() - headerH - footerH
        val maxBodyClamped = maxBody.coerceAtLeast(ROW_HEIGHT * 3)
        val bodyH = if (folded) 0 else min((HudEditor.elements.size * ROW_HEIGHT + 4), maxBodyClamped)
        val ph = headerH + (if (folded) 0 else bodyH + footerH)

        if (panelX == Int.MIN_VALUE) {
            panelX = width - pw - 12
            panelY = (height - ph) / 2
        }
        // Keeps a 2 px margin on every side; coerceAtLeast(2) stops the upper bound dropping below
        // the lower one on a screen smaller than the panel, where coerceIn would throw.
        panelX = panelX.coerceIn(2, (width - pw - 2).coerceAtLeast(2))
        panelY = panelY.coerceIn(2, (height - ph - 2).coerceAtLeast(2))
        val px = panelX
        val py = panelY
        panelBounds = intArrayOf(px, py, pw, ph)

        WidgetDrawer.drawShadowedBox(graphics, px, py, px + pw, py + ph, ColorPalette.getBlurRadius())
        val textY = py + (headerH - mc.lineHeight) / 2
        val iconSize = 9
        val gap = 5
        Icons.drawIcon(graphics, mc, '\ue1c1', px + 7, py + 4, ColorPalette.getPrimaryColor())
        drawGuiText(graphics, mc, "HUD", px + 7 + iconSize + gap, textY, ColorPalette.getTextColor())

        val btnY = py + 3
        val btnSize = 12
        val rightEdge = px + pw
        // Buttons are placed right to left starting 4 px inside the right edge, each 12 px wide
        // with a 1 px gap from bx--, so after the loop bx marks the left end of the button strip.
        var bx = rightEdge - 4
        // Each entry is key, icon and whether the button is drawn as active; reset counts as
        // active while its confirmation window is open.
        val buttons = listOf(
            Triple("fold", if (folded) '\ue06d' else '\ue070', false),
            Triple("reset", '\ue148', System.currentTimeMillis() < resetConfirmUntil),
            Triple("grid", '\ue0e9', GlobalSettings.hudGrid),
            Triple("snap", '\ue2b5', GlobalSettings.hudSnap),
        )
        for ((key, icon, active) in buttons) {
            bx -= btnSize
            val inside = mouseX in bx until (bx + btnSize) && mouseY in btnY until (btnY + btnSize)
            if (active) {
                ShapeRenderer.drawRoundedRectFloat(
                    graphics,
                    bx.toFloat(),
                    btnY.toFloat(),
                    (bx + btnSize).toFloat(),
                    (btnY + btnSize).toFloat(),
                    ColorPalette.getBlurStrength(),
                    if (key == "reset") ColorPalette.blendColor(ColorPalette.getWarnColor(), 64) else ColorPalette.getShadowColor(),
                )
            }
            WidgetDrawer.drawIconButton(
                graphics,
                mc,
                bx,
                btnY,
                btnSize,
                icon,
                if (inside) 1f else 0f,
                if (active) (if (key == "reset") ColorPalette.getWarnColor() else ColorPalette.getPrimaryColor()) else ColorPalette.getSliderFillColor(),
                if (key == "reset" && active) ColorPalette.getWarnColor() else ColorPalette.getTextColor(),
            )
            // Button zones are added before any row zones, so they are matched first.
            hitZones.add(key to intArrayOf(bx, btnY, btnSize, btnSize))
            if (inside) {
                graphics.requestCursor(Cursors.pointingHandCursor())
            }
            bx--
        }
        // The header left of the buttons acts as the drag handle
        if (mouseX in px until bx && mouseY in py until (py + headerH) && dragGrab == null) {
            graphics.requestCursor(Cursors.resizeAllCursor())
        }

        // A folded panel shows only its header, so no rows, row zones, scroll bar or footer are
        // produced.
        if (folded) return

        WidgetDrawer.drawVerticalRule(graphics, px, px + pw, py + headerH - 1)
        val listTop = py + headerH + 2
        // Number of whole rows that fit, e.g. bodyH 144 gives (144 - 4) / 14 = 10.
        val visible = (bodyH - 4) / ROW_HEIGHT
        // Supplies the upper scroll bound that mouseScrolled does not apply, so the last page
        // stays full; with 12 elements and 10 visible rows the offset is at most 2.
        scrollOffset = scrollOffset.coerceIn(0, (HudEditor.elements.size - visible).coerceAtLeast(0))
        // Clips rows that are only partly inside the list area.
        ShapeRenderer.enableScissor(graphics, px, listTop, px + pw, listTop + bodyH - 4)
        for (i in HudEditor.elements.indices) {
            val element = HudEditor.elements[i]
            val ey = listTop + (i - scrollOffset) * ROW_HEIGHT
            // Rows wholly outside the list are skipped and get no hit zones for this frame.
            if (ey + ROW_HEIGHT <= listTop || ey >= listTop + bodyH) continue
            val v = element.visibilityCheck.invoke()
            val isHover = HudEditor.isHovered(element)
            // The extra list-area check keeps the clipped part of a partly visible row from
            // counting as hovered.
            val inside = mouseX in px until (px + pw) && mouseY in ey until (ey + ROW_HEIGHT) &&
                mouseY in listTop until (listTop + bodyH - 4)
            val hoverAnim = Animations.animateToggle("hudrow" to element.key, inside, 22f)
            // The element HudEditor reports as hovered gets a solid highlight; other rows show an
            // animated hover fade.
            if (isHover) {
                ShapeRenderer.drawRoundedRectFloat(
                    graphics,
                    px + 3f,
                    ey.toFloat(),
                    (px + pw - 3).toFloat(),
                    (ey + ROW_HEIGHT).toFloat(),
                    ColorPalette.getBlurStrength(),
                    ColorPalette.getShadowColor(),
                )
            } else if (hoverAnim > 0.01f) {
                ShapeRenderer.drawRoundedRectFloat(
                    graphics,
                    px + 3f,
                    ey.toFloat(),
                    (px + pw - 3).toFloat(),
                    (ey + ROW_HEIGHT).toFloat(),
                    ColorPalette.getBlurStrength(),
                    ColorPalette.withAlpha(ColorPalette.getTooltipColor(), hoverAnim),
                )
            }
            val eyeSize = 9
            val eyeX = px + 6
            // The eye hover area ends at eyeX + 12 = px + 18, which matches the 18 px eye hit
            // zone.
            val eyeHover = inside && mouseX < eyeX + eyeSize + 3
            Icons.drawIcon(
                graphics,
                mc,
                if (v) '\ue0ba' else '\ue0bb',
                eyeX,
                ey + 2,
                if (eyeHover) ColorPalette.getTextColor() else if (v) ColorPalette.getPrimaryColor() else ColorPalette.getSliderKnobColor(),
            )
            // A scale label appears only away from 100%, e.g. "150%", and 4 px plus its width are
            // reserved on the right.
            val scaleText = if (element.scalePercent != 100) "${element.scalePercent}%" else ""
            val scaleLabelWidth = if (scaleText.isEmpty()) 0 else getTextWidth(mc, scaleText) + 4
            if (scaleText.isNotEmpty()) {
                drawGuiText(graphics, mc, scaleText, px + pw - 8 - scaleLabelWidth + 4, ey + (ROW_HEIGHT - mc.lineHeight) / 2, ColorPalette.getSliderFillColor())
            }
            // The name is truncated to the space left after the eye icon, padding and any scale
            // label.
            val labelMax = pw - 30 - scaleLabelWidth
            drawGuiText(
                graphics,
                mc,
                WidgetDrawer.truncateText(mc, element.displayName, labelMax),
                eyeX + eyeSize + gap,
                ey + (ROW_HEIGHT - mc.lineHeight) / 2,
                if (v || isHover) ColorPalette.getTextColor() else ColorPalette.getSliderFillColor(),
            )
            // The eye zone is added before the row zone, so a click in the row's first 18 px
            // toggles visibility instead of selecting the row.
            hitZones.add(("eye:${element.key}") to intArrayOf(px, ey, 18, ROW_HEIGHT))
            hitZones.add(("row:${element.key}") to intArrayOf(px, ey, pw, ROW_HEIGHT))
            if (inside) {
                graphics.requestCursor(Cursors.pointingHandCursor())
            }
        }
        ShapeRenderer.disableScissor(graphics)

        WidgetDrawer.drawScrollBar(
            graphics,
            (px + pw - 4).toFloat(),
            listTop.toFloat(),
            (listTop + bodyH - 4).toFloat(),
            HudEditor.elements.size.toFloat(),
            visible.toFloat(),
            scrollOffset.toFloat(),
            1f,
        )

        val footerY = py + ph - footerH
        // While a reset confirmation is pending, the footer shows this prompt in the warn colour
        // instead of a hint.
        var hint: String = "Click reset again to confirm"
        if (System.currentTimeMillis() >= resetConfirmUntil) {
            // Longest hint that fits the panel, falling back to the shortest one
            hint = HINTS.firstOrNull { getTextWidth(mc, it) <= pw - 12 } ?: HINTS.last()
        }
        WidgetDrawer.drawVerticalRule(graphics, px, px + pw, footerY)
        drawGuiText(
            graphics,
            mc,
            WidgetDrawer.truncateText(mc, hint, pw - 12),
            px + 6,
            footerY + (footerH - mc.lineHeight) / 2,
            if (System.currentTimeMillis() < resetConfirmUntil) ColorPalette.getWarnColor() else ColorPalette.getSliderFillColor(),
        )
    }

	/**
	 * Uses the same half-open bounds test as the click and scroll handlers.
	 */
	fun contains(mouseX: Double, mouseY: Double): Boolean {
        val b = panelBounds
        return mouseX >= b[0] && mouseX < b[0] + b[2] && mouseY >= b[1] && mouseY < b[1] + b[3]
    }

	/**
	 * Returns false outside the panel so the click can go elsewhere; any click inside is consumed,
	 * even one that hits no zone.
	 */
	fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val b = panelBounds
        if (mouseX < b[0] || mouseX >= b[0] + b[2] || mouseY < b[1] || mouseY >= b[1] + b[3]) {
            return false
        }
        HudEditor.clearContext()
        val zone = hitZones.firstOrNull { z ->
            val r = z.second
            mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]
        }?.first
        if (zone == "snap") {
            GlobalSettings.hudSnap = !GlobalSettings.hudSnap
        } else if (zone == "grid") {
            GlobalSettings.hudGrid = !GlobalSettings.hudGrid
        } else if (zone == "fold") {
            folded = !folded
        } else if (zone == "reset") {
            // A second click within RESET_CONFIRM_MS resets the layout and closes the window;
            // otherwise this click opens the window.
            if (System.currentTimeMillis() < resetConfirmUntil) {
                resetConfirmUntil = 0L
                HudEditor.resetLayout()
                ConfigManager.markDirty()
            } else {
                resetConfirmUntil = System.currentTimeMillis() + RESET_CONFIRM_MS
            }
        } else if (zone != null && zone.startsWith("eye:")) {
			val element = HudEditor.findElement(zone.removePrefix("eye:"))
            if (element != null) {
                // Passes the inverse of the current visibility to onToggle; elements without
                // onToggle stay unchanged, but the config is still marked dirty.
                element.onToggle?.invoke(!element.visibilityCheck.invoke())
            }
            ConfigManager.markDirty()
        } else if (zone != null && zone.startsWith("row:")) {
			val key = zone.removePrefix("row:")
            HudEditor.setHovered(HudEditor.findElement(key))
        } else if (mouseY < b[1] + 18 && button == 1) {
            dragGrab = intArrayOf((mouseX - b[0]).toInt(), (mouseY - b[1]).toInt())
        }
        if (zone == "snap" || zone == "grid") ConfigManager.markDirty()
        return true
    }

	/**
	 * Keeps the grab point under the cursor; bounds are enforced by the clamp in the next render.
	 */
	fun dragPanel(mouseX: Double, mouseY: Double): Boolean {
        val p = dragGrab ?: return false
        panelX = mouseX.toInt() - p[0]
        panelY = mouseY.toInt() - p[1]
        return true
    }

	fun mouseScrolled(mouseX: Double, mouseY: Double, amount: Double): Boolean {
        val b = panelBounds
        if (mouseX < b[0] || mouseX >= b[0] + b[2] || mouseY < b[1] || mouseY >= b[1] + b[3]) {
            return false
        }
        // Truncates the scroll amount, so amounts between -1 and 1 do nothing; the upper limit is
        // applied in the next render.
        scrollOffset = (scrollOffset - amount.toInt()).coerceAtLeast(0)
        return true
    }

	private const val ROW_HEIGHT = 14

	private const val RESET_CONFIRM_MS = 3000L

	private const val PANEL_WIDTH = 128

	private val HEADER_HEIGHT = 18

	private val FOOTER_HEIGHT = 15

	/**
	 * Ordered from longest to shortest, because render takes the first hint that fits the panel
	 * width.
	 */
	private val HINTS: List<String> = listOf(
        "Scroll: size  \u00b7  Alt: no snap  \u00b7  Arrows: nudge", "Scroll: size \u00b7 Alt: no snap \u00b7 Arrows: nudge", "Scroll: size  \u00b7  Alt: no snap", "Scroll: size \u00b7 Alt: no snap",
        "Scroll to resize",
    )
}
