/*
 * Draws two kinds of click-GUI rows: a module row and a category header entry. Both blend palette
 * colors by animation factors and lay out elements from the right edge toward the left. They
 * reserve room for icons, bind tags or a setting count before truncating the name to the width
 * that is left. A hovered row may also request a cursor.
 */
package dev.delicate.gui

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.Module
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.setting.KeyBinds
import dev.delicate.render.ShapeRenderer
import kotlin.math.max
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

object ModuleRowRenderer {

    fun drawModuleRow(
        context: GuiGraphicsExtractor,
        textRenderer: Font,
        module: Module,
        x: Int,
        y: Int,
        width: Int,
        rowHeight: Int,
        expandFactor: Float,
        hoverFactor: Float,
        selected: Boolean,
        hovered: Boolean,
        showSettingsIcon: Boolean,
        isExpanded: Boolean
    ) {
        // Below the 0.002 threshold the glow and the expanded tint are skipped, so animation
        // values near zero draw nothing.
        val hasGlow = hoverFactor > 0.002f
        if (hasGlow) {
            val g = hoverFactor
            val sc = ColorPalette.scrollbarColor
            val glowBg = ColorPalette.withAlpha(sc, g)
            val glowDim = ColorPalette.withAlpha(sc, g * 0.35f)
            // Two corner colors use the full hover alpha and the other two use 35% of it.
            ShapeRenderer.fillRectFloatColors(
                context,
                x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + rowHeight).toFloat(),
                glowBg,
                glowDim,
                glowDim,
                glowBg
            )
            val maxInset = rowHeight / 2f
            val minInset = 3f
            // The inset shrinks as hover grows. For rowHeight 16, maxInset is 8: at g 1 the inset
            // is 3, so the bar runs from y+3 to y+13, and at g 0.5 it is 3+5*0.5=5.5.
            val inset = minInset + (maxInset - minInset) * (1f - g)
            ShapeRenderer.drawRoundedRectFloat(
                context,
                x + 2f, y + inset,
                x + 4f, y + rowHeight - inset,
                1f,
                ColorPalette.primaryColor
            )
        }
        if (expandFactor > 0.002f) {
            ShapeRenderer.fillRectFloat(
                context,
                x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + rowHeight).toFloat(),
                ColorPalette.withAlpha(ColorPalette.tooltipColor, expandFactor)
            )
        }
        // Integer division centers the text; with rowHeight 16 and lineHeight 9 the text starts 3
        // pixels down.
        val textY = y + (rowHeight - textRenderer.lineHeight) / 2
        val iconX = x + width - 5
        // nameEnd starts 5 pixels inside the right edge and moves left for each element drawn to
        // the right of the name, so the name is truncated to the room that remains.
        var nameEnd = iconX
        if (!module.visibleSettings.isEmpty()) {
            val iconGlyph = if (selected) '\ue06d' else '\ue06f'
            // A selected row keeps the icon fully opaque; otherwise the icon fades with
            // expandFactor, and at 0.01 alpha or less it is neither drawn nor given room.
            val iconAlpha = max(expandFactor, if (selected) 1f else 0f)
            if (iconAlpha > 0.01f) {
                // Reserves 9 pixels for the icon, then 3 more after it as a gap.
                nameEnd -= 9
                val iconColor = ColorPalette.mixColor(
                    ColorPalette.sliderFillColor, ColorPalette.textColor, expandFactor
                )
                Icons.drawIcon(context, textRenderer, iconGlyph, nameEnd, y + (rowHeight - 9) / 2,
                    ColorPalette.withAlpha(iconColor, iconAlpha))
                nameEnd -= 3
            }
        }
        val bindSetting = module.bindSetting
        if (bindSetting != null && bindSetting.bound) {
            val cg = ClickGuiModule.getInstance()
            if (cg?.showBinds != null && ClickGuiModule.getInstance()?.showBinds?.value != false) {
                val bindName = KeyBinds.displayName(bindSetting.value)
                val bindWidth = WidgetDrawer.measureTextWidth(textRenderer, bindName)
                val nameWidth = getTextWidth(textRenderer, module.name)
                val minNameStart = x + 9
                // The tag is drawn only if the name's minimum start, its full width, a 6-pixel gap
                // and the tag all fit before nameEnd; otherwise the tag is left out and the name
                // is not shortened for it.
                if (minNameStart + nameWidth + 6 + bindWidth <= nameEnd) {
                    val tagH = textRenderer.lineHeight + 2
                    WidgetDrawer.drawTag(
                        context, textRenderer, nameEnd - bindWidth,
                        y + (rowHeight - tagH) / 2, tagH, bindName,
                        if (isExpanded)
                            ColorPalette.highlightColor
                        else
                            ColorPalette.mixColor(
                                ColorPalette.sliderFillColor, ColorPalette.sliderTrackColor,
                                max(hoverFactor, expandFactor)
                            )
                    )
                    // Gives up the tag width plus a 4-pixel gap.
                    nameEnd -= bindWidth + 4
                }
            }
        }
        // The name shifts right by up to 2 pixels as the row expands. toInt truncates, so the
        // shift stays 0 until expandFactor reaches 0.5.
        val nameStart = x + 9 + (2f * expandFactor).toInt()
        // Blends in two steps: expandFactor first, then hoverFactor applied to that result, both
        // toward the text color.
        val nameColor = ColorPalette.mixColor(
            ColorPalette.mixColor(
                ColorPalette.sliderTrackColor, ColorPalette.textColor, expandFactor
            ),
            ColorPalette.textColor, hoverFactor
        )
        // The truncation width leaves a 2-pixel margin before whatever was placed to the right of
        // the name.
        drawGuiText(
            context, textRenderer,
            WidgetDrawer.truncateText(textRenderer, module.name, nameEnd - nameStart - 2),
            nameStart, textY, nameColor
        )
        if (hovered && showSettingsIcon) {
            context.requestCursor(Cursors.pointingHandCursor())
        }
    }

    /**
     * Draws a panel's category header with an optional icon, the display name, the setting count
     * and the listening toggle icon.
     */
    fun drawEntry(
        context: GuiGraphicsExtractor,
        textRenderer: Font,
        panel: ModulePanel,
        x: Int,
        y: Int,
        width: Int,
        rowHeight: Int,
        cornerRadius: Float,
        showSettingsIcon: Boolean,
        settingCount: Int,
        mouseX: Double,
        hovered: Boolean,
        animationProgress: Float,
        showGlow: Boolean,
        interactive: Boolean
    ) {
        val clickGui = ClickGuiModule.getInstance()
        // With no ClickGui instance the accent style is used and icons stay shown, because
        // hideIcons is true only when showIcons returns false.
        val theme = clickGui?.getHeader() ?: true
        val hideIcons = clickGui?.showIcons() == false
        val cornerFlags = if (showSettingsIcon) 15 else 3

        val accentEffective = theme
        if (accentEffective) {
            val headerAccent = ColorPalette.mixColor(
                ColorPalette.secondaryColor, -1, 0.06f * animationProgress
            )
            ShapeRenderer.drawRoundedRectFloat(
                context, x.toFloat(), y.toFloat(),
                (x + width).toFloat(), (y + rowHeight).toFloat(),
                cornerRadius, headerAccent,
                ColorPalette.mixColor(headerAccent, -16777216, 0.32f), cornerFlags
            )
            // A line one pixel size high along the top edge, inset by the corner radius at both
            // ends so it stays off the rounded corners.
            ShapeRenderer.drawRoundedRectFloat(
                context, x + cornerRadius, y.toFloat(),
                (x + width) - cornerRadius, y + ShapeRenderer.getPixelSize(context),
                0f, 0x26FFFFFF
            )
        } else {
            // Without the accent, a background appears only once animationProgress exceeds 0.01,
            // with 60% of that progress as alpha.
            if (animationProgress > 0.01f) {
                ShapeRenderer.drawRoundedRectFloat(
                    context, x.toFloat(), y.toFloat(),
                    (x + width).toFloat(), (y + rowHeight).toFloat(),
                    cornerRadius,
                    ColorPalette.withAlpha(ColorPalette.tooltipColor,
                        animationProgress * 0.6f),
                    cornerFlags
                )
            }
            // A rule is drawn on the bottom pixel row only when showSettingsIcon is false.
            if (!showSettingsIcon) {
                WidgetDrawer.drawVerticalRule(
                    context, x, x + width, y + rowHeight - 1
                )
            }
        }

        // With the accent, the text color is chosen by the secondary color's luminance: one fixed
        // value above 0.62, otherwise -1. Without the accent it is the palette text color.
        val rowTextColor = if (accentEffective)
            if (ColorPalette.getLuminance(ColorPalette.secondaryColor) > 0.62f)
                -15461348
            else -1
        else ColorPalette.textColor
        val rowAccent = if (accentEffective) rowTextColor else ColorPalette.primaryColor
        val rowMuted = if (accentEffective) ColorPalette.withAlpha(rowTextColor, 0.62f)
        else ColorPalette.sliderFillColor

        val textY = y + (rowHeight - textRenderer.lineHeight) / 2
        var textX = x + 7

        if (!hideIcons) {
            val categoryGlyph = Icons.categoryIcon(panel.module)
            Icons.drawIcon(context, textRenderer, categoryGlyph, textX,
                y + (rowHeight - 9) / 2, rowAccent)
            textX += 14
        }

        // The settings icon sits 14 pixels inside the right edge and the count sits 4 pixels left
        // of it. For x 0, width 260 and a count 12 pixels wide, the icon is at 246 and the count
        // at 230.
        val settingsIconX = x + width - 9 - 5
        val countText = settingCount.toString()
        val countWidth = getTextWidth(textRenderer, countText)
        val countX = settingsIconX - 4 - countWidth
        val name = panel.module.displayName
        val fullNameWidth = getTextWidth(textRenderer, name)
        // The count is kept only when the full name fits before it with a 6-pixel gap. Otherwise
        // the count is hidden and the name may run to 4 pixels short of the icon.
        val keepCompactCount = fullNameWidth <= countX - 6 - textX
        val nameClipX = if (keepCompactCount) countX - 6 else settingsIconX - 4

        drawGuiText(
            context, textRenderer,
            WidgetDrawer.truncateText(textRenderer, name, nameClipX - textX),
            textX, textY, rowTextColor
        )
        if (keepCompactCount) {
            // The count uses the primary color only when glow is on, the count is positive and the
            // accent is off.
            val countColor = if (showGlow && settingCount > 0 && !accentEffective)
                ColorPalette.primaryColor
            else rowMuted
            drawGuiText(context, textRenderer, countText, countX, textY, countColor)
        }
        // Only the horizontal position is tested: any point in a hovered row from 3 pixels left of
        // the icon onward counts as over the icon.
        val iconHovered = hovered && mouseX >= settingsIconX - 3
        Icons.drawIcon(
            context, textRenderer,
            if (panel.isListening) '\ue06f' else '\ue06d',
            settingsIconX, y + (rowHeight - 9) / 2,
            if (iconHovered) rowTextColor
            else ColorPalette.mixColor(rowMuted, rowTextColor, animationProgress * 0.5f)
        )

        // A hovered interactive entry shows a pointing cursor over the icon and a move cursor
        // elsewhere.
        if (hovered && interactive) {
            context.requestCursor(
                if (iconHovered) Cursors.pointingHandCursor() else Cursors.resizeAllCursor()
            )
        }
    }

}
