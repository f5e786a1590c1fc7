package dev.delicate.ui.licenses

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.drawText
import dev.delicate.gui.font.getPlainTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.ConfirmLinkScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.input.KeyEvent
import net.minecraft.client.input.MouseButtonEvent
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FontDescription
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import java.net.URI
import kotlin.math.min

/**
 * The third-party licenses screen: a list of the bundled licenses on the left and the selected
 * license's full text in a scrollable inset panel on the right.
 */
class LicensesScreen(private val parentScreen: Screen?) : Screen(Component.literal("Licenses")) {

    /**
     * Index into LicenseRegistry.licenses. It changes only through selectLicense, which also sends
     * the text back to the top.
     */
    private var selectedIndex = 0
    /**
     * Scroll position counted in wrapped lines, not pixels. Input handlers may push it out of
     * range, because each frame clamps it before drawing.
     */
    private var scrollOffset = 0f

    /** Cached wrap of the selected license's text, invalidated when the selection or wrap width changes. */
    private var wrappedLines: List<String> = emptyList()
    /**
     * A value of -1 matches no real index or width, so the first call to wrapText always wraps the
     * text.
     */
    private var wrappedLinesIndex = -1
    private var wrappedLinesWidth = -1

    /**
     * Geometry is recorded while drawing so that mouseClicked can hit-test against the layout of
     * the last frame.
     */
    private var listX = 0
    private var listY = 0
    private var listWidth = 0

    /**
     * detailHeight also sets how far Page up and Page down move in keyPressed.
     */
    private var detailX = 0
    private var detailY = 0
    private var detailWidth = 0
    private var detailHeight = 0

    /**
     * Each array is laid out as x, y, width, height, as containsPoint reads it. Before the first
     * frame the width and height are zero, so the arrays match no point.
     */
    private var linkBounds = IntArray(4)
    private var doneBounds = IntArray(4)

    /**
     * The layout is rebuilt every frame and stored in the fields above. Example: a 800x400 screen
     * gives windowWidth min(776, 560) = 560, windowHeight min(376, 340) = 340, and the window is
     * centred at x 120, y 30.
     */
    override fun extractRenderState(graphics: GuiGraphicsExtractor, mouseX: Int, mouseY: Int, partialTick: Float) {
        Animations.tick()

        val font = font
        val windowWidth = min(width - 24, 560)
        val windowHeight = min(height - 24, 340)
        val windowX = (width - windowWidth) / 2
        val windowY = (height - windowHeight) / 2

        WidgetDrawer.drawShadowedBox(graphics, windowX, windowY, windowX + windowWidth, windowY + windowHeight, ColorPalette.blurRadius)

        var y = windowY + PADDING
        drawText(graphics, font, "OPEN SOURCE", windowX + PADDING, y, ColorPalette.primaryColor)

        y += font.lineHeight + 4
        graphics.text(font, Component.literal("Licenses").setStyle(titleStyle), windowX + PADDING, y, ColorPalette.textColor, true)

        y += 16
        val subtitle = WidgetDrawer.truncateText(font, "Delicate ships the fonts and icons below. Each license is shown in full.", windowWidth - PADDING * 2)
        drawGuiText(graphics, font, subtitle, windowX + PADDING, y, ColorPalette.sliderTrackColor)

        y += font.lineHeight + LINE_GAP - 2
        WidgetDrawer.drawHorizontalRule(graphics, windowX + PADDING, windowX + windowWidth - PADDING, y)

        val bodyY = y + LINE_GAP
        // The Done button is anchored to the window bottom, and the body region ends 8 px above
        // it.
        val doneY = windowY + windowHeight - PADDING - BUTTON_HEIGHT
        val bodyBottom = doneY - 8

        listX = windowX + PADDING
        listY = bodyY
        // With a 560 px window, 30% is 168 px, which is clamped down to 160.
        listWidth = (windowWidth * 0.3f).toInt().coerceIn(110, 160)

        // Rows stack at ROW_HEIGHT with no scrolling, so row i starts at listY + 26 * i.
        for ((index, license) in LicenseRegistry.licenses.withIndex()) {
            val ry = listY + index * ROW_HEIGHT
            val hovered = mouseX in listX until (listX + listWidth) && mouseY in ry until (ry + ROW_HEIGHT)
            // Keying the animation by the row index lets each row fade its hover highlight on its
            // own.
            val hoverT = Animations.animateToggle("license" to index, hovered, 22f)

            val selected = index == selectedIndex
            val rowColor = if (selected) ColorPalette.shadowColor
            else ColorPalette.withAlpha(ColorPalette.tooltipColor, hoverT)
            // Rows whose hover fade is near zero are skipped, so idle rows draw only text.
            if (selected || hoverT > 0.01f) {
                ShapeRenderer.drawRoundedRect(graphics, listX, ry, listX + listWidth, ry + ROW_HEIGHT - 2, ColorPalette.blurStrength.toInt(), rowColor)
            }
            drawGuiText(graphics, font, WidgetDrawer.truncateText(font, license.name, listWidth - 12), listX + 6, ry + 4, if (selected) ColorPalette.textColor else ColorPalette.sliderTrackColor)
            drawGuiText(graphics, font, WidgetDrawer.truncateText(font, license.spdx, listWidth - 12), listX + 6, ry + 4 + font.lineHeight + 1, ColorPalette.sliderFillColor)
            if (hovered) graphics.requestCursor(Cursors.pointingHandCursor())
        }

        val selected = LicenseRegistry.licenses[selectedIndex]
        detailX = listX + listWidth + 12
        detailWidth = windowX + windowWidth - PADDING - detailX

        drawGuiText(graphics, font, WidgetDrawer.truncateText(font, selected.name, detailWidth), detailX, bodyY, ColorPalette.textColor)
        var dy = bodyY + font.lineHeight + 4

        val tagHeight = font.lineHeight + 4
        // Fall back to the SPDX id when the full license name does not fit beside the link button
        val licenseTagText = if (WidgetDrawer.measureTextWidth(font, selected.licenseName) <= detailWidth - 70) selected.licenseName else selected.spdx
        WidgetDrawer.drawTag(graphics, font, detailX, dy, tagHeight, licenseTagText, ColorPalette.primaryColor, ColorPalette.shadowColor)
        val tagWidth = WidgetDrawer.measureTextWidth(font, licenseTagText)

        val linkLabel = "Website"
        val linkWidth = WidgetDrawer.measureLabelWidth(font, linkLabel, '\uE156', 5)
        // The link button starts 6 px after the measured tag text.
        val linkX = detailX + tagWidth + 6
        val linkHover = mouseX in linkX until (linkX + linkWidth) && mouseY in dy until (dy + tagHeight)
        WidgetDrawer.drawButton(graphics, font, linkX, dy, linkWidth, tagHeight, linkLabel, '\uE156', WidgetDrawer.ButtonStyle.GHOST, Animations.animateToggle("license-link", linkHover, 22f))
        // Bounds are saved so a click on the next event reaches the same button that was drawn.
        linkBounds = intArrayOf(linkX, dy, linkWidth, tagHeight)
        if (linkHover) {
            graphics.requestCursor(Cursors.pointingHandCursor())
        }

        dy += tagHeight + 4
        val author = selected.description + " · © " + selected.authors
        drawGuiText(graphics, font, WidgetDrawer.truncateText(font, author, detailWidth), detailX, dy, ColorPalette.sliderFillColor)

        dy += font.lineHeight + 6
        detailY = dy
        // The 30 px floor keeps a visible text panel even when the window is very short.
        detailHeight = (bodyBottom - detailY).coerceAtLeast(30)

        ShapeRenderer.drawRoundedRect(graphics, detailX, detailY, detailX + detailWidth, detailY + detailHeight, (ColorPalette.blurStrength + 1f).toInt(), ColorPalette.selectedBackground)
        ShapeRenderer.drawRoundedOutline(graphics, detailX.toFloat(), detailY.toFloat(), (detailX + detailWidth).toFloat(), (detailY + detailHeight).toFloat(), ColorPalette.blurStrength + 1f, ColorPalette.outlineColor)

        // Text is drawn at PADDING / 2 from the left edge. The width therefore leaves the same
        // margin on the right plus room for the scroll bar near the right edge.
        val lines = wrapText(detailWidth - PADDING - 6)
        val contentHeight = detailHeight - PADDING
        // Each text row is 10 px. Example: detailHeight 200 gives contentHeight 186 and 18 visible
        // lines.
        val visibleLines = (contentHeight / 10).coerceAtLeast(1)
        // The largest offset leaves the last page full. Example: 50 lines with 18 visible allows 0
        // to 32. Text shorter than the panel is pinned to 0.
        scrollOffset = scrollOffset.coerceIn(0f, (lines.size - visibleLines).coerceAtLeast(0).toFloat())

        ShapeRenderer.enableScissor(graphics, detailX + 1, detailY + 1, detailX + detailWidth - 1, detailY + detailHeight - 1)
        val firstLine = scrollOffset.toInt()
        // One extra line is drawn so a partly visible bottom row still appears, and the scissor
        // clips it.
        val lastLine = min(lines.size, firstLine + visibleLines + 1)
        for (lineIndex in firstLine until lastLine) {
            // Positions are taken relative to the truncated first line, so a fractional
            // scrollOffset does not shift text by sub-line pixels.
            val lineY = detailY + PADDING / 2 + (lineIndex - firstLine) * 10
            // Empty lines still take a row, which keeps the spacing between paragraphs.
            if (lines[lineIndex].isNotEmpty()) {
                drawText(graphics, font, lines[lineIndex], detailX + PADDING / 2, lineY, ColorPalette.sliderTrackColor)
            }
        }
        ShapeRenderer.disableScissor(graphics)

        WidgetDrawer.drawScrollBar(graphics, (detailX + detailWidth - 5).toFloat(), (detailY + 4).toFloat(), (detailY + detailHeight - 4).toFloat(), lines.size.toFloat(), visibleLines.toFloat(), scrollOffset, 1f)

        // Done is at least 64 px wide even though its label is short.
        val doneWidth = WidgetDrawer.measureLabelWidth(font, "Done").coerceAtLeast(64)
        val doneX = windowX + windowWidth - PADDING - doneWidth
        val doneHover = mouseX in doneX until (doneX + doneWidth) && mouseY in doneY until (doneY + BUTTON_HEIGHT)
        WidgetDrawer.drawButton(graphics, font, doneX, doneY, doneWidth, BUTTON_HEIGHT, "Done", null, WidgetDrawer.ButtonStyle.PRIMARY, Animations.animateToggle("license-done", doneHover, 22f))
        doneBounds = intArrayOf(doneX, doneY, doneWidth, BUTTON_HEIGHT)
        if (doneHover) graphics.requestCursor(Cursors.pointingHandCursor())

        val note = "Fabric API and Fabric Language Kotlin are separate mods, under their own licenses."
        // The note may run from the left padding up to one padding-width before the Done button.
        val noteWidth = doneX - windowX - PADDING * 2
        drawGuiText(graphics, font, WidgetDrawer.truncateText(font, note, noteWidth), windowX + PADDING, doneY + (BUTTON_HEIGHT - font.lineHeight) / 2, ColorPalette.sliderFillColor)
    }

    /**
     * Greedy word wrap is applied per paragraph. The result is cached by selected index and width,
     * so the text is reloaded and measured only when one of those changes. Each newline-separated
     * piece of the text becomes at least one output line.
     */
    private fun wrapText(maxWidth: Int): List<String> {
        if (wrappedLinesIndex == selectedIndex && wrappedLinesWidth == maxWidth) return wrappedLines

        val lines = mutableListOf<String>()
        val text = LicenseRegistry.loadLicenseText(LicenseRegistry.licenses[selectedIndex])
        for (paragraph in text.split('\n')) {
            // A blank paragraph becomes a single empty line rather than being dropped.
            if (paragraph.isBlank()) {
                lines.add("")
                continue
            }
            var current = ""
            for (word in paragraph.trim().split(' ')) {
                // A word is appended to the current line while the joined text still fits.
                // Otherwise the current line is flushed and the word starts a new one.
                val candidate = if (current.isEmpty()) word else "$current $word"
                if (getPlainTextWidth(font, candidate) <= maxWidth) {
                    current = candidate
                    continue
                }
                if (current.isNotEmpty()) lines.add(current)
                current = word
                // Hard-break words that are wider than the panel on their own
                while (getPlainTextWidth(font, current) > maxWidth && current.length > 1) {
                    // This searches backwards for the longest prefix that fits. It stops at one
                    // character, so even a single glyph wider than maxWidth is emitted on its own.
                    // Each pass shortens current, so the loop ends.
                    var breakIndex = current.length - 1
                    while (breakIndex > 1 && getPlainTextWidth(font, current.substring(0, breakIndex)) > maxWidth) {
                        breakIndex--
                    }
                    lines.add(current.substring(0, breakIndex))
                    current = current.substring(breakIndex)
                }
            }
            // The last line of the paragraph is always added, including a leftover piece from a
            // hard break.
            lines.add(current)
        }
        // The cache is updated only after a full wrap, so the index and width always describe
        // wrappedLines.
        wrappedLines = lines
        wrappedLinesIndex = selectedIndex
        wrappedLinesWidth = maxWidth
        return wrappedLines
    }

    /**
     * This is a half-open rectangle test: the right and bottom edges are outside.
     */
    private fun containsPoint(bounds: IntArray, mouseX: Double, mouseY: Double): Boolean =
        mouseX >= bounds[0] && mouseX < bounds[0] + bounds[2] && mouseY >= bounds[1] && mouseY < bounds[1] + bounds[3]

    /**
     * Targets are tested in order: Done, then the link, then the list. The first hit consumes the
     * click.
     */
    override fun mouseClicked(event: MouseButtonEvent, isDoubleClick: Boolean): Boolean {
        // Left mouse button
        if (event.button() != 1) return super.mouseClicked(event, isDoubleClick)
        val mouseX = event.x()
        val mouseY = event.y()

        if (containsPoint(doneBounds, mouseX, mouseY)) {
            onClose()
            return true
        }
        if (containsPoint(linkBounds, mouseX, mouseY)) {
            // The confirmation screen gets this screen as its parent and the URL of the license
            // selected now.
            ConfirmLinkScreen.confirmLinkNow(this, URI(LicenseRegistry.licenses[selectedIndex].url))
            return true
        }
        // The row comes from the vertical offset. Example: 60 px below listY gives 60 / 26 = row
        // 2. Clicks below the last row give indices that the range check ignores.
        if (mouseX >= listX && mouseX < listX + listWidth && mouseY >= listY) {
            val index = ((mouseY - listY) / ROW_HEIGHT).toInt()
            if (index in LicenseRegistry.licenses.indices) {
                selectLicense(index)
                return true
            }
        }
        return super.mouseClicked(event, isDoubleClick)
    }

    /**
     * Scrolling anywhere on the screen moves the license text 3 lines per notch. Positive scrollY
     * moves toward the top, and the next frame clamps the result.
     */
    override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        scrollOffset -= (scrollY * 3).toFloat()
        return true
    }

    override fun keyPressed(event: KeyEvent): Boolean {
        // Selection wraps around at both ends. mod keeps the result non-negative, so going up from
        // 0 with 5 licenses gives 4. Paging moves detailHeight / 10 lines, for example 20 lines
        // for a 200 px panel.
        when (event.key()) {
            // Down arrow: next license
            81 -> selectLicense((selectedIndex + 1) % LicenseRegistry.licenses.size)
            // Up arrow: previous license
            82 -> selectLicense((selectedIndex - 1).mod(LicenseRegistry.licenses.size))
            // Page down
            78 -> scrollOffset += (detailHeight / 10).toFloat()
            // Page up
            75 -> scrollOffset -= (detailHeight / 10).toFloat()
            else -> return super.keyPressed(event)
        }
        // Every key handled above is consumed, and other keys go to the base screen.
        return true
    }

    /**
     * Picking the current license again keeps its scroll position. A new index resets it, and
     * wrapText notices the index change and rewraps.
     */
    private fun selectLicense(index: Int) {
        if (index == selectedIndex) return
        selectedIndex = index
        scrollOffset = 0f
    }

    override fun onClose() {
        // The saved parent screen is restored, whatever it is, including null.
        minecraft.gui.setScreen(parentScreen)
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    override fun isPauseScreen() = false

    private companion object {
        /**
         * The title uses a font resource in the delicate namespace, and only the large heading is
         * drawn in it.
         */
        val titleStyle: Style = Style.EMPTY.withFont(FontDescription.Resource(Identifier.fromNamespaceAndPath("delicate", "google_sans_display")))
        /**
         * Layout sizes are in GUI pixels. ROW_HEIGHT also drives the row hit-testing in
         * mouseClicked.
         */
        const val PADDING = 14
        const val ROW_HEIGHT = 26
        const val BUTTON_HEIGHT = 18
        const val SMALL_GAP = 7
        const val LINE_GAP = 10
    }
}
