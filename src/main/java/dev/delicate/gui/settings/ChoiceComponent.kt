package dev.delicate.gui.settings

import dev.delicate.gui.ModulePanel
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.setting.OptionSetting
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor

/** A mode picker on the settings grid that cycles through the enum. */
class ChoiceComponent(
    setting: OptionSetting,
) : SettingWidget<OptionSetting>(setting) {
    // Only the dedicated paging setting opts into the wider, two-line paged card; every other
    // enum stays a single compact row via the base height.
    private val isPagedMode: Boolean
        get() = setting.name == "Page" && setting.options.size > 1

    /**
     * The paged card is never shorter than a plain row. With a line height of 9 it needs 16
     * pixels.
     */
    override fun getHeight(host: ComponentHost): Int = if (isPagedMode) maxOf(ModulePanel.defaultHeight, host.font.lineHeight + 7) else ModulePanel.defaultHeight

    override fun renderContent(
        host: ComponentHost,
        extractor: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        mouseX: Double,
        mouseY: Double,
    ) {
        if (isPagedMode) renderPaged(host, extractor, x, y, width, height, mouseX, mouseY) else renderInline(host, extractor, x, y, width, height)
    }

    /** Centered [setting.description] with chevrons and a one-dot-per-option pager underneath. */
    private fun renderPaged(
        host: ComponentHost,
        extractor: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        mouseX: Double,
        mouseY: Double,
    ) {
        val tr = host.font
        val hovered = mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height
        // The left half of the card steps back and the right half steps forward, matching onClick.
        val leftSide = hovered && mouseX < x + width / 2

        val title = setting.selected
        val titleX = x + (width - getTextWidth(tr, title)) / 2
        val titleY = y + (height - tr.lineHeight) / 2 - 1
        drawGuiText(extractor, tr, title, titleX, titleY, ColorPalette.textColor)

        val arrowY = y + (height - 9) / 2 - 1
        Icons.drawIcon(
            extractor,
            tr,
            '\ue06e',
            x + 9 - 2,
            arrowY,
            if (hovered && leftSide) ColorPalette.primaryColor else WidgetRenderer.mutedColor,
        )
        Icons.drawIcon(
            extractor,
            tr,
            '\ue06f',
            x + width - 8 - 9 + 1,
            arrowY,
            if (hovered && !leftSide) ColorPalette.primaryColor else WidgetRenderer.mutedColor,
        )

        val count = setting.options.size
        val spacing = 4f
        val dotRadius = 2f
        // This starts the dot row centred. Three options span 2 × 3 + 4 × 2 = 14 pixels, and each
        // dot then steps 6 pixels along.
        var dotX = x + (width - (dotRadius * count + spacing * (count - 1))) / 2f
        val dotY = y + height - 2.5f
        for (i in 0 until count) {
            // The selected option's dot is drawn with a radius 0.6 pixels larger.
            val on = i == setting.value.toInt()
            ShapeRenderer.drawCircle(
                extractor,
                dotX + dotRadius / 2f,
                dotY,
                if (on) dotRadius + 0.6f else dotRadius,
                if (on) ColorPalette.primaryColor else ColorPalette.blendColor(ColorPalette.accentColor, 56),
            )
            dotX += dotRadius + spacing
        }
        if (hovered) extractor.requestCursor(Cursors.pointingHandCursor())
    }

    /** Compact row: name on the left, current mode on the right with a fade-in pager chevron. */
    private fun renderInline(
        host: ComponentHost,
        extractor: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        val tr = host.font
        val textY = y + (height - tr.lineHeight) / 2
        val arrowX = x + width - 8 - 9 + 2
        // The mode text gets at most 45% of the row, so a 120 pixel row allows 54.
        val budget = (width * 0.45f).toInt()
        val mode = WidgetDrawer.truncateText(tr, setting.selected, budget)
        // Right-align the mode just before the chevron when name, gap and mode all fit; otherwise
        // the mode takes the chevron's place and no chevron is drawn.
        val nameWidth = getTextWidth(tr, setting.name)
        val modeWidth = getTextWidth(tr, mode)
        // The test counts from x + 9 across the name, a 6 pixel gap and the mode, keeping one
        // pixel clear of the chevron.
        val leftFits = x + 9 + nameWidth + 6 + modeWidth <= arrowX - 1
        // When it does not fit, the mode right-aligns 8 pixels from the right edge instead.
        val modeX = (if (leftFits) arrowX - 1 else x + width - 8) - modeWidth
        WidgetRenderer.drawLabel(
            extractor,
            tr,
            setting.name,
            x,
            textY,
            modeX - 6,
            animatedProgress,
            host.isHighlighted(setting),
        )
        val fade = ColorPalette.mixColor(ColorPalette.primaryColor, ColorPalette.glowColor, animatedProgress)
        // The mode text shifts toward the glow colour as the row animates.
        drawGuiText(extractor, tr, mode, modeX, textY, fade)
        // Pager glyph: half transparent at rest, brightening toward full as the row animates.
        if (leftFits) {
            Icons.drawIcon(
                extractor,
                tr,
                '\ue06f',
                arrowX,
                y + (height - 9) / 2,
                ColorPalette.withAlpha(ColorPalette.primaryColor, 0.5f + 0.5f * animatedProgress),
            )
        }
    }

    override fun onClick(
        host: ComponentHost,
        x: Int,
        y: Int,
        width: Int,
        mouseX: Double,
        mouseY: Double,
        button: Int,
    ) {
        // A paged card steps by which side was clicked. An inline row steps back only on button 3.
        val backward = if (isPagedMode) mouseX < x + width / 2.0 else button == 3
        val count = setting.options.size
        // Adding count before the modulo keeps the index non-negative, so index 0 of 4 options
        // wraps to 3.
        if (backward) setting.value = (setting.value.toInt() - 1 + count) % count
        else setting.cycle()
    }
}
