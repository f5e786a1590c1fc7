/*
 * Shows up to four user-written text lines, with placeholders expanded through HudPlaceholders.
 * measure expands each non-blank line setting into the lines cache and sizes the box from the
 * widest line and the line count. renderContent draws the cached lines in the chosen colour,
 * aligned to the element's side. When every line is blank, measure leaves the previous size and
 * renderContent draws nothing, not even the background.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.hud.HudPlaceholders
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Free-form labels: up to four lines of user text, with placeholders
 * expanded live through [HudPlaceholders]. Each line is its own setting.
 * Blank lines are skipped, which makes the element sized purely by how many
 * lines are filled in.
 */
class TextPart(module: Module) : HudElement(
    module, "text", "Text",
    HudEditor.HorizontalAlign.LEFT, HudEditor.VerticalAlign.TOP,
    offsetX = 4, offsetY = 60, enabled = false
) {
    private val lineSettings = (1..LINE_COUNT).map { index ->
        textSetting(
            "Line $index",
            "Your text. Placeholders: ${HudPlaceholders.keyList}",
            defaultValue = if (index == 1) "{name} on {server}" else "",
            maxLength = MAX_LENGTH,
        )
    }

    private val colorSetting = colorSetting("Color", defaultValue = ModColor(255, 255, 255, 255))

    private val backgroundSetting = booleanSetting(
        "Background", "Draw the HUD panel behind the text", defaultValue = true,
    )

    private val lines = ArrayList<String>(LINE_COUNT)

    override fun measure(font: Font) {
        lines.clear()
        for (setting in lineSettings) {
            if (setting.value.isBlank()) continue
            lines.add(HudPlaceholders.expand(setting.value))
        }
        // Returns before touching the size, so the box keeps its previous dimensions.
        if (lines.isEmpty()) return
        val widestLine = lines.maxOf { getTextWidth(font, it) }
        position.baseWidth = widestLine + 8
        // Adds 4 px of padding on each side and removes 2 from the row total. With a row height of
        // 10, three lines give 30 - 2 + 8 = 36.
        position.baseHeight = lines.size * getRowHeight(font) - 2 + 8
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        if (lines.isEmpty()) return
        if (backgroundSetting.value) renderBackground(extractor, context)
        for ((index, line) in lines.withIndex()) {
            val textX = if (isRightAligned) {
                position.screenX + position.baseWidth - 4 - getTextWidth(font, line)
            } else {
                position.screenX + 4
            }
            drawGuiText(
                extractor, font, line,
                textX,
                position.screenY + 4 + index * getRowHeight(font),
                colorSetting.computeColor().argb,
            )
        }
    }

    private companion object {
        const val LINE_COUNT = 4
        const val MAX_LENGTH = 96
    }
}
