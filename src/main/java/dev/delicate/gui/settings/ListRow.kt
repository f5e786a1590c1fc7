/*
 * Draws an entity-list setting as a row that starts collapsed at one setting height and, once
 * expanded, stacks a header, a filter line, an All/None line and up to ROWS match lines. paint,
 * click and scroll share one fixed layout by row index (0 header, 1 filter, 2 actions, 3 and on
 * list entries), so any layout change must be mirrored in all three. setting.scroll is the shared
 * list offset; paint and scroll clamp it to the current matches, and click reads it to map a row
 * to an entry. Filter text is edited through the retained TextRow for setting.filter, so its edit
 * state survives panel rebuilds.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.EntityTypes
import dev.delicate.gui.Panel
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.setting.EntityListSetting
import dev.delicate.render.Render2D
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.sign

/**
 * A collapsed-by-default filtered multi-picker over the entity types of the
 * setting's kind: it shows how many are selected, and expands into a filter
 * line, All/None, and a scrollable list of matches.
 */
class ListRow(setting: EntityListSetting) : SettingRow<EntityListSetting>(setting) {
    var expanded = false

    private fun matches() = EntityTypes.matching(setting.kind, setting.filter.value)

    /** The filter is an ordinary text row; share its edit machinery. */
    private val filterRow: TextRow get() = SettingRows.of(setting.filter) as TextRow

    /**
     * Header, filter and actions take three rows, and the list always takes 1 to ROWS more: zero
     * matches gives 4 rows (one "No match" line), and 20 matches gives 11.
     */
    override fun height(host: RowHost): Int =
        if (!expanded) Panel.SETTING_HEIGHT else Panel.SETTING_HEIGHT * (2 + 1 + matches().size.coerceIn(1, ROWS))

    /**
     * Caps the hover background to the header strip, so expanded content is never tinted.
     */
    override fun labelHeight(height: Int): Int = minOf(height, Panel.SETTING_HEIGHT)

    override fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        val tr = host.font
        val rh = Panel.SETTING_HEIGHT
        val fh = tr.lineHeight
        val chev = 9
        val pad = 8

        // Header: name + selection count + chevron. The count is right-aligned
        // and the name is clipped on the right so a long setting name can never
        // slide under it.
        val labelY = y + (rh - fh) / 2
        // Lays out right to left: chevron, then the count 2px before it, then the name clipped 6px
        // before the count.
        val chevX = x + w - pad - chev + 2
        val summary = "${setting.value.size} selected"
        val sumW = fontWidth(tr, summary)
        val sumX = chevX - 2 - sumW
        val nameRight = sumX - 6
        RowKit.drawName(context, tr, setting.name, x, labelY, nameRight, hover, host.highlighted(setting))
        drawFontShadow(context, tr, summary, sumX, labelY, if (setting.value.isEmpty()) RowKit.textDim else Ui.accent)
        Icons.draw(
            context, tr, if (expanded) '\ue06d' else '\ue06f',
            chevX, y + (rh - chev) / 2,
            Ui.mix(RowKit.textDim, RowKit.textOn, hover),
        )
        if (!expanded) return

        // Filter (clickable, editable) - an ordinary text row.
        filterRow.draw(host, context, x, y + rh, w, mx, my)
        val actionsY = y + rh * 2
        val actionY = actionsY + (rh - fh) / 2
        val half = x + w / 2
        val onActions = my >= actionsY && my < actionsY + rh && mx >= x && mx < x + w
        drawFontShadow(context, tr, "All", x + 9, actionY, if (onActions && mx < half) Ui.accent else RowKit.setText)
        drawFontShadow(
            context, tr, "None", x + w - pad - fontWidth(tr, "None"), actionY,
            if (onActions && mx >= half) Ui.accent else RowKit.setText,
        )
        val matches = matches()
        // The filter can shrink the matches between frames, so scroll is clamped before use; with
        // 10 matches the offset stays within 0..2.
        setting.scroll = setting.scroll.coerceIn(0, (matches.size - ROWS).coerceAtLeast(0))
        val listY = actionsY + rh
        val shown = matches.size.coerceIn(1, ROWS)
        for (row in 0 until shown) {
            val ry = listY + row * rh
            val ty = ry + (rh - fh) / 2
            // Because shown is at least 1, a null entry here only happens when nothing matches.
            val entry = matches.getOrNull(setting.scroll + row)
            if (entry == null) {
                drawFontShadow(context, tr, "No match", x + 9, ty, RowKit.textDim)
                continue
            }
            val on = setting.contains(entry.id)
            val rowHover = my >= ry && my < ry + rh && mx >= x && mx < x + w
            if (rowHover) Render2D.fill(context, x + 5f, ry.toFloat(), (x + w - 3).toFloat(), (ry + rh).toFloat(), Ui.hoverOverlay)
            val box = rh - 7
            val boxX = x + w - pad - box
            Widgets.checkbox(context, tr, boxX, ry + (rh - box) / 2, box, if (on) 1f else 0f, if (rowHover) 1f else 0f)
            RowKit.drawNameColored(context, tr, entry.name, x, ty, boxX - 6, if (on || rowHover) RowKit.textOn else RowKit.textDim)
        }
        // A scrollbar appears only when matches overflow the ROWS visible lines.
        if (matches.size > ROWS) {
            Widgets.scrollbar(context, x + w - 3f, listY, listY + shown * rh, matches.size, ROWS.toFloat(), setting.scroll, 1f, 1.5f)
        }
    }

    /** The 0-based row index (of the collapsed height) under [my]. */
    private fun rowAt(y: Int, my: Double) = ((my - y).toInt()) / Panel.SETTING_HEIGHT

    /**
     * rowAt gives the layout index, so 0 toggles expansion, 1 starts filter editing, 2 runs
     * All/None and 3 and on toggle the entry at scroll + row - 3.
     */
    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) {
        when (val row = rowAt(y, my)) {
            0 -> expanded = !expanded
            1 -> filterRow.edit(host)
            2 -> {
                val all = matches().map { it.id }
                // All adds every current match; None removes only current matches, so selections
                // hidden by the filter are kept.
                setting.value = if (mx < x + w / 2) setting.value + all else setting.value - all.toSet()
            }
            else -> matches().getOrNull(setting.scroll + row - 3)?.let { setting.toggle(it.id) }
        }
    }

    override fun scroll(x: Int, y: Int, w: Int, mx: Double, my: Double, vertical: Double): Boolean {
        // Returns false over the header, filter and actions, leaving the event unhandled there.
        if (!expanded || rowAt(y, my) < 3) return false
        val max = (matches().size - ROWS).coerceAtLeast(0)
        // sign turns any wheel amount into one entry per event; a positive value moves the list
        // up.
        setting.scroll = (setting.scroll - vertical.sign.toInt()).coerceIn(0, max)
        return true
    }

    private companion object {
        /**
         * Most list lines shown at once; it also sets the scroll range and the expanded height.
         */
        const val ROWS = 8
    }
}
