/*
 * Draws the kit's shared controls from plain values the caller supplies every frame, such as
 * hover, progress and toggled fractions, so the object itself keeps only constants. Shapes go
 * through ShapeRenderer and colors through ColorPalette. Several drawers open a
 * RoundedRectRenderer batch for their fills, close it in a finally block, and draw outlines only
 * after it is closed. The measuring and text-fitting helpers use the same width arithmetic as the
 * drawers, so a size measured before placement matches what is later drawn.
 */
package dev.delicate.gui.kit

import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.font.drawText
import dev.delicate.gui.font.getPlainTextWidth
import dev.delicate.gui.font.getTextWidth
import dev.delicate.render.RoundedRectRenderer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Shared, stateless widget-drawing primitives built on [GuiGraphicsExtractor].
 */
object WidgetDrawer {

    /** Shared spacing metrics for tooltips and lists. */
    const val ROW_HEIGHT: Int = 11
    /**
     * PADDING insets the tooltip's text from its left and top edges and is counted twice in each
     * axis by measureTooltip. LIST_GAP separates the header line from the first content row, and
     * ROW_HEIGHT is the step between content rows.
     */
    const val PADDING: Int = 6
    const val LIST_GAP: Int = 3

    /** Caret blink half-period in milliseconds. */
    const val BLINK_PERIOD_MS: Long = 530L

    /**
     * Chooses the fill, stroke and content color triple in drawButton. PRIMARY and GHOST carry a
     * stroke of 0, which drawButton reads as "no outline".
     */
    enum class ButtonStyle { NORMAL, PRIMARY, DANGER, GHOST }

// ---- Panel primitives ----

    /**
     * Soft shadow + rounded panel over [left, top]–[right, bottom], then its outline. The
     * shadow and fill are drawn inside one batch.
     */
    fun drawShadowedBox(
        graphics: GuiGraphicsExtractor,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        blur: Float = dev.delicate.gui.kit.ColorPalette.CORNER_RADIUS,
        fill: Int = ColorPalette.defaultBackground,
        outline: Int = ColorPalette.disabledColor,
        showShadow: Boolean = true
    ) {
        // endBatch sits in finally, so the batch is closed even if a draw call throws. The outline
        // below is drawn only after the batch has ended.
        RoundedRectRenderer.beginBatch()
        try {
            if (showShadow) {
                // The shadow ring is shifted one unit down with a width of 10, so it shows mostly
                // beneath the panel's lower edge.
                ShapeRenderer.drawRoundedRing(
                    graphics,
                    left.toFloat(), top + 1f, right.toFloat(), bottom + 1f,
                    blur, 10f, ColorPalette.scrimColor
                )
            }
            ShapeRenderer.drawRoundedRectFloat(
                graphics, left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), blur, fill
            )
        } finally {
            RoundedRectRenderer.endBatch()
        }
        ShapeRenderer.drawRoundedOutline(
            graphics, left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), blur, outline
        )
    }

    /** Hairline at column [x] over rows [top, bottom). */
    fun drawVerticalRule(
        graphics: GuiGraphicsExtractor,
        x: Int,
        top: Int,
        bottom: Int,
        color: Int = ColorPalette.separatorColor
    ) {
        // The rule's thickness is whatever getPixelSize returns for this graphics, not a fixed one
        // unit, and the rule starts at x and extends right.
        val pixelSize = ShapeRenderer.getPixelSize(graphics)
        ShapeRenderer.fillRectFloat(graphics, x.toFloat(), top.toFloat(), x + pixelSize.toFloat(), bottom.toFloat(), color)
    }

    /** Hairline at [y] over columns [left, right). */
    fun drawHorizontalRule(
        graphics: GuiGraphicsExtractor,
        left: Int,
        right: Int,
        y: Int,
        color: Int = ColorPalette.separatorColor
    ) {
        // Same thickness rule as drawVerticalRule, extending downward from y.
        val pixelSize = ShapeRenderer.getPixelSize(graphics)
        ShapeRenderer.fillRectFloat(graphics, left.toFloat(), y.toFloat(), right.toFloat(), y + pixelSize.toFloat(), color)
    }

// ---- Toggle switch ----

    /**
     * Toggle switch (pill track + rounded knob). [toggled] drives the track color and knob
     * position; [progress] brightens the off-state track.
     */
    fun drawSwitch(
        graphics: GuiGraphicsExtractor,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        toggled: Float,
        progress: Float = 0f,
        enabled: Boolean = true
    ) {
        // toggled is clamped so the knob never leaves its travel. progress is passed on unclamped.
        val on = toggled.coerceIn(0f, 1f)
        val trackColor = ColorPalette.mixColor(
            ColorPalette.blendColor(ColorPalette.accentColor, 46),
            ColorPalette.blendColor(ColorPalette.accentColor, 64),
            progress
        )
        // The track blends from the off color toward primaryColor by the clamped fraction, so a
        // half-animated switch shows a mid tone.
        val fill = ColorPalette.mixColor(trackColor, ColorPalette.primaryColor, on)
        val radius = height / 2f
        RoundedRectRenderer.beginBatch()
        try {
            ShapeRenderer.drawRoundedRectFloat(
                graphics, x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(), radius,
                if (enabled) fill else ColorPalette.withAlpha(fill, 0.45f)
            )
            // Knob: a small inset round, slides from left (off) to right (on).
            val margin = (height * 0.16f).coerceAtLeast(1f)
            // Worked sizes for height 14 and width 26: margin is 2.24, knob is 9.52 and travel is
            // 26 − 4.48 − 9.52 = 12. At on = 0.5 the knob's left edge is x + 2.24 + 6.
            val knob = height - margin * 2f
            val travel = width - margin * 2f - knob
            val knobX = x + margin + travel * on
            val knobColor = ColorPalette.mixColor(0xFFE8E8F0.toInt(), 0xFFFFFFFF.toInt(), on)
            // A ring offset 0.3 below the knob is drawn before the knob fill, so the fill covers
            // all of it except the lower edge.
            ShapeRenderer.drawRoundedRing(
                graphics, knobX, y + margin + 0.3f, knobX + knob, y + margin + knob + 0.3f,
                knob / 2f, 1.2f, 0x50000000
            )
            ShapeRenderer.drawRoundedRectFloat(
                graphics, knobX, y + margin, knobX + knob, y + margin + knob, knob / 2f,
                if (enabled) knobColor else ColorPalette.withAlpha(knobColor, 0.6f)
            )
        } finally {
            RoundedRectRenderer.endBatch()
        }
    }

    /** Rounded slider track + accent fill + thumb (with optional hover halo). */
    fun drawSlider(
        graphics: GuiGraphicsExtractor,
        trackX: Float, trackY: Float, trackEndX: Float,
        fraction: Float,
        hover: Float,
        trackHeight: Float = 2f
    ) {
        // The fraction is clamped before the thumb is placed. For a track from 10 to 110 at
        // fraction 0.25, the thumb center is 35.
        val clampedFraction = fraction.coerceIn(0f, 1f)
        val trackRadius = trackHeight / 2f
        val thumbCenterX = trackX + (trackEndX - trackX) * clampedFraction
        RoundedRectRenderer.beginBatch()
        try {
            ShapeRenderer.drawRoundedRectFloat(
                graphics, trackX, trackY - trackRadius, trackEndX, trackY + trackRadius, trackRadius,
                ColorPalette.blendColor(ColorPalette.accentColor, 42)
            )
            // The accent fill is skipped when the thumb sits at the track start, so no zero-width
            // rounded rect is drawn.
            if (thumbCenterX > trackX + 0.01f) {
                ShapeRenderer.drawRoundedRectFloat(
                    graphics, trackX, trackY - trackRadius, thumbCenterX, trackY + trackRadius, trackRadius,
                    ColorPalette.primaryColor
                )
            }
            // With the default trackHeight of 2, the radius grows from 5.2 at hover 0 to 7.0 at
            // hover 1. The halo adds 3 × hover on top, reaching 10.
            val thumbRadius = trackHeight * (2.6f + 0.9f * hover.coerceIn(0f, 1f))
            if (hover > 0.01f) {
                ShapeRenderer.drawCircle(
                    graphics,
                    thumbCenterX, trackY, thumbRadius + 3f * hover,
                    ColorPalette.withAlpha(ColorPalette.primaryColor, 0.28f * hover)
                )
            }
            // The thumb is drawn last so it sits above both the fill and the halo.
            ShapeRenderer.drawCircle(graphics, thumbCenterX, trackY, thumbRadius, 0xFFFFFFFF.toInt())
        } finally {
            RoundedRectRenderer.endBatch()
        }
    }

// ---- Shapes & text ----

    /**
     * Width of a label button: [pad] on each side plus the optional icon and the text.
     */
    fun measureLabelWidth(font: Font, text: String, iconChar: Char? = null, pad: Int = 7): Int =
        pad * 2 + (if (iconChar != null) 9 + (if (text.isEmpty()) 0 else 4) else 0) +
                (if (text.isEmpty()) 0 else getTextWidth(font, text))

    /**
     * Label button (optional leading icon), centering its icon+text as a single block.
     * [progress] blends toward the hover colors. Disabled buttons fade to 40%; a pressed,
     * enabled button sinks half a pixel with its label one pixel lower.
     */
    fun drawButton(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, width: Int, height: Int,
        text: String,
        iconChar: Char? = null,
        style: ButtonStyle = ButtonStyle.NORMAL,
        progress: Float = 0f,
        pressed: Boolean = false,
        enabled: Boolean = true
    ) {
        val radius = ColorPalette.blurRadius
        // Each style yields a fill, a stroke and a content color. progress is the blend weight for
        // the hover state in every style except DANGER's content color, which is fixed.
        val (fill, stroke, content) = when (style) {
            ButtonStyle.PRIMARY -> Triple(
                ColorPalette.mixColor(ColorPalette.primaryColor, ColorPalette.glowColor, progress),
                0,
                ColorPalette.textOnAccent
            )
            ButtonStyle.DANGER -> Triple(
                ColorPalette.mixColor(
                    ColorPalette.blendColor(ColorPalette.warnColor, 48),
                    ColorPalette.blendColor(ColorPalette.warnColor, 85),
                    progress
                ),
                ColorPalette.blendColor(ColorPalette.warnColor, 128),
                ColorPalette.mixColor(ColorPalette.warnColor, 0xFFFFFFFF.toInt(), 0.35f)
            )
            // GHOST's fill takes its alpha from progress, so at rest the button has no visible
            // surface, only its label.
            ButtonStyle.GHOST -> Triple(
                ColorPalette.withAlpha(ColorPalette.tooltipColor, progress),
                0,
                ColorPalette.mixColor(ColorPalette.sliderTrackColor, ColorPalette.textColor, progress)
            )
            ButtonStyle.NORMAL -> Triple(
                ColorPalette.mixColor(
                    ColorPalette.hoverBackground,
                    ColorPalette.mixColor(ColorPalette.hoverBackground, ColorPalette.accentColor, 0.08f),
                    progress
                ),
                ColorPalette.outlineColor,
                ColorPalette.mixColor(ColorPalette.sliderTrackColor, ColorPalette.textColor, progress)
            )
        }
        // A disabled button scales the alpha of the fill, stroke and content alike. pressed is
        // ignored while the button is disabled.
        val alphaMult = if (enabled) 1f else 0.4f
        // A pressed, enabled button sinks half a pixel.
        val pressOffset = if (pressed && enabled) 0.5f else 0f
        // The right and bottom edges are shifted by pressOffset together with the top, so the
        // surface moves down rather than shrinking.
        val x2 = (x + width).toFloat()
        val y2 = (y + height).toFloat()
        ShapeRenderer.drawRoundedRectFloat(
            graphics, x.toFloat(), y + pressOffset, x2, y2 + pressOffset, radius,
            ColorPalette.withAlpha(fill, alphaMult)
        )
        // A zero stroke means no outline. PRIMARY and GHOST rely on this.
        if (stroke != 0) {
            ShapeRenderer.drawRoundedOutline(
                graphics, x.toFloat(), y + pressOffset, x2, y2 + pressOffset, radius, ColorPalette.withAlpha(stroke, alphaMult)
            )
        }
        val fg = ColorPalette.withAlpha(content, alphaMult)
        // Icon and label as one block, centered as a unit horizontally and vertically.
        val contentWidth = (if (iconChar != null) 9 + (if (text.isEmpty()) 0 else 4) else 0) +
                (if (text.isEmpty()) 0 else getTextWidth(font, text))
        // The block width uses the same icon and gap arithmetic as measureLabelWidth, minus its
        // padding. For width 60 with an icon and a 30-wide label, contentWidth is 43 and cursorX
        // is x + 8 by integer division.
        var cursorX = x + (width - contentWidth) / 2
        // When sunk, the label drops one pixel with the surface.
        val textY = y + (height - font.lineHeight) / 2 + if (pressOffset > 0f) 1 else 0
        // The icon is centered on a fixed 9-unit box, independent of font.lineHeight.
        if (iconChar != null) {
            Icons.drawIcon(graphics, font, iconChar, cursorX, y + (height - 9) / 2, fg)
            // The 4-unit gap after the icon is added only when a label follows it.
            cursorX += 9 + (if (text.isEmpty()) 0 else 4)
        }
        if (text.isNotEmpty()) drawGuiText(graphics, font, text, cursorX, textY, fg)
    }

    /**
     * Icon-only button: a rounded square wash that fades in with [hover]; the glyph blends
     * from [idleColor] to [activeColor] as [hover] rises.
     */
    fun drawIconButton(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        size: Int,
        icon: Char,
        hover: Float,
        idleColor: Int = ColorPalette.sliderTrackColor,
        activeColor: Int = ColorPalette.textColor
    ) {
        // Below a hover of 0.01 the wash is not drawn at all, rather than drawn invisibly.
        if (hover > 0.01f) {
            ShapeRenderer.drawRoundedRectFloat(
                graphics, x.toFloat(), y.toFloat(), (x + size).toFloat(), (y + size).toFloat(), ColorPalette.blurRadius,
                ColorPalette.withAlpha(ColorPalette.tooltipColor, hover)
            )
        }
        // The icon is treated as a 9-unit square for centering. For size 15 it starts 3 units in
        // on each axis.
        val iconSize = 9
        Icons.drawIcon(
            graphics, font, icon,
            x + (size - iconSize) / 2, y + (size - iconSize) / 2,
            ColorPalette.mixColor(idleColor, activeColor, hover)
        )
    }

    /**
     * Left-aligned text field: focus ring + surface + border, leading icon, then [text] (with a
     * blinking caret when [focused]) trimmed to fit, or [hint] when empty. [plainText] measures
     * and draws the text with the plain renderer.
     */
    fun drawTextField(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, width: Int, height: Int,
        text: String,
        hint: String,
        focused: Boolean,
        hover: Float = 0f,
        iconChar: Char? = null,
        plainText: Boolean = false
    ) {
        val radius = ColorPalette.blurRadius
        val x2 = (x + width).toFloat()
        val y2 = (y + height).toFloat()
        // The focus ring is drawn first so the surface fill and outline land on top of it.
        if (focused) {
            ShapeRenderer.drawRoundedRing(
                graphics, x.toFloat(), y.toFloat(), x2, y2, radius, 3f,
                ColorPalette.blendColor(ColorPalette.primaryColor, 64)
            )
        }
        ShapeRenderer.drawRoundedRectFloat(graphics, x.toFloat(), y.toFloat(), x2, y2, radius, ColorPalette.selectedBackground)
        // A focused field always uses primaryColor for its border. Otherwise the border blends
        // toward an accent tone by hover.
        val stroke = if (focused) {
            ColorPalette.primaryColor
        } else {
            ColorPalette.mixColor(
                ColorPalette.outlineColor, ColorPalette.blendColor(ColorPalette.accentColor, 64), hover
            )
        }
        ShapeRenderer.drawRoundedOutline(graphics, x.toFloat(), y.toFloat(), x2, y2, radius, stroke)

        // Text starts 5 units in. With an icon it moves 13 further: 9 for the icon and a 4-unit
        // gap.
        var textLeft = x + 5
        val textTop = y + (height - font.lineHeight) / 2
        if (iconChar != null) {
            Icons.drawIcon(
                graphics, font, iconChar, textLeft, y + (height - 9) / 2,
                if (focused) ColorPalette.primaryColor else ColorPalette.sliderFillColor
            )
            textLeft += 13
        }
        // avail is the width left before the right 5-unit inset. For x = 0, width 100 and an icon,
        // textLeft is 18 and avail is 77.
        val avail = x + width - 5 - textLeft
        // The hint appears only when the field is empty and unfocused. The early return means no
        // caret is drawn in that case. A focused empty field falls through and shows just the
        // caret.
        if (text.isEmpty() && !focused) {
            // Cap the hint to the field width like the live text below.
            drawGuiText(graphics, font, truncateText(font, hint, avail), textLeft, textTop, ColorPalette.sliderFillColor)
            return
        }
        // Keep the text's tail visible as the user types.
        val shown = if (focused) {
            // Two units are held back from avail to leave room for the caret, which sits one unit
            // after the text.
            trimLeadingText(font, text, avail - 2, plainText)
        } else {
            // Unfocused text keeps its beginning and ends in an ellipsis. Focused text instead
            // drops leading characters so the caret end stays in view.
            truncateText(font, text, avail)
        }
        if (plainText) {
            drawText(graphics, font, shown, textLeft, textTop, ColorPalette.textColor)
        } else {
            drawGuiText(graphics, font, shown, textLeft, textTop, ColorPalette.textColor)
        }

        // The elapsed millisecond count divided by BLINK_PERIOD_MS alternates parity every 530 ms.
        // The caret is visible on even periods and hidden on odd ones.
        if (focused && (System.currentTimeMillis() / BLINK_PERIOD_MS) % 2 == 0L) {
            // The caret is measured with the same renderer the text was drawn with, so it lands
            // right after the visible characters.
            val caretX = textLeft + (if (plainText) getPlainTextWidth(font, shown) else getTextWidth(font, shown)) + 1
            val caretWidth = ShapeRenderer.getPixelSize(graphics)
            ShapeRenderer.fillRectFloat(
                graphics,
                caretX.toFloat(), textTop - 0.5f, caretX + caretWidth * 1.5f, textTop + font.lineHeight - 0.5f,
                ColorPalette.primaryColor
            )
        }
    }

    /** Width [drawTag] needs for [text]: centered with equal side padding. */
    fun measureTextWidth(font: Font, text: String, plainText: Boolean = false): Int {
        // The extra 6 is 3 units of padding on each side, matching the x + 3 text offset in
        // drawTag.
        val textWidth = if (plainText) getPlainTextWidth(font, text) else getTextWidth(font, text)
        return textWidth + 6
    }

    /**
     * Draws a rounded label whose width comes from measureTextWidth, so callers can lay out tags
     * with that function first. The corner radius is capped at half the height, so a short tag
     * still gets a fully rounded end.
     */
    fun drawTag(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        height: Int,
        text: String,
        textColor: Int = ColorPalette.sliderTrackColor,
        background: Int = ColorPalette.blendColor(ColorPalette.accentColor, 20),
        plainText: Boolean = false
    ) {
        val width = measureTextWidth(font, text, plainText)
        ShapeRenderer.drawRoundedRectFloat(
            graphics, x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(),
            minOf(ColorPalette.blurRadius, height / 2f), background
        )
        // The text is centered vertically with integer division, so odd leftovers put the extra
        // unit below the text.
        val textY = y + (height - font.lineHeight) / 2
        if (plainText) {
            drawText(graphics, font, text, x + 3, textY, textColor)
        } else {
            drawGuiText(graphics, font, text, x + 3, textY, textColor)
        }
    }

    /** Square toggle button: accent fill + check, alpha-scaled by [toggled]; [hover] brightens the rest state. */
    fun drawToggleButton(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        size: Int,
        toggled: Float,
        hover: Float = 0f
    ) {
        // The radius is capped at a third of the size so a small square does not turn into a
        // circle.
        val radius = minOf(ColorPalette.blurRadius, size / 3f)
        val x2 = (x + size).toFloat()
        val y2 = (y + size).toFloat()
        // The resting color brightens with hover, then blends toward primaryColor by toggled.
        val off = ColorPalette.mixColor(
            ColorPalette.blendColor(ColorPalette.accentColor, 24),
            ColorPalette.blendColor(ColorPalette.accentColor, 40),
            hover
        )
        ShapeRenderer.drawRoundedRectFloat(
            graphics, x.toFloat(), y.toFloat(), x2, y2, radius, ColorPalette.mixColor(off, ColorPalette.primaryColor, toggled)
        )
        // The outline fades out as toggled rises and is skipped entirely once it would be nearly
        // invisible.
        if (toggled < 0.99f) {
            ShapeRenderer.drawRoundedOutline(
                graphics, x.toFloat(), y.toFloat(), x2, y2, radius,
                ColorPalette.withAlpha(ColorPalette.blendColor(ColorPalette.accentColor, 64), 1f - toggled)
            )
        }
        // The glyph appears only above a toggled value of 0.05, and its alpha follows toggled.
        if (toggled > 0.05f) {
            Icons.drawIcon(
                graphics, font, '\ue06c',
                x + (size - 9) / 2, y + (size - 9) / 2,
                ColorPalette.withAlpha(ColorPalette.textOnAccent, toggled)
            )
        }
    }

    /**
     * Horizontal segmented control: [labels] centered in equal cells, with a rounded pill at the
     * (fractional) cell position [stack]. The [selected] label uses the full text color, the
     * [hovered] one a softer tone.
     */
    fun drawSelectList(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, panelWidth: Int, panelHeight: Int,
        labels: List<String>,
        stack: Float,
        hovered: Int,
        selected: Int
    ) {
        // With no labels nothing is drawn. cellWidth below divides by labels.size.
        if (labels.isEmpty()) return
        val radius = ColorPalette.blurRadius
        ShapeRenderer.drawRoundedRectFloat(
            graphics, x.toFloat(), y.toFloat(), (x + panelWidth).toFloat(), (y + panelHeight).toFloat(),
            radius + 1f, ColorPalette.selectedBackground
        )
        val cellWidth = panelWidth.toFloat() / labels.size
        // stack is a cell position and may be fractional. With panelWidth 150 and three labels, a
        // cell is 50, so stack 1.5 places the pill at x + 75, halfway between cells 1 and 2.
        val bgX = x + cellWidth * stack
        // The pill is inset 1.5 on every side, so its outline stays inside the panel background.
        ShapeRenderer.drawRoundedRectFloat(
            graphics, bgX + 1.5f, y + 1.5f, bgX + cellWidth - 1.5f, y + panelHeight - 1.5f, radius,
            ColorPalette.hoverBackground
        )
        ShapeRenderer.drawRoundedOutline(
            graphics, bgX + 1.5f, y + 1.5f, bgX + cellWidth - 1.5f, y + panelHeight - 1.5f, radius,
            ColorPalette.outlineColor
        )
        labels.forEachIndexed { index, label ->
            val cellX = x + (cellWidth * index).toInt()
            // Both cell edges come from truncating the same multiples of cellWidth, so neighboring
            // cells share a boundary with no gap or overlap.
            val cellRight = x + (cellWidth * (index + 1)).toInt()
            // selected is tested before hovered, so a hovered selected label keeps the full text
            // color. An index of -1 matches neither branch.
            val color = when (index) {
                selected -> ColorPalette.textColor
                hovered -> ColorPalette.mixColor(ColorPalette.sliderTrackColor, ColorPalette.textColor, 0.6f)
                else -> ColorPalette.sliderFillColor
            }
            // Six units are reserved in each cell before the label is truncated to fit.
            val budget = cellRight - cellX - 6
            val shown = truncateText(font, label, budget)
            // The label is centered on the width of its truncated form, not its full form.
            val textX = cellX + (cellRight - cellX - getTextWidth(font, shown)) / 2
            drawGuiText(graphics, font, shown, textX, y + (panelHeight - font.lineHeight) / 2, color)
        }
    }

    /**
     * Color swatch: when [color] is translucent a checkerboard shows through it; then the color
     * itself and an accent outline, all rounded to [radius].
     */
    fun drawCheckerboardPanel(
        graphics: GuiGraphicsExtractor,
        x: Int, y: Int, width: Int, height: Int,
        color: Int,
        radius: Float = ColorPalette.blurRadius
    ) {
        val x2 = (x + width).toFloat()
        val y2 = (y + height).toFloat()
        // The checkerboard is drawn only for colors whose alpha is below 255. Opaque swatches go
        // straight to the fill.
        if (ShapeRenderer.alphaOf(color) < 255) {
            ShapeRenderer.drawRoundedRectFloat(graphics, x.toFloat(), y.toFloat(), x2, y2, radius, 0xFFCFCFD6.toInt())
            // The cell size is a third of the height, never below 2. A 12-high swatch gets 4-unit
            // cells.
            val cell = maxOf(2, height / 3)
            // The scissor limits the checker squares to the swatch rectangle. The squares
            // themselves are also clamped to the right and bottom edges below.
            ShapeRenderer.enableScissor(graphics, x, y, x + width, y + height)
            var row = y
            var rowIndex = 0
            while (row < y + height) {
                // Odd rows start one cell to the right, which staggers the squares into a checker
                // pattern.
                var col = x + if (rowIndex % 2 == 0) 0 else cell
                while (col < x + width) {
                    ShapeRenderer.fillRect(
                        graphics, col, row, minOf(col + cell, x + width), minOf(row + cell, y + height), 0xFF8E8E98.toInt()
                    )
                    // Stepping two cells leaves every other cell showing the light base fill.
                    col += cell * 2
                }
                row += cell
                rowIndex++
            }
            ShapeRenderer.disableScissor(graphics)
        }
        // The swatch color is drawn over the checkerboard, so a translucent color shows the
        // pattern through it.
        ShapeRenderer.drawRoundedRectFloat(graphics, x.toFloat(), y.toFloat(), x2, y2, radius, color)
        ShapeRenderer.drawRoundedOutline(
            graphics, x.toFloat(), y.toFloat(), x2, y2, radius, ColorPalette.blendColor(ColorPalette.accentColor, 48)
        )
    }

// ---- Hit-testing ----

    /** Slot index under [pointerY] in a [contentHeight]-long span from [top] split into [slotCount] slots, or -1. */
    fun indexAtPosition(top: Int, contentHeight: Int, slotCount: Int, pointerY: Double): Int {
        // Returns -1 for no slots or a pointer outside the half-open span from top to top +
        // contentHeight.
        if (slotCount <= 0 || pointerY < top || pointerY >= top + contentHeight) return -1
        // For top 100, contentHeight 60, three slots and pointer 135, the slot height is 20 and 35
        // / 20 = 1.75 truncates to slot 1. The coerceIn keeps rounding near the bottom edge within
        // range.
        return ((pointerY - top) / (contentHeight.toDouble() / slotCount)).toInt().coerceIn(0, slotCount - 1)
    }

    /**
     * Thin rounded scrollbar, drawn only once the content actually overflows. Positions the
     * thumb by [scrollPx] over the scrollable range and sizes it to the visible fraction of
     * the track (with a minimum length).
     */
    fun drawScrollBar(
        graphics: GuiGraphicsExtractor,
        rightX: Float, trackTop: Float, trackBottom: Float,
        totalPx: Float, visiblePx: Float,
        scrollPx: Float,
        alpha: Float,
        width: Float = 2f
    ) {
        // Nothing is drawn when the content fits, when the visible size is not positive, or when
        // the bar is effectively transparent.
        if (totalPx <= visiblePx || visiblePx <= 0f || alpha <= 0.01f) return
        val travel = trackBottom - trackTop
        // Tracks of 4 units or less are too short to draw a bar.
        if (travel <= 4f) return
        // The thumb is at least 10 units long, or the whole track if the track is shorter. For
        // travel 100, visible 50 and total 200, the thumb is 25.
        val thumbLength = (travel * visiblePx / totalPx).coerceIn(10f.coerceAtMost(travel), travel)
        val scrollFraction = (scrollPx / (totalPx - visiblePx)).coerceIn(0f, 1f)
        // The thumb moves over the track length minus its own length. Scrolling 75 of 150 gives
        // fraction 0.5, which places the top at trackTop + 37.5.
        val thumbTop = trackTop + (travel - thumbLength) * scrollFraction
        ShapeRenderer.drawRoundedRectFloat(
            graphics, rightX, thumbTop, rightX + width, thumbTop + thumbLength, width / 2f,
            ColorPalette.withAlpha(ColorPalette.blendColor(ColorPalette.accentColor, 96), alpha)
        )
    }

// ---- Tooltip ----

    fun drawTooltip(
        graphics: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int,
        header: String,
        contents: List<String>,
        opacity: Float
    ) {
        // The box takes its size from measureTooltip, so it matches what callers used when placing
        // the tooltip.
        val (width, height) = measureTooltip(font, header, contents)
        val x2 = (x + width).toFloat()
        val y2 = (y + height).toFloat()
        val radius = ColorPalette.blurRadius + 1f
        RoundedRectRenderer.beginBatch()
        try {
            // The shadow ring and the fill share one batch. Every color, including the text, is
            // scaled by opacity so the whole tooltip fades as one.
            ShapeRenderer.drawRoundedRing(
                graphics,
                x.toFloat(), y + 1f, x2, y2 + 1f,
                radius, 6f, ColorPalette.withAlpha(ColorPalette.scrimColor, opacity)
            )
            ShapeRenderer.drawRoundedRectFloat(
                graphics,
                x.toFloat(), y.toFloat(), x2, y2, radius,
                ColorPalette.withAlpha(ColorPalette.borderColor, opacity)
            )
        } finally {
            RoundedRectRenderer.endBatch()
        }
        ShapeRenderer.drawRoundedOutline(
            graphics,
            x.toFloat(), y.toFloat(), x2, y2, radius,
            ColorPalette.withAlpha(ColorPalette.disabledColor, opacity)
        )
        drawGuiText(graphics, font, header, x + PADDING, y + PADDING, ColorPalette.withAlpha(ColorPalette.textColor, opacity))
        // Row i is drawn at y + PADDING + lineHeight + LIST_GAP + i × ROW_HEIGHT, which is the
        // layout measureTooltip adds up.
        contents.forEachIndexed { index, text ->
            drawGuiText(
                graphics, font, text,
                x + PADDING, y + PADDING + font.lineHeight + LIST_GAP + index * ROW_HEIGHT,
                ColorPalette.withAlpha(ColorPalette.sliderTrackColor, opacity)
            )
        }
    }

    /** (totalWidth, totalHeight) the tooltip will occupy, for placement/off-screen clamping. */
    fun measureTooltip(font: Font, header: String, contents: List<String>): Pair<Int, Int> {
        val headerWidth = getTextWidth(font, header)
        val maxContent = contents.maxOfOrNull { getTextWidth(font, it) } ?: 0
        val width = maxOf(headerWidth, maxContent) + PADDING * 2
        val headerHeight = PADDING * 2 + font.lineHeight
        // With a lineHeight of 9 and two rows, the header part is 21 and the body is 3 + 22 = 25,
        // for a total of 46. An empty list adds no gap.
        val bodyHeight = if (contents.isEmpty()) 0 else LIST_GAP + contents.size * ROW_HEIGHT
        return width to (headerHeight + bodyHeight)
    }

    // ---- Text fitting ----

    /** Word-wrap [text] to [maxWidth] px, measuring with [font]. */
    fun wrapText(font: Font, text: String, maxWidth: Int): List<String> {
        // Empty text gives no lines. Text that already fits is returned unchanged as one line.
        if (text.isEmpty()) return emptyList()
        if (getTextWidth(font, text) <= maxWidth) return listOf(text)
        val lines = ArrayList<String>()
        var current = ""
        // The text is split on single spaces only. A word wider than maxWidth still becomes its
        // own line, unbroken.
        for (word in text.split(' ')) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            // Requiring a non-empty current line means the first word of each line is always
            // accepted, so the loop never emits an empty line before a long word.
            if (current.isNotEmpty() && getTextWidth(font, candidate) > maxWidth) {
                lines.add(current)
                current = word
            } else {
                current = candidate
            }
        }
        if (current.isNotEmpty()) lines.add(current)
        return lines
    }

    /** Single-line text shortened to [maxWidth] px with a trailing ellipsis. */
    fun truncateText(font: Font, text: String, maxWidth: Int): String {
        // Text that fits is returned without an ellipsis.
        if (getTextWidth(font, text) <= maxWidth) return text
        var length = text.length
        // Each pass drops one more character and trims trailing spaces before measuring with the
        // ellipsis, so the result never ends in a space followed by the ellipsis.
        while (length > 0 && getTextWidth(font, text.substring(0, length).trimEnd() + "…") > maxWidth) {
            length--
        }
        // If not even one character plus the ellipsis fits, the empty string is returned, not a
        // bare ellipsis.
        return if (length == 0) "" else text.substring(0, length).trimEnd() + "…"
    }

    /** [text] with leading characters shaved until it fits [maxWidth] (keeps the caret end
     *  visible as the user types into a too-long field). */
    fun trimLeadingText(font: Font, text: String, maxWidth: Int, plainText: Boolean = false): String {
        // Every suffix is re-measured in turn, one character at a time. If nothing fits, start
        // reaches text.length and the result is empty.
        var start = 0
        while (start < text.length) {
            // The plain or styled measure is picked to match how drawTextField will draw the text,
            // so the kept tail fits on screen.
            val width = if (plainText) getPlainTextWidth(font, text.substring(start)) else getTextWidth(font, text.substring(start))
            if (width <= maxWidth) break
            start++
        }
        return text.substring(start)
    }
}
