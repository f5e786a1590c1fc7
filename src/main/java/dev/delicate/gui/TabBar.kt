/*
 * Draws a pill-shaped bar with one fixed-width tab per ClickGuiTab entry, in declaration order. A
 * selector slides toward the selected tab, each tab has a hover chip, and icons are optional. The
 * selection is not stored: the caller passes it to render each frame and applies whatever getTabAt
 * returns. render and getTabAt derive tab rectangles from the same index formula and constants, so
 * hit testing matches the drawing. indicatorX and the per-tab hover fades persist across frames,
 * and clear resets only the hover fades.
 */
package dev.delicate.gui

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import kotlin.math.abs

/**
 * Horizontal tab selector. Renders the bar and animates the selector toward
 * the passed [selected] tab.
 */
class TabBar {
    /**
     * -1 marks "not yet placed": the first render snaps the selector to its target instead of
     * sliding in from the left. clear does not reset it.
     */
    private var indicatorX = -1f
    /**
     * Hover fade per tab, advanced by Animator.animate once per render.
     */
    private val hoverProgresses = mutableMapOf<ClickGuiTab, Float>()

    fun render(
        extractor: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        selected: ClickGuiTab,
        mouseX: Int,
        mouseY: Int,
        rounded: Boolean,
    ) {
        val barW = TOTAL_WIDTH
        val barH = BAR_HEIGHT
        // Used only by the flat style; the rounded style passes the integer barH / 2 (12 for a
        // 24px bar).
        val barRadius = barH / 2f

        // Outer glass pill.
        val radius = 9f
        if (rounded) {
            ShapeRenderer.drawShadow(extractor, x, y, x + barW, y + barH, barH / 2, 0x70000000)
            ShapeRenderer.drawRoundedVerticalGradient(extractor, x, y, x + barW, y + barH, barH / 2, ButtonRenderer.highlightColor, ButtonRenderer.panelColor)
            ShapeRenderer.drawRoundedBorder(extractor, x, y, x + barW, y + barH, barH / 2, ButtonRenderer.secondaryColor)
        } else {
            WidgetDrawer.drawShadowedBox(extractor, x, y, x + barW, y + barH, barRadius)
        }

        // Animated selector behind the current tab.
        val targetX = (x + TAB_INND_PAD + selected.ordinal * (TAB_WIDTH + TAB_GAP)).toFloat()
        // Eases toward the target with the factor 20f. With ordinal 2 the target is x + 3 + 2 * 90
        // = x + 183.
        indicatorX = if (indicatorX < 0) targetX else Animator.lerp(indicatorX, targetX, 20f)
        val ix = indicatorX.toInt()
        val iy = (y + TAB_INND_PAD).toFloat()

        if (rounded) {
            ShapeRenderer.drawRoundedVerticalGradient(extractor, ix, iy.toInt(), ix + TAB_WIDTH, iy.toInt() + TAB_HEIGHT, 9, ButtonRenderer.selectedColor, ButtonRenderer.dimSelectedColor)
        } else {
            ShapeRenderer.drawRoundedRing(extractor, indicatorX, iy + 1f, indicatorX + TAB_WIDTH, iy + TAB_HEIGHT + 1f, radius, 4f, ColorPalette.blendColor(ColorPalette.primaryColor, 0x50))
            ShapeRenderer.drawRoundedRectFloat(extractor, indicatorX, iy, indicatorX + TAB_WIDTH, iy + TAB_HEIGHT, radius, ColorPalette.glowColor, ColorPalette.primaryColor)
        }

        // Icons default to shown when no ClickGuiModule instance exists.
        val icons = ClickGuiModule.getInstance()?.showIcons() ?: true
        for ((index, tab) in ClickGuiTab.entries.withIndex()) {
            val tx = x + TAB_INND_PAD + index * (TAB_WIDTH + TAB_GAP)
            val ty = y + TAB_INND_PAD
            val isSelected = tab == selected
            val hovered = mouseX >= tx && mouseX < tx + TAB_WIDTH && mouseY >= ty && mouseY < ty + TAB_HEIGHT

            // Hover chip.
            val hoverFade = Animator.animate(hoverProgresses, tab, if (hovered && !isSelected) 1f else 0f)
            // Near-invisible chips are skipped rather than drawn.
            if (hoverFade > 0.002f) {
                if (rounded) {
                    ShapeRenderer.drawRoundedVerticalGradient(
                        extractor, tx, ty, tx + TAB_WIDTH, ty + TAB_HEIGHT, 9,
                        ShapeRenderer.withAlphaScaled(ButtonRenderer.settingColor, hoverFade),
                        ShapeRenderer.withAlphaScaled(ButtonRenderer.dimSettingColor, hoverFade),
                    )
                } else {
                    ShapeRenderer.drawRoundedRectFloat(extractor, tx.toFloat(), ty.toFloat(), (tx + TAB_WIDTH).toFloat(), (ty + TAB_HEIGHT).toFloat(), radius, ColorPalette.withAlpha(ColorPalette.tooltipColor, hoverFade))
                }
            }

            // Measures how close the sliding selector is to this tab: 1 when aligned, 0 at one tab
            // width or more. An offset of 44px gives 0.5, so label colours cross-fade as the
            // selector passes.
            val sel = (1f - abs(indicatorX - tx) / TAB_WIDTH).coerceIn(0f, 1f)
            val labelColor = if (rounded) {
                ShapeRenderer.lerpColor(ShapeRenderer.lerpColor(ButtonRenderer.dimTextColor, ButtonRenderer.textColor, hoverFade), ButtonRenderer.textColor, sel)
            } else {
                ColorPalette.mixColor(ColorPalette.mixColor(ColorPalette.sliderTrackColor, ColorPalette.textColor, hoverFade), ColorPalette.textOnAccent, sel)
            }
            val label = tab.label
            val glyph = getTabIcon(tab)
            // Centres the icon and label as one block: a 40px label with an icon gives (88 - 53) /
            // 2 = 17px from the tab's left edge.
            var contentX = tx + (TAB_WIDTH - (getTextWidth(font, label) + if (icons) 13 else 0)) / 2
            if (icons) {
                Icons.drawIcon(extractor, font, glyph, contentX, ty + 4, labelColor)
                contentX += 13
            }
            drawGuiText(extractor, font, label, contentX, ty + (TAB_HEIGHT - font.lineHeight) / 2, labelColor)
            if (hovered && !isSelected) extractor.requestCursor(Cursors.pointingHandCursor())
        }
    }

    fun getTabAt(x: Int, y: Int, mouseX: Double, mouseY: Double): ClickGuiTab? {
        // Rows outside the bar are rejected first. Points in the padding or in the 2px gaps
        // between tabs also return null.
        if (mouseY < y || mouseY >= y + BAR_HEIGHT) return null
        val tabY = y + TAB_INND_PAD
        for ((index, tab) in ClickGuiTab.entries.withIndex()) {
            val tx = x + TAB_INND_PAD + index * (TAB_WIDTH + TAB_GAP)
            if (mouseX >= tx && mouseX < tx + TAB_WIDTH && mouseY >= tabY && mouseY < tabY + TAB_HEIGHT) return tab
        }
        return null
    }

    /** Drops cached hover animation state. */
    fun clear() {
        // indicatorX is kept, so the selector keeps its position after this call.
        hoverProgresses.clear()
    }

    /**
     * The when is exhaustive with no else branch, so adding a ClickGuiTab entry requires adding
     * its icon here.
     */
    private fun getTabIcon(tab: ClickGuiTab): Char = when (tab) {
        ClickGuiTab.MODULES -> '\uE0FF'
        ClickGuiTab.WINDOWS -> '\uE426'
        ClickGuiTab.WAYPOINTS -> '\uE111'
        ClickGuiTab.HUD_EDITOR -> '\uE1C1'
    }

    companion object {
        /**
         * Equals TAB_HEIGHT plus TAB_INND_PAD above and below (18 + 3 + 3), so the tabs fill the
         * bar's height.
         */
        const val BAR_HEIGHT = 24
        private const val TAB_WIDTH = 88
        private const val TAB_HEIGHT = 18
        private const val TAB_INND_PAD = 3
        private const val TAB_GAP = 2

        /**
         * Computed once from the entry count; the four entries above give 4 * 88 + 3 * 2 + 3 * 2 =
         * 364.
         */
        private val TOTAL_WIDTH = ClickGuiTab.entries.size * TAB_WIDTH +
            (ClickGuiTab.entries.size - 1) * TAB_GAP + TAB_INND_PAD * 2

        /** Pixel width of the whole tab bar. */
        fun getTotalWidth(): Int = TOTAL_WIDTH
    }
}
