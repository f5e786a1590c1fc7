package dev.delicate.gui

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.kit.Anim
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.render.Render2D
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * The HUD layout panel beside the editor canvas. Rounded panel with a header of icon toggles:
 * fold, reset (two-step armed confirm), and the grid / snap toggles. Folding shrinks it to the
 * header alone. Rows show an eye icon, the element title and a size badge when off-default.
 */
internal object HudPanel {
    private const val PANEL_W = 128
    private const val PANEL_HEADER = 18
    private const val PANEL_ROW = 14
    private const val PANEL_FOOTER = 15

    /**
     * Int.MIN_VALUE means "not placed yet"; the first render docks the panel 12 px from the right
     * edge, vertically centred.
     */
    private var panelX = Int.MIN_VALUE
    private var panelY = Int.MIN_VALUE
    /** Collapsed to the header alone — no scroll list. */
    private var panelFolded = false
    private var panelDrag: IntArray? = null
    private var panelScroll = 0
    private val panelZones = ArrayList<Pair<String, IntArray>>() // action -> rect (row clicks too)
    private var panelBox = intArrayOf(0, 0, 0, 0)

    // Reset arms on the first click and fires on a second click within the arming window.
    private var resetArmedUntil = 0L

    // Footer hints — the first one that fits the panel width is shown, otherwise the last.
    private val HINTS = listOf(
        "Scroll: size  \u00b7  Alt: no snap  \u00b7  Arrows: nudge",
        "Scroll: size \u00b7 Alt: no snap \u00b7 Arrows: nudge",
        "Scroll: size  \u00b7  Alt: no snap",
        "Scroll: size \u00b7 Alt: no snap",
        "Scroll to resize",
    )
    private const val RESET_ARM_MS = 3000L

    /** Ends any panel drag in progress. */
    fun endDrag() {
        panelDrag = null
    }

    fun render(context: GuiGraphicsExtractor, tr: Font, vw: Int, vh: Int, mx: Int, my: Int) {
        panelZones.clear()
        // The list grows with the element table but caps at ~60% of the screen; anything past
        // that scrolls. Folded collapses it to the header alone.
        val w = PANEL_W
        // Example: vh = 480 gives 288 - 18 - 15 = 255 px for the list, never below three rows
        // (42).
        val listMax = ((vh * 0.6f).toInt() - PANEL_HEADER - PANEL_FOOTER).coerceAtLeast(PANEL_ROW * 3)
        // The extra 4 px is padding; visible rows, scissor and scrollbar all use listH - 4.
        val listH = if (panelFolded) 0 else minOf(HudEditor.all.size * PANEL_ROW + 4, listMax)
        val h = PANEL_HEADER + (if (panelFolded) 0 else listH + PANEL_FOOTER)
        if (panelX == Int.MIN_VALUE) {
            panelX = vw - w - 12
            panelY = (vh - h) / 2
        }
        // coerceAtLeast(2) keeps the upper bound no lower than 2, so coerceIn gets a valid range
        // even when the screen is narrower or shorter than the panel.
        panelX = panelX.coerceIn(2, (vw - w - 2).coerceAtLeast(2))
        panelY = panelY.coerceIn(2, (vh - h - 2).coerceAtLeast(2))
        val x = panelX
        val y = panelY
        panelBox = intArrayOf(x, y, w, h)

        Widgets.panel(context, x, y, x + w, y + h, Ui.radius)

        // Header: icon + title left, action icons right.
        val my0 = y + (PANEL_HEADER - tr.lineHeight) / 2
        Icons.draw(context, tr, '\ue1c1', x + 7, y + 4, Ui.accent)
        drawFontShadow(context, tr, "HUD", x + 7 + 9 + 5, my0, Ui.textPrimary)
        val size = 12
        // Right-to-left: fold, reset, grid, snap — each its own hit target; a lit icon = on.
        val gap = 1
        // Icons are laid out right to left: each step subtracts the icon size, then the gap; fold
        // sits at x + 112..x + 124.
        var bx = x + w - 4
        listOf(
            Triple("fold", if (panelFolded) '\ue06d' else '\ue070', false),
            Triple("reset", '\ue148', System.currentTimeMillis() < resetArmedUntil),
            Triple("grid", '\ue0e9', GlobalSettings.hudGrid),
            Triple("snap", '\ue2b5', GlobalSettings.hudSnap),
        ).forEach { (key, icon, on) ->
            bx -= size
            val hot = mx in bx..<(bx + size) && my in (y + 3)..<(y + 3 + size)
            val tone = if (on) (if (key == "reset") Ui.danger else Ui.accent) else Ui.textTertiary
            if (on) Render2D.fillRounded(context, bx.toFloat(), y + 3f, (bx + size).toFloat(), (y + 3 + size).toFloat(), Ui.controlRadius, if (key == "reset") Ui.alpha(Ui.danger, 64) else Ui.accentSoft)
            Widgets.iconButton(context, tr, bx, y + 3, size, icon, if (hot) 1f else 0f, tone, if (on && key == "reset") Ui.danger else Ui.textPrimary)
            panelZones += key to intArrayOf(bx, y + 3, size, size)
            if (hot) context.requestCursor(Cursors.HAND)
            bx -= gap
        }
        // After the loop bx is left of the last icon, so only the bare header area shows the move
        // cursor.
        if (mx in x..<bx && my in y..<(y + PANEL_HEADER) && panelDrag == null) context.requestCursor(Cursors.MOVE)
        // Folded returns before any row zones are added, so only header clicks are possible.
        if (panelFolded) return

        Widgets.separator(context, x, x + w, y + PANEL_HEADER - 1)

        // Element list — a scrollable list of rows: eye, title, size badge.
        val lx = x
        val listTop = y + PANEL_HEADER + 2
        val n = HudEditor.all.size
        // Example: listH = 116 gives (116 - 4) / 14 = 8 full rows.
        val visible = (listH - 4) / PANEL_ROW
        // Upper clamp lives here because scrolled() only clamps at 0; with 20 elements and 8
        // visible rows, scroll stays within 0..12.
        panelScroll = panelScroll.coerceIn(0, (n - visible).coerceAtLeast(0))
        Render2D.pushScissor(context, lx, listTop, lx + w, listTop + listH - 4)
        HudEditor.all.forEachIndexed { i, el ->
            val min = i - panelScroll
            val ry = listTop + min * PANEL_ROW
            if (ry + PANEL_ROW <= listTop || ry >= listTop + listH) return@forEachIndexed
            val on = el.isShown()
            val isSel = HudEditor.isSelected(el)
            // Hover is limited to the clipped list area, so a row half hidden by the scissor
            // reacts only where it is drawn.
            val hot = mx in lx..<(lx + w) && my in ry..<(ry + PANEL_ROW) && my >= listTop && my < listTop + listH - 4

            // Row background: a hover wash fading in, the accent wash when selected.
            val hv = Anim.bool(("hudrow" to el.id), hot, 22f)
            if (isSel) Render2D.fillRounded(context, lx + 3f, ry.toFloat(), lx + w - 3f, (ry + PANEL_ROW).toFloat(), Ui.controlRadius, Ui.accentSoft)
            else if (hv > 0.01f) Render2D.fillRounded(context, lx + 3f, ry.toFloat(), lx + w - 3f, (ry + PANEL_ROW).toFloat(), Ui.controlRadius, Ui.fade(Ui.hoverOverlay, hv))
            // Eye icon toggles visibility
            val eyeX = lx + 6
            // Eye hover ends at lx + 18, matching the 18-wide eye zone.
            val eyeHot = hot && mx < eyeX + 9 + 3
            Icons.draw(context, tr, if (on) '\ue0ba' else '\ue0bb', eyeX, ry + 2, if (eyeHot) Ui.textPrimary else if (!on) Ui.textDisabled else Ui.accent)
            // Size badge on the right — only off-default shows
            val pctStr = if (el.percent != 100) "${el.percent}%" else ""
            val pctW = if (pctStr.isEmpty()) 0 else fontWidth(tr, pctStr) + 4
            // pctW includes 4 px of padding, so the badge text ends at lx + w - 8.
            if (pctStr.isNotEmpty()) drawFontShadow(context, tr, pctStr, lx + w - 8 - pctW + 4, ry + (PANEL_ROW - tr.lineHeight) / 2, Ui.textTertiary)
            // Title, head-fitted to the space left beside the eye and the size badge.
            val nameCol = if (on || isSel) Ui.textPrimary else Ui.textTertiary
            // Example: w = 128 and no badge leave 98 px for the title.
            val label = Widgets.fitHead(tr, el.displayName, w - 6 - 24 - pctW)
            drawFontShadow(context, tr, label, eyeX + 9 + 5, ry + (PANEL_ROW - tr.lineHeight) / 2, nameCol)
            // Eye zone: toggle visibility; rest of row: toggle selection
            (("eye:" + el.id) to intArrayOf(lx, ry, 18, PANEL_ROW)).also { panelZones += it }
            (("row:" + el.id) to intArrayOf(lx, ry, w, PANEL_ROW)).also { panelZones += it }
            if (hot) context.requestCursor(Cursors.HAND)
        }
        Render2D.popScissor(context)
        Widgets.scrollbar(context, lx + w - 4f, listTop, listTop + listH - 4, n, visible, panelScroll, 1f)
        // Footer: hint that fits the width (the reset confirm while armed). A top divider.
        val hintText = when {
            System.currentTimeMillis() < resetArmedUntil -> "Click reset again to confirm"
            else -> HINTS.firstOrNull { fontWidth(tr, it) <= w - 12 } ?: HINTS.last()
        }
        val footY = y + h - PANEL_FOOTER
        Widgets.separator(context, x, x + w, footY)
        drawFontShadow(context, tr, Widgets.fitHead(tr, hintText, w - 12), x + 6, footY + (PANEL_FOOTER - tr.lineHeight) / 2,
            if (System.currentTimeMillis() < resetArmedUntil) Ui.danger else Ui.textTertiary)
    }

    /** Whether the panel covers this point (so the canvas shouldn't start an element drag). */
    fun contains(mx: Double, my: Double): Boolean {
        val b = panelBox
        return mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]
    }

    /** Panel header/row clicks. Returns whether the click landed on the panel. */
    fun clicked(mx: Double, my: Double, button: Int): Boolean {
        val b = panelBox
        // Any click inside the panel is consumed, even one on no zone, so it never reaches the
        // canvas.
        if (!(mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3])) return false
        HudEditor.closeMenu()
        // Zones come from the last render, in the order drawn: header icons first, then each row's
        // eye before its row.
        val hit = panelZones.firstOrNull { mx >= it.second[0] && mx < it.second[0] + it.second[2] && my >= it.second[1] && my < it.second[1] + it.second[3] }?.first
        when (hit) {
            "snap" -> GlobalSettings.hudSnap = !GlobalSettings.hudSnap
            "grid" -> GlobalSettings.hudGrid = !GlobalSettings.hudGrid
            "fold" -> panelFolded = !panelFolded
            "reset" -> if (System.currentTimeMillis() < resetArmedUntil) {
                resetArmedUntil = 0L
                HudEditor.resetLayout()
                ConfigManager.markDirty()
            } else resetArmedUntil = System.currentTimeMillis() + RESET_ARM_MS
            null -> {
                // Right-drag on the header moves the panel.
                if (my < b[1] + PANEL_HEADER && button == 1) panelDrag = intArrayOf((mx - b[0]).toInt(), (my - b[1]).toInt())
            }
            else -> {
                val act = hit
                when {
                    act.startsWith("eye:") -> HudEditor.element(act.removePrefix("eye:"))?.let { e ->
                        e.setShown?.invoke(!e.isShown())
                    }.also { ConfigManager.markDirty() }
                    act.startsWith("row:") -> HudEditor.toggleSelected(HudEditor.element(act.removePrefix("row:")))
                }
            }
        }
        // Persist any toggle change
        if (hit == "snap" || hit == "grid") ConfigManager.markDirty()
        return true
    }

    /** Panel drag. Returns whether the drag was the panel's. */
    fun dragged(mx: Double, my: Double): Boolean {
        val d = panelDrag ?: return false
        // No clamping here; the next render pulls the panel back on screen.
        panelX = mx.toInt() - d[0]
        panelY = my.toInt() - d[1]
        return true
    }

    /** Wheel over the panel list scrolls it; wheel elsewhere is left to the canvas. */
    fun scrolled(mx: Double, my: Double, vertical: Double): Boolean {
        val b = panelBox
        if (!(mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3])) return false
        // Wheel up (positive) scrolls toward the top, one row per whole notch; toInt() truncates,
        // so a delta below 1 does not scroll.
        panelScroll = (panelScroll - vertical.toInt()).coerceAtLeast(0)
        return true
    }
}
