/*
 * Draws and edits a collapsible multi-select list of registry entries, filtered by the text held
 * in the setting's own filter setting. Collapsed, it is a single header row; expanded, it stacks
 * the header, the embedded filter text field, an All/None action row and up to eight option rows,
 * each one default row tall. Rendering, clicks and scrolling each re-query SearchIndex with the
 * current filter, and clicks and scrolls find their row by dividing the vertical offset by the row
 * height, so the row order in renderContent and onClick must match. The scroll offset is stored on
 * the setting and is clamped whenever the list is drawn or scrolled.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.ModulePanel as ScaleHelper
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.SearchIndex
import dev.delicate.gui.settings.WidgetRenderer.CHECKBOX_SIZE
import dev.delicate.gui.settings.WidgetRenderer.ITEM_INSET
import dev.delicate.gui.settings.WidgetRenderer.TEXT_PADDING
import dev.delicate.gui.settings.WidgetRenderer.backgroundColor
import dev.delicate.gui.settings.WidgetRenderer.drawLabel
import dev.delicate.gui.settings.WidgetRenderer.drawText
import dev.delicate.gui.settings.WidgetRenderer.mutedColor
import dev.delicate.gui.settings.WidgetRenderer.textColor
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor

class ListSettingWidget(setting: RegistryFilterSetting) : SettingWidget<RegistryFilterSetting>(setting) {
    /**
     * Toggled by a header click; decides the widget's height, whether the filter field, actions
     * and rows are drawn, and whether scrolling is accepted.
     */
    var isExpanded = false

    private companion object {
        const val MAX_VISIBLE_ROWS = 8
    }

    /**
     * Re-queried on every call, so scroll positions and clicked row indexes are positions in the
     * result for the filter as it is right now.
     */
    private fun getOptions() = SearchIndex.search(setting.kind, setting.filter.value)

    /**
     * The field comes from the shared factory cache, so the same instance keeps its editing state
     * across frames; the cast assumes the factory builds a TextSettingElement for the filter
     * setting.
     */
    private fun getInnerWidget() = WidgetFactory.getWidget(setting.filter) as TextSettingElement

    override fun getHeight(host: ComponentHost): Int {
        if (!isExpanded) return ScaleHelper.defaultHeight

        // At least one row is kept so "No match" has room: 0 options gives 4 rows in total, 20
        // options caps at 8 and gives 11.
        val visibleRows = getOptions().size.coerceIn(1, MAX_VISIBLE_ROWS)
        return ScaleHelper.defaultHeight * (3 + visibleRows)
    }

    /**
     * Only the header row is used for the base class's hover test and highlight, even when the
     * widget is expanded.
     */
    override fun clampHeight(height: Int): Int = minOf(height, ScaleHelper.defaultHeight)

    override fun renderContent(host: ComponentHost, extractor: GuiGraphicsExtractor, x: Int, y: Int, width: Int, height: Int, mouseX: Double, mouseY: Double) {
        val font = host.font
        val headerHeight = ScaleHelper.defaultHeight

        val textY = y + (headerHeight - font.lineHeight) / 2
        // The arrow ends 15 px left of the right edge; arrowY centres the same 9 px icon
        // vertically.
        val arrowX = x + width - 8 - 9 + 2
        val countText = "${setting.value.size} selected"
        val countWidth = getTextWidth(font, countText)
        // The count ends 2 px before the arrow, and the label is truncated to stop 6 px before the
        // count.
        val countX = arrowX - 2 - countWidth

        drawLabel(extractor, font, setting.name, x, textY, countX - 6, animatedProgress, host.isHighlighted(setting))
        drawGuiText(extractor, font, countText, countX, textY, if (setting.value.isEmpty()) mutedColor else ColorPalette.primaryColor)

        val arrowY = y + (headerHeight - 9) / 2
        Icons.drawIcon(extractor, font, if (isExpanded) '\ue06d' else '\ue06f', arrowX, arrowY, ColorPalette.mixColor(mutedColor, textColor, animatedProgress))

        if (!isExpanded) return

        val searchContentY = y + headerHeight
        getInnerWidget().render(host, extractor, x, searchContentY, width, mouseX, mouseY)

        val actionY = searchContentY + headerHeight
        val textActionY = actionY + (headerHeight - font.lineHeight) / 2
        val halfX = x + width / 2
        // One hover test covers the whole action row; the half the mouse is in picks which word
        // lights up, using the same split as onClick.
        val isActionHovered = mouseY >= actionY && mouseY < actionY + headerHeight && mouseX >= x && mouseX < x + width

        drawGuiText(extractor, font, "All", x + ITEM_INSET, textActionY, if (isActionHovered && mouseX < halfX) ColorPalette.primaryColor else backgroundColor)
        drawGuiText(extractor, font, "None", x + width - 8 - getTextWidth(font, "None"), textActionY, if (isActionHovered && mouseX >= halfX) ColorPalette.primaryColor else backgroundColor)

        val listY = actionY + headerHeight
        val options = getOptions()
        // Clamped before drawing because a new filter can shrink the list, e.g. scroll 10 with 12
        // options becomes 4, and with 8 or fewer options becomes 0.
        setting.scroll = setting.scroll.coerceIn(0, (options.size - MAX_VISIBLE_ROWS).coerceAtLeast(0))

        val termRows = options.size.coerceIn(1, MAX_VISIBLE_ROWS)
        for (listIndex in 0 until termRows) {
            val rowY = listY + listIndex * headerHeight
            val rowTextY = rowY + (headerHeight - font.lineHeight) / 2
            // After the clamp, this is null only when the search returned nothing (one row, scroll
            // 0), which draws the "No match" row.
            val option = options.getOrNull(setting.scroll + listIndex)

            if (option == null) {
                drawGuiText(extractor, font, "No match", x + ITEM_INSET, rowTextY, mutedColor)
            } else {
                val isSelected = setting.isSelected(option.id)
                val isRowHovered = mouseY >= rowY && mouseY < rowY + headerHeight && mouseX >= x && mouseX < x + width

                if (isRowHovered) ShapeRenderer.fillRectFloat(extractor, x + CHECKBOX_SIZE - 3f, rowY.toFloat(), x + width - 3f, rowY.toFloat() + headerHeight, ColorPalette.tooltipColor)

                val checkSize = headerHeight - 7
                val checkX = x + width - 8 - checkSize
                val checkY = rowY + (headerHeight - checkSize) / 2
                WidgetDrawer.drawToggleButton(extractor, font, checkX, checkY, checkSize, if (isSelected) 1f else 0f, if (isRowHovered) 1f else 0f)

                drawText(extractor, font, option.name, x, rowTextY, checkX - TEXT_PADDING, if (isSelected || isRowHovered) textColor else mutedColor)
            }
        }

        // The bar only appears when options overflow; sizes are in row units, so 20 options at
        // scroll 6 shows 8 of 20 starting at row 6.
        if (options.size > MAX_VISIBLE_ROWS) {
            WidgetDrawer.drawScrollBar(
                extractor,
                rightX = x + width - 3f, 
                trackTop = listY.toFloat(),
                trackBottom = listY.toFloat() + (termRows * headerHeight),
                totalPx = options.size.toFloat(),
                visiblePx = MAX_VISIBLE_ROWS.toFloat(),
                scrollPx = setting.scroll.toFloat(),
                alpha = 1f,
                width = 1.5f
            )
        }
    }

    /**
     * Counts whole rows from the widget's top edge, so 0 is the header and 3 is the first visible
     * option.
     */
    private fun getRowIndex(y: Int, mouseY: Double): Int {
        return ((mouseY - y).toInt() / ScaleHelper.defaultHeight)
    }

    override fun onClick(host: ComponentHost, x: Int, y: Int, width: Int, mouseX: Double, mouseY: Double, button: Int) {
        val index = getRowIndex(y, mouseY)
        // Row 0 is the header, row 1 the search field, row 2 the All/None actions, then the options
        when (index) {
            0 -> isExpanded = !isExpanded
            1 -> getInnerWidget().startEditing(host)
            2 -> {
                val options = getOptions().map { it.id }
                // The left half adds every currently filtered id and the right half removes them;
                // selected ids outside the filter are left as they are.
                setting.set(if (mouseX < x + width / 2) setting.value + options else setting.value - options.toSet())
            }
            else -> {
                // Skips the three fixed rows and adds the scroll offset; a click on "No match"
                // finds no option and does nothing.
                val optionIndex = index - 3
                val searchIndex = setting.scroll + optionIndex
                getOptions().getOrNull(searchIndex)?.let {
                    setting.toggle(it.id)
                }
            }
        }
    }

    override fun isScrollable(): Boolean = isExpanded

    override fun onMouseScroll(x: Int, y: Int, width: Int, mouseX: Double, mouseY: Double, amount: Double): Boolean {
        val rowIndex = getRowIndex(y, mouseY)
        if (isExpanded && rowIndex >= 3) {
            val maxScroll = (getOptions().size - MAX_VISIBLE_ROWS).coerceAtLeast(0)
            // Only the sign is used, so each wheel event moves exactly one row; a positive amount
            // moves toward the start, and true is returned only over the option rows.
            setting.scroll = (setting.scroll - Math.signum(amount).toInt()).coerceIn(0, maxScroll)
            return true
        }
        return false
    }
}
