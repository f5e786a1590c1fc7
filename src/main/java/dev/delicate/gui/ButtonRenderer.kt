/*
 * Turns theme and global-setting colors into packed ARGB ints and draws three widgets from them: a
 * header row with a name and a count, a module row with animated enabled and hover fills, an
 * expand marker, a key bind label and a name, and a rounded track. Every color property is a
 * getter that rebuilds its value on each read, so a changed theme shows on the next draw. The
 * callers' progress floats drive the blends: 0 gives the resting color and 1 the full hover or
 * enabled look.
 */
package dev.delicate.gui

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.drawText
import dev.delicate.gui.font.getPlainTextWidth
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.ThemeColors.INSTANCE as ThemeColors
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.Module
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.max

/**
 * @suppress
 */
object ButtonRenderer {
    /**
     * Shifts each channel into place without clamping, so every component must already be in
     * 0..255 or it bleeds into the next channel; alpha defaults to the color's own alpha.
     */
    private fun colorWithAlpha(color: ModColor, alpha: Int = color.alpha): Int =
        (alpha shl 24) or (color.red shl 16) or (color.green shl 8) or color.blue

    /**
     * 按比例缩放颜色的 RGB 分量。
     */
    private fun colorScaled(color: ModColor, scale: Float, alpha: Int = 255): Int =
        (alpha shl 24) or
            (((color.red * scale).toInt().coerceIn(0, 255)) shl 16) or
            (((color.green * scale).toInt().coerceIn(0, 255)) shl 8) or
            ((color.blue * scale).toInt().coerceIn(0, 255))

    /**
     * 主背景色（主题主色）。
     */
    val primaryColor: Int
        get() = colorWithAlpha(GlobalSettings.backgroundColor, 230)

    /**
     * 次级背景色（主题辅色）。
     */
    val secondaryColor: Int
        get() = colorWithAlpha(ThemeColors.colorFive, 180)

    /**
     * 高亮背景色（主题主色提亮）。
     */
    val glowColor: Int
        get() = colorScaled(GlobalSettings.backgroundColor, 1.7f, 242)

    private val mutedColor: Int
        get() = colorWithAlpha(ThemeColors.colorFour, 154)

    private val enabledColor: Int
        get() = colorWithAlpha(ThemeColors.colorThree, 255)

    private val baseColor: Int
        get() = colorWithAlpha(ThemeColors.colorTwo, 255)

    /**
     * Bottom color of the header row gradient; the top is baseColor lightened on hover.
     */
    private val dimBaseColor: Int
        get() = colorScaled(ThemeColors.colorTwo, 0.55f)

    /**
     * Color of the one-pixel line under a header row that does not round all four corners.
     */
    private val dimSecondaryColor: Int
        get() = colorScaled(ThemeColors.colorOne, 0.75f)

    /**
     * 正文文本色。
     */
    val textColor: Int
        get() = colorWithAlpha(GlobalSettings.textColor, 255)

    /**
     * 次要文本色。
     */
    val dimTextColor: Int
        get() = colorScaled(GlobalSettings.textColor, 0.55f)

    /**
     * 更弱的文本颜色。
     */
    val faintTextColor: Int
        get() = colorScaled(GlobalSettings.textColor, 0.35f)

    private val trackColor: Int
        get() = colorWithAlpha(GlobalSettings.backgroundColor, 102)

    private val activeColor: Int
        get() = colorWithAlpha(ThemeColors.colorFive, 255)

    /**
     * 略暗的文本色。
     */
    val brightTextColor: Int
        get() = colorScaled(GlobalSettings.textColor, 0.8f)

    /**
     * 高亮背景色（较浅）。
     */
    val highlightColor: Int
        get() = colorScaled(GlobalSettings.backgroundColor, 2.5f, 242)

    /**
     * 面板背景色。
     */
    val panelColor: Int
        get() = colorWithAlpha(GlobalSettings.backgroundColor, 242)

    /**
     * Public theme colors for selected items and settings, given at full alpha or scaled darker.
     */
    val selectedColor: Int
        get() = colorWithAlpha(ThemeColors.colorOne, 255)

    val dimSelectedColor: Int
        get() = colorScaled(ThemeColors.colorOne, 0.6f)

    val settingColor: Int
        get() = colorWithAlpha(ThemeColors.colorFour, 255)

    val dimSettingColor: Int
        get() = colorScaled(ThemeColors.colorFour, 0.55f)

    /**
     * Paints a vertical gradient, puts the panel's module display name at x + 7 and the count
     * right-aligned 6px inside the right edge, drops the count when the name cannot fit beside it,
     * and asks for the move cursor while the row is hovered in the scroll area.
     */
    fun drawModule(
        g: GuiGraphicsExtractor, font: Font, panel: ModulePanel,
        x: Int, y: Int, w: Int, h: Int, radius: Int,
        isTopCorner: Boolean, count: Int, isHovered: Boolean, hoverProgress: Float, mouseInScrollArea: Boolean
    ) {
        // 按悬停进度向白色插值
        val bg = ShapeRenderer.lerpColor(baseColor, 0xFFFFFFFF.toInt(), 0.06f * hoverProgress)

        // With isTopCorner all four corner bits are set; otherwise only the two low bits, and the
        // bottom line below marks the row's lower edge.
        val cornerFlags = if (isTopCorner) 0b1111 else 0b0011
        ShapeRenderer.drawRoundedVerticalGradient(
            g, x, y, x + w, y + h, radius,
            bg, dimBaseColor, cornerFlags
        )
        if (!isTopCorner) {
            ShapeRenderer.fillRect(
                g, x + 1, y + h - 1,
                x + w - 1, y + h, dimSecondaryColor
            )
        }

        // Integer division centers the text: h 16 with lineHeight 9 puts the text 3px below y.
        val contentY = y + (h - font.lineHeight) / 2
        val settingValueText = count.toString()
        val valueRight = x + w - 6
        val valueX = valueRight - getTextWidth(font, settingValueText)
        val moduleText = panel.module.displayName
        // The count is drawn only if the full name fits between x + 7 and 6px left of it: with x
        // 0, w 100 and a count 12px wide, valueX is 82, so the name may be at most 69px.
        val shouldDrawValue = getTextWidth(font, moduleText) <=
            (valueX - 6) - (x + 7)
        // When the count is hidden the name may run up to valueRight before being truncated.
        val endX = if (shouldDrawValue) valueX - 6 else valueRight
        val fittedName = WidgetDrawer.truncateText(
            font, moduleText, endX - (x + 7)
        )
        drawGuiText(
            g, font, fittedName,
            x + 7, contentY, textColor
        )
        if (shouldDrawValue) {
            drawGuiText(g, font, settingValueText, valueX, contentY, ShapeRenderer.withAlphaScaled(textColor, 0.55f))
        }
        if (isHovered && mouseInScrollArea) {
            g.requestCursor(Cursors.resizeAllCursor())
        }
    }

    /**
     * Stacks an enabled fill, a hover fill, then from right to left the expand marker, the bind
     * label and the truncated name; valueRight moves left after each item so later items never
     * overlap earlier ones.
     */
    fun drawModuleWithValue(
        g: GuiGraphicsExtractor, font: Font, module: Module,
        x: Int, y: Int, w: Int, h: Int,
        hoverProgress: Float, enabledProgress: Float,
        settingsExpanded: Boolean,
        isHovered: Boolean, mouseInScrollArea: Boolean, isBindHighlighted: Boolean
    ) {
        // Near-zero progress skips the fill, so settled rows draw nothing extra.
        if (enabledProgress > 0.002f) {
            ShapeRenderer.fillRect(
                g,
                x,
                y,
                x + w,
                y + h,
                ShapeRenderer.withAlphaScaled(enabledColor, enabledProgress)
            )
        }
        // Hover alpha drops by up to 45% on enabled rows: hover 1 with enabled 1 gives 0.55.
        if (hoverProgress > 0.002f) {
            ShapeRenderer.fillRect(
                g,
                x,
                y,
                x + w,
                y + h,
                ShapeRenderer.withAlphaScaled(
                    mutedColor,
                    hoverProgress * (1f - 0.45f * enabledProgress)
                )
            )
        }

        val contentY = y + (h - font.lineHeight) / 2
        // Text brightens with whichever of enabled or hover is stronger.
        val textProgress = max(enabledProgress, hoverProgress)
        var valueRight = x + w - 6
        // An expanded row always shows "-" at full alpha; a collapsed one fades "+" in with hover.
        val markerAlpha = max(hoverProgress, if (settingsExpanded) 1f else 0f)
        if (module.visibleSettings.isNotEmpty() && markerAlpha > 0.01f) {
            val marker = if (settingsExpanded) "-" else "+"
            val markerX = valueRight - getPlainTextWidth(font, marker)
            drawText(
                g,
                font,
                marker,
                markerX,
                contentY,
                ShapeRenderer.withAlphaScaled(
                    ShapeRenderer.lerpColor(faintTextColor, textColor, textProgress),
                    markerAlpha
                )
            )
            // Reserves the marker's width plus a 4px gap.
            valueRight = markerX - 4
        }

        val bind = module.bindSetting
        if (bind != null && bind.bound) {
            val clickGui = ClickGuiModule.getInstance()
            // A missing ClickGui instance or a null showBinds counts as showing binds; only an
            // explicit false hides them.
            if (clickGui == null || clickGui.showBinds?.value != false) {
                val bindText = KeyBinds.displayName(bind.value)
                val bindWidth = getTextWidth(font, bindText)
                val nameWidth = getTextWidth(font, module.name)
                val labelLeft = x + 7

                // The bind label needs room for the plain module name plus 8px to its left;
                // otherwise it is left out.
                if (nameWidth + 8 <= (valueRight - bindWidth) - labelLeft) {
                    val bindColor = if (isBindHighlighted) ColorPalette.highlightColor
                    else ShapeRenderer.lerpColor(faintTextColor, dimTextColor, textProgress)
                    drawGuiText(g, font, bindText, valueRight - bindWidth, contentY, bindColor)
                    valueRight -= bindWidth + 4
                }
            }
        }

        // The name slides right up to 3px with hover, truncated to an int: hover 0.5 gives 1px.
        val textX = x + 7 + (3f * hoverProgress).toInt()
        // Truncates to the space left after the marker and bind, minus 2px.
        val fittedName = WidgetDrawer.truncateText(font, module.name, valueRight - textX - 2)
        drawGuiText(
            g,
            font,
            fittedName,
            textX,
            contentY,
            ShapeRenderer.lerpColor(dimTextColor, textColor, textProgress)
        )

        if (isHovered && mouseInScrollArea) {
            g.requestCursor(Cursors.pointingHandCursor())
        }
    }

    /**
     * A radius of h / 2 makes a pill shape; a BACKGROUND_COLOR border and the trackColor fill go
     * first, then a second border on the same bounds whose color moves from activeColor at
     * progress 0 to the palette primary at 1.
     */
    fun drawBackground(
        g: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int,
        thumbProgress: Float
    ) {
        val radius = h / 2
        // 背景轨道
        ShapeRenderer.drawRoundedBorder(g, x, y, x + w, y + h, radius, BACKGROUND_COLOR)
        ShapeRenderer.drawRoundedRect(
            g, x, y, x + w, y + h, radius,
            trackColor
        )
        // 按进度在激活色与主色之间过渡
        val thumbColor = ShapeRenderer.lerpColor(activeColor, ColorPalette.primaryColor, thumbProgress)
        ShapeRenderer.drawRoundedBorder(g, x, y, x + w, y + h, radius, thumbColor)
    }

    // ============ 常量 ============

    const val BACKGROUND_COLOR: Int = 0x70000000
}
