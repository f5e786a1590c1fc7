/*
 * Draws a fixed-size search field with an "Arrange" button beside it, in one of two visual styles
 * picked by the rounded flag. It keeps the query text and focus state between frames. While the
 * query is non-empty, every render call sums the results of search over each panel from
 * Animator.getPanels and shows that count next to a clear control. render, onClick and
 * isArrangeHovered each recompute the same geometry from the caller's x and y, so the caller must
 * pass the same origin to all three. Hover fades are stored across frames and advance one step per
 * render call.
 */
package dev.delicate.gui

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Rounded search field with match counting and an Arrange toggle.
 */
class SearchBar {
    /**
     * Public and changed by onClick and onKeyPressed; render reads it each frame and reruns the
     * panel search while it is non-empty.
     */
    var query: String = ""
    var focused: Boolean = false

    /**
     * Fade for the field, eased toward 1 while the pointer is over the field and toward 0
     * otherwise; it drives the background and text-field drawing.
     */
    private var hoverProgress = 0f
    private var arrangeHoverProgress = 0f

    fun render(
        extractor: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        mouseX: Int,
        mouseY: Int,
        rounded: Boolean,
    ) {
        // Half-open hit box: with x = 10 it covers columns 10 to 209 and rows y to y + 17.
        val hovered = mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT
        hoverProgress = Animator.lerp(hoverProgress, if (hovered) 1f else 0f)

        if (rounded) {
            ButtonRenderer.drawBackground(extractor, x, y, WIDTH, HEIGHT, hoverProgress)

            // The placeholder shows only when the field is empty and unfocused, so focusing an
            // empty field shows a blank field with a blinking cursor.
            val showPlaceholder = query.isEmpty() && !focused
            // Vertical centring uses integer division; with HEIGHT 18 and a 9px line height the
            // text sits 4px below y.
            val textY = y + (HEIGHT - font.lineHeight) / 2

            drawGuiText(
                extractor,
                font,
                if (showPlaceholder) SEARCH_HINT + "..." else query,
                x + TEXT_PADDING + 2,
                textY,
                if (showPlaceholder) ButtonRenderer.faintTextColor else ButtonRenderer.brightTextColor,
            )

            // Dividing the clock by 500 ms and testing parity shows the cursor for 500 ms, then
            // hides it for 500 ms.
            if (focused && (System.currentTimeMillis() / CURSOR_BLINK_MS) % 2 == 0L) {
                // The cursor goes after the full query width because editing here only removes
                // characters from the end.
                val cursorX = x + TEXT_PADDING + 2 + getTextWidth(font, query)
                ShapeRenderer.fillRect(extractor, cursorX + 1, textY - 1, cursorX + 2, textY + font.lineHeight, ColorPalette.primaryColor)
            }
        } else {
            val radius = 8f
            // In the flat style a translucent scrim-coloured ring is drawn one pixel below the
            // field, behind the text field.
            ShapeRenderer.drawRoundedRing(extractor, x.toFloat(), y + 1f, (x + WIDTH).toFloat(), (y + HEIGHT + 1).toFloat(), radius + 1f, radius, ColorPalette.withAlpha(ColorPalette.scrimColor, 0.8f))
            WidgetDrawer.drawTextField(extractor, font, x, y, WIDTH, HEIGHT, query, SEARCH_HINT, focused, hoverProgress, '\uE151')
        }
        if (hovered) extractor.requestCursor(Cursors.ibeamCursor())

        if (query.isNotEmpty()) {
            var matches = 0
            // The count covers all panels and is recomputed on every frame while a query exists.
            for (panel in Animator.getPanels()) matches += panel.search(query).size
            // The clear zone is the rightmost HEIGHT pixels (x + 182 to x + 199), the same strip
            // onClick tests.
            val clearX = x + WIDTH - HEIGHT
            val clearHovered = mouseX >= clearX && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT
            if (rounded) {
                drawGuiText(extractor, font, "x", clearX + (HEIGHT - getTextWidth(font, "x")) / 2, y + (HEIGHT - font.lineHeight) / 2, if (clearHovered) ButtonRenderer.textColor else ButtonRenderer.faintTextColor)
            } else {
                WidgetDrawer.drawIconButton(extractor, font, clearX + 2, y + 2, HEIGHT - 4, '\uE1B2', if (clearHovered) 1f else 0f)
            }
            // The count label is right-aligned 2px left of the clear zone and uses the warning
            // colour when nothing matches.
            val label = if (matches == 1) "1 match" else "$matches matches"
            drawGuiText(extractor, font, label, clearX - 2 - getTextWidth(font, label), y + (HEIGHT - font.lineHeight) / 2, if (matches == 0) ColorPalette.warnColor else ColorPalette.sliderFillColor)
            if (clearHovered) extractor.requestCursor(Cursors.pointingHandCursor())
        } else if (!focused && !rounded) {
            val hint = "Click to search"
            val textX = x + WIDTH - 7 - getTextWidth(font, hint)
            val iconEnd = x + 5 + 9 + 4 + getTextWidth(font, SEARCH_HINT)
            // The hint is drawn only if at least 6px separate it from the estimated right edge of
            // the left icon and placeholder, so it never overlaps them.
            if (iconEnd + 6 <= textX) {
                drawGuiText(extractor, font, hint, textX, y + (HEIGHT - font.lineHeight) / 2, ColorPalette.withAlpha(ColorPalette.sliderFillColor, 0.7f))
            }
        }

        // This must match isArrangeHovered; the width depends on the style, so both need the same
        // rounded flag.
        val arrangeX = getArrangeX(x)
        val arrangeWidth = getArrangeWidth(font, rounded)
        val arrangeHovered = mouseX >= arrangeX && mouseX < arrangeX + arrangeWidth && mouseY >= y && mouseY < y + HEIGHT
        arrangeHoverProgress = Animator.lerp(arrangeHoverProgress, if (arrangeHovered) 1f else 0f)
        if (rounded) {
            ButtonRenderer.drawBackground(extractor, arrangeX, y, arrangeWidth, HEIGHT, arrangeHoverProgress)
            drawGuiText(extractor, font, ARRANGE_LABEL, arrangeX + (arrangeWidth - getTextWidth(font, ARRANGE_LABEL)) / 2, y + (HEIGHT - font.lineHeight) / 2, ShapeRenderer.lerpColor(ButtonRenderer.faintTextColor, ButtonRenderer.textColor, arrangeHoverProgress))
        } else {
            val rad = 8f
            ShapeRenderer.drawRoundedRing(extractor, arrangeX.toFloat(), y + 1f, (arrangeX + arrangeWidth).toFloat(), (y + HEIGHT + 1).toFloat(), dev.delicate.gui.kit.ColorPalette.CORNER_RADIUS, rad, ColorPalette.withAlpha(ColorPalette.scrimColor, 0.8f))
            WidgetDrawer.drawButton(extractor, font, arrangeX, y, arrangeWidth, HEIGHT, ARRANGE_LABEL, '\uE0E9', progress = arrangeHoverProgress)
        }
        if (arrangeHovered) extractor.requestCursor(Cursors.pointingHandCursor())
    }

    /** Handles a click; returns true when the search bar consumed the input. */
    fun onClick(x: Int, y: Int, mouseX: Double, mouseY: Double): Boolean {
        // Any click inside the field is consumed. A click outside clears focus and returns false,
        // so the caller can still route it, for example to the Arrange button, which lies outside
        // this box.
        if (mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT) {
            // The clear zone is active only while a query exists; otherwise the same area just
            // focuses the field. Clearing leaves focus unchanged.
            if (query.isNotEmpty() && mouseX >= x + WIDTH - HEIGHT) {
                query = ""
                return true
            }
            focused = true
            return true
        }
        focused = false
        return false
    }

    /** True when the arrange toggle was hit by the click. */
    fun isArrangeHovered(font: Font, x: Int, y: Int, mouseX: Double, mouseY: Double, rounded: Boolean): Boolean {
        // Uses the same geometry render uses to draw the Arrange button.
        val arrangeX = getArrangeX(x)
        return mouseX >= arrangeX && mouseX < arrangeX + getArrangeWidth(font, rounded) && mouseY >= y && mouseY < y + HEIGHT
    }

    /**
     * Unknown key numbers are ignored. The method does not check focused, so any gating on focus
     * is up to the caller.
     */
    fun onKeyPressed(key: Int) {
        // 42 deletes the last character, 40 ends editing, 41 ends editing and clears the query.
        when (key) {
            42 ->
                if (query.isNotEmpty()) query = query.dropLast(1)
            40 -> focused = false
            41 -> {
                focused = false
                query = ""
            }
        }
    }

    // Layout: the arrange toggle sits 4px to the right of the search field.
    private fun getArrangeX(x: Int): Int = x + WIDTH + 4

    /**
     * In the rounded style the width is the label width plus 8px on each side, so a 35px label
     * gives 51.
     */
    private fun getArrangeWidth(font: Font, rounded: Boolean): Int {
        return if (rounded) {
            getTextWidth(font, ARRANGE_LABEL) + 16
        } else {
            WidgetDrawer.measureLabelWidth(font, ARRANGE_LABEL, '\uE0E9')
        }
    }

    companion object {
        /**
         * WIDTH and HEIGHT are public so callers can lay out around the bar.
         */
        const val WIDTH = 200
        const val HEIGHT = 18

        private const val ARRANGE_LABEL = "Arrange"
        private const val SEARCH_HINT = "Search modules and settings"
        private const val TEXT_PADDING = 6
        /**
         * Half-period of the cursor blink.
         */
        private const val CURSOR_BLINK_MS = 500L
    }
}
