package dev.delicate.gui.settings

import dev.delicate.gui.Panel
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.setting.EnumSetting
import dev.delicate.render.Render2D

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * The one handler for enum settings: a plain click advances to the next value,
 * right-click steps back (both wrap). The panel's Page switch instead shows arrows
 * and page dots, and the clicked half of the row decides the direction.
 */
class ChoiceRow(setting: EnumSetting) : SettingRow<EnumSetting>(setting) {

    /** A setting named Page with more than one value is drawn as a page switch. */
    private val isPage get() = setting.name == "Page" && setting.values.size > 1

    /**
     * The page switch is at least lineHeight + 7 tall so the dots, drawn 2.5 px above the bottom,
     * clear the label.
     */
    override fun height(host: RowHost): Int =
        if (isPage) maxOf(Panel.SETTING_HEIGHT, host.font.lineHeight + 7) else Panel.SETTING_HEIGHT

    override fun paint(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        if (isPage) drawPage(host, context, x, y, w, h, mx, my) else drawOptions(host, context, x, y, w, h)
    }

    override fun click(host: RowHost, x: Int, y: Int, w: Int, mx: Double, my: Double, button: Int) {
        // On the page switch the clicked half picks the direction for any button. Elsewhere only
        // button 3 steps back.
        val back = if (isPage) mx < x + w / 2.0 else button == 3
        val n = setting.values.size
        // Adding n before the modulo wraps backward: with 3 values, 0 steps to 2.
        if (back) setting.value = (setting.value - 1 + n) % n else setting.next()
    }

    /** The page switch: arrows at the edges, centered value, page dots below. */
    private fun drawPage(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, mx: Double, my: Double) {
        val tr = host.font
        val hovered = mx >= x && mx < x + w && my >= y && my < y + h
        val left = hovered && mx < x + w / 2
        val label = setting.current
        context.drawFontShadow(tr, label, x + (w - fontWidth(tr, label)) / 2, y + (h - tr.lineHeight) / 2 - 1, Ui.textPrimary)
        val arrowY = y + (h - 9) / 2 - 1
        Icons.draw(context, tr, '\ue06e', x + 9 - 2, arrowY, if (hovered && left) Ui.accent else RowKit.textDim)
        Icons.draw(context, tr, '\ue06f', x + w - 8 - 9 + 1, arrowY,
            if (hovered && !left) Ui.accent else RowKit.textDim)
        val count = setting.values.size
        val gap = 4f
        val dot = 2f
        // Centers the dot strip. For 4 dots it spans 4 × 2 + 3 × 4 = 20 px and starts (w - 20) / 2
        // in.
        var dx = x + (w - (count * dot + (count - 1) * gap)) / 2f
        val dy = y + h - 2.5f
        for (i in 0 until count) {
            val on = i == setting.value
            // The current page's dot is drawn 0.6 larger.
            Render2D.disc(context, dx + dot / 2f, dy, if (on) dot + 0.6f else dot,
                if (on) Ui.accent else Ui.alpha(Ui.text, 56))
            dx += dot + gap
        }
        if (hovered) context.requestCursor(Cursors.HAND)
    }

    /** Plain settings: name, then the right-aligned value with a tiny arrow hint. */
    private fun drawOptions(host: RowHost, context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int) {
        val tr = host.font
        val textY = y + (h - tr.lineHeight) / 2
        val arrowX = x + w - 8 - 9 + 2
        // The value is cut to 45% of the row width so the name keeps room.
        val shown = Widgets.fitHead(tr, setting.current, (w * 0.45f).toInt())
        // The arrow is drawn only when name, value and arrow all fit on the row.
        val withArrow = x + 9 + fontWidth(tr, setting.name) + 6 + fontWidth(tr, shown) <= arrowX - 1
        // Without the arrow, the value moves right to the row's 8 px inset.
        val valueRight = if (withArrow) arrowX - 1 else x + w - 8
        val valueX = valueRight - fontWidth(tr, shown)
        RowKit.drawName(context, tr, setting.name, x, textY, valueX - 6, hover, host.highlighted(setting))
        context.drawFontShadow(tr, shown, valueX, textY,
            Ui.mix(Ui.accent, Ui.accentHover, hover))
        if (withArrow) {
            Icons.draw(context, tr, '\ue06f', arrowX, y + (h - 9) / 2,
                Ui.fade(Ui.accent, 0.5f + 0.5f * hover))
        }
    }
}
