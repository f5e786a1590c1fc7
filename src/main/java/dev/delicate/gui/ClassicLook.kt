package dev.delicate.gui

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.drawFontShadowMono
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.font.monoWidth
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.module.Module
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.Binds
import dev.delicate.module.setting.ModColor
import dev.delicate.render.Render2D
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * "Classic" panel rendering style: flat panels with a gradient header, tinted module rows and
 * a bordered search field. Colors come from [GlobalSettings] and [GuiTheme].
 */
internal object ClassicLook {

    /**
     * Packs the components as 0xAARRGGBB; the components and alpha are expected to be 0..255,
     * since nothing here masks them.
     */
    private fun argb(c: ModColor, alpha: Int = c.a): Int =
        (alpha shl 24) or (c.r shl 16) or (c.g shl 8) or c.b

    /**
     * Scales each RGB channel, clamped to 0..255, so a factor above 1 lightens: r=100 at 1.7 gives
     * 170, r=200 gives 255. Alpha defaults to opaque and ignores the color's own alpha.
     */
    private fun darken(c: ModColor, factor: Float, alpha: Int = 255): Int {
        val r = (c.r * factor).toInt().coerceIn(0, 255)
        val g = (c.g * factor).toInt().coerceIn(0, 255)
        val b = (c.b * factor).toInt().coerceIn(0, 255)
        return (alpha shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** Root-setting card fill — the background color, slightly translucent. */
    val CARD_BG get() = argb(GlobalSettings.backgroundColor, 230)

    /** Root-setting card outline — the theme's border color. */
    val CARD_BORDER get() = argb(GuiTheme.border, 180)

    /** Settings-strip fill: the background color lifted lighter. */
    val SETTINGS_BG get() = darken(GlobalSettings.backgroundColor, 1.7f, 242)

    /** Hovered module row — the theme's hover color, translucent. */
    private val ROW_HOVER get() = argb(GuiTheme.hover, 154)

    /** Enabled module row — solid theme enabled color. */
    private val ROW_ENABLED get() = argb(GuiTheme.enabled, 255)

    /** Panel header gradient — the theme's header color fading darker. */
    private val HEADER_TOP get() = argb(GuiTheme.header, 255)
    /**
     * Opaque bottom of the header gradient, at 55% of the header color's brightness.
     */
    private val HEADER_BOT get() = darken(GuiTheme.header, 0.55f)

    /** Accent rule under the header. */
    private val HEADER_LINE get() = darken(GuiTheme.accent, 0.75f)

    /** Text colors: full, off and dim. */
    val TEXT get() = argb(GlobalSettings.textColor, 255)
    /**
     * The off and dim text shades are always opaque, whatever alpha the text color has.
     */
    val TEXT_OFF get() = darken(GlobalSettings.textColor, 0.55f)
    val TEXT_DIM get() = darken(GlobalSettings.textColor, 0.35f)

    /** Search field box: translucent background with a theme border. */
    private val SEARCH_BG get() = argb(GlobalSettings.backgroundColor, 102)
    private val SEARCH_BORDER get() = argb(GuiTheme.border, 255)

    /** Search field text: the text color, slightly darkened. */
    val SEARCH_TEXT get() = darken(GlobalSettings.textColor, 0.8f)

    /** Top-bar gradient: the background color lifted lighter at the top. */
    val BAR_TOP get() = darken(GlobalSettings.backgroundColor, 2.5f, 242)
    val BAR_BOT get() = argb(GlobalSettings.backgroundColor, 242)

    /** Active tab gradient in the accent color. */
    val TAB_TOP get() = argb(GuiTheme.accent, 255)
    val TAB_BOT get() = darken(GuiTheme.accent, 0.6f)

    /** Hovered tab gradient in the theme hover color. */
    val TAB_HOVER_TOP get() = argb(GuiTheme.hover, 255)
    val TAB_HOVER_BOT get() = darken(GuiTheme.hover, 0.55f)

    /** Panel header: title with the module count, brightened on hover. */
    fun header(
        context: GuiGraphicsExtractor, tr: Font, panel: Panel,
        x: Int, y: Int, w: Int, h: Int, radius: Int,
        folded: Boolean, count: Int, hovered: Boolean, hover: Float, grabbable: Boolean
    ) {
        // At full hover the top moves 6% toward opaque white (-0x1 is 0xFFFFFFFF).
        val top = Render2D.lerpArgb(HEADER_TOP, -0x1, 0.06f * hover)
        // Corner mask: all four corners when folded, the top pair when open.
        Render2D.roundedGradient(context, x, y, x + w, y + h, radius, top, HEADER_BOT, if (folded) 0b1111 else 0b0011)
        // One-pixel accent rule along the header's bottom, inset a pixel each side, only while the
        // panel is open.
        if (!folded) Render2D.rect(context, x + 1, y + h - 1, x + w - 1, y + h, HEADER_LINE)
        // Integer centering: h=14 and lineHeight 9 put the text 2px down.
        val textY = y + (h - tr.lineHeight) / 2
        val countText = count.toString()
        val countX = x + w - 6 - fontWidth(tr, countText)
        val title = panel.category.displayName
        // The count shows only if the whole title fits between the 7px left pad and a 6px gap
        // before the count. Otherwise the title gets the full width and is cut by fitHead.
        val showCount = fontWidth(tr, title) <= (countX - 6) - (x + 7)
        drawFontShadow(context, tr, Widgets.fitHead(tr, title, (if (showCount) countX - 6 else x + w - 6) - (x + 7)), x + 7, textY, TEXT)
        if (showCount) {
            drawFontShadow(context, tr, countText, countX, textY, Render2D.scaleAlpha(TEXT, 0.55f))
        }
        if (hovered && grabbable) context.requestCursor(Cursors.MOVE)
    }

    /** Module row: enabled and hover fills, the expand mark, the bind label when it fits, and the name. */
    fun moduleRow(
        context: GuiGraphicsExtractor, tr: Font, module: Module,
        x: Int, rowY: Int, w: Int, h: Int, hover: Float, on: Float,
        expanded: Boolean, hovered: Boolean, clickable: Boolean, bindClash: Boolean
    ) {
        // Near-zero animation values skip the fill entirely.
        if (on > 0.002f) Render2D.rect(context, x, rowY, x + w, rowY + h, Render2D.scaleAlpha(ROW_ENABLED, on))
        // A fully enabled row keeps only 55% of the hover fill, so hover does not wash out the
        // enabled color.
        if (hover > 0.002f) Render2D.rect(context, x, rowY, x + w, rowY + h, Render2D.scaleAlpha(ROW_HOVER, hover * (1f - 0.45f * on)))
        val ty = rowY + (h - tr.lineHeight) / 2
        val lit = maxOf(on, hover)
        var rightEdge = x + w - 6
        // Expanded rows always show the mark; collapsed ones fade it in with hover.
        val markShown = maxOf(hover, if (expanded) 1f else 0f)
        if (module.visibleSettings().isNotEmpty() && markShown > 0.01f) {
            val mark = if (expanded) "-" else "+"
            rightEdge -= monoWidth(tr, mark)
            drawFontShadowMono(context, tr, mark, rightEdge, ty, Render2D.scaleAlpha(Render2D.lerpArgb(TEXT_DIM, TEXT, lit), markShown))
            rightEdge -= 4
        }
        val bind = module.bind
        // A missing ClickGuiModule instance makes the option read as null, which still shows
        // binds.
        if (bind != null && bind.isBound() && (ClickGuiModule.instance?.showBinds?.value != false)) {
            val keyText = Binds.label(bind.value)
            val keyW = fontWidth(tr, keyText)
            // The bind label is dropped rather than squeezed when the full name plus an 8px gap
            // would not fit beside it.
            if (fontWidth(tr, module.name) + 8 <= rightEdge - keyW - (x + 7)) {
                drawFontShadow(context, tr, keyText, rightEdge - keyW, ty,
                    if (bindClash) Ui.warning else Render2D.lerpArgb(TEXT_DIM, TEXT_OFF, lit))
                rightEdge -= keyW + 4
            }
        }
        // The name slides up to 3px right on hover and is cut to stay 2px clear of the mark or
        // bind.
        val tx = x + 7 + (3f * hover).toInt()
        drawFontShadow(context, tr, Widgets.fitHead(tr, module.name, rightEdge - tx - 2), tx, ty,
            Render2D.lerpArgb(TEXT_OFF, TEXT, lit))
        if (hovered && clickable) context.requestCursor(Cursors.HAND)
    }

    /** Search field — shadowed box with a theme border, the focus glow lerping toward the accent. */
    fun field(context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, glow: Float) {
        // Half the height as the radius gives pill-shaped ends.
        val radius = h / 2
        // The shadow goes first so the box and outline paint over it.
        Render2D.roundedShadow(context, x, y, x + w, y + h, radius, SHADOW)
        Render2D.roundedRect(context, x, y, x + w, y + h, radius, SEARCH_BG)
        Render2D.roundedOutline(context, x, y, x + w, y + h, radius,
            Render2D.lerpArgb(SEARCH_BORDER, Ui.accent, glow))
    }

    /** Shadow color for fields. */
    const val SHADOW = 0x70000000.toInt()
}
