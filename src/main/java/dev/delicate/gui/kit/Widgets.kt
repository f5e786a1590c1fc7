/*
 * Draws a set of stateless controls through Render2D and the font helpers. Every color and radius
 * comes from Ui, and every animated amount is a 0..1 float the caller supplies. Several widgets
 * wrap their shadow and fill calls in RoundedCorners.begin/end inside try/finally, so end runs
 * even when a draw call throws. The measuring functions buttonWidth, chipWidth, tooltipSize and
 * segmentAt repeat the drawing arithmetic, so sizes and hit areas computed before or after drawing
 * match the drawn shapes. Text that does not fit is cut by fitHead, which keeps the start and adds
 * an ellipsis, or by fitTail, which keeps the end.
 */
package dev.delicate.gui.kit

import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.drawFontShadowMono
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.font.monoWidth
import dev.delicate.render.Render2D
import dev.delicate.render.RoundedCorners
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * The widget kit: the shared controls, built from the [Ui] tokens. Drawing-only - no
 * input handling, no state - so callers own their own animation fields and hit areas.
 */
object Widgets {
    /** Caret blink half-period, in milliseconds. */
    const val CARET_BLINK_MS = 530L
    /**
     * Horizontal padding on each side of chip text: chipWidth adds it twice, and chip offsets the
     * text by it once.
     */
    const val CHIP_PAD = 3
    /**
     * Inset on all four sides of a tooltip. Both tooltipSize and tooltip read it, so changing it
     * keeps the measured size and the drawn layout in step.
     */
    const val TIP_PAD = 6
    /**
     * Vertical step between tooltip body lines. It is fixed and does not follow font.lineHeight.
     */
    const val TIP_LINE_H = 11

    /** A surface with a hairline edge and an optional soft shadow. */
    fun panel(
        context: GuiGraphicsExtractor,
        x1: Int, y1: Int, x2: Int, y2: Int,
        radius: Float = Ui.radius,
        fill: Int = Ui.surface,
        outline: Int = Ui.outline,
        shadow: Boolean = true,
    ) {
        // Only the shadow and the fill sit inside the begin/end bracket; the outline stroke is
        // drawn after end. The finally block ensures end is reached even if a fill call fails.
        RoundedCorners.begin()
        try {
            // The shadow rectangle is shifted down by one unit, so it shows mostly under the
            // bottom edge.
            if (shadow) Render2D.softShadow(context, x1.toFloat(), y1 + 1f, x2.toFloat(), y2 + 1f, radius, 10f, Ui.shadow)
            Render2D.fillRounded(context, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), radius, fill)
        } finally {
            RoundedCorners.end()
        }
        Render2D.strokeRounded(context, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), radius, outline)
    }

    /** One horizontal hairline rule. */
    fun separator(context: GuiGraphicsExtractor, x1: Int, x2: Int, y: Int, color: Int = Ui.separator) {
        // The rule is as tall as whatever Render2D.pixel reports for this context, not a fixed 1.
        val px = Render2D.pixel(context)
        Render2D.fill(context, x1.toFloat(), y.toFloat(), x2.toFloat(), y + px, color)
    }

    /**
     * Vertical counterpart of separator: the line is px wide starting at x and spans y1 to y2.
     */
    fun separatorV(context: GuiGraphicsExtractor, x: Int, y1: Int, y2: Int, color: Int = Ui.separator) {
        val px = Render2D.pixel(context)
        Render2D.fill(context, x.toFloat(), y1.toFloat(), x + px, y2.toFloat(), color)
    }

    /**
     * The toggle switch. [on] is animated 0..1 by the caller; the knob glides. Accent
     * track when on, neutral when off, and a faint lift toward readable while hovered.
     */
    fun switch(
        context: GuiGraphicsExtractor,
        x: Int, y: Int, w: Int, h: Int,
        on: Float, hover: Float = 0f, enabled: Boolean = true,
    ) {
        // Clamping keeps an overshooting animation from pushing the knob past either end of the
        // track.
        val t = on.coerceIn(0f, 1f)
        // The off color blends text at alpha 46 toward alpha 64 as hover rises; the track then
        // blends from it toward accent by t, so t=0.5 gives a half-accent track.
        val off = Ui.mix(Ui.alpha(Ui.text, 46), Ui.alpha(Ui.text, 64), hover)
        val track = Ui.mix(off, Ui.accent, t)
        // A radius of half the height makes the track ends fully round.
        val r = h / 2f
        RoundedCorners.begin()
        try {
            Render2D.fillRounded(
                context, x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), r,
                if (enabled) track else Ui.fade(track, 0.45f),
            )
            // The inset is 16% of the height, but never below 1. For h=10 this gives inset 1.6 and
            // knob 6.8.
            val inset = (h * 0.16f).coerceAtLeast(1f)
            val knob = h - inset * 2f
            // The knob travels from x+inset at t=0 to x+w-inset-knob at t=1. For w=20 and h=10 the
            // travel is 20-3.2-6.8=10, so t=0.5 puts kx at x+6.6.
            val kx = x + inset + (w - inset * 2f - knob) * t
            val knobColor = Ui.mix(0xFFE8E8F0.toInt(), 0xFFFFFFFF.toInt(), t)
            // A small, dark shadow shifted 0.3 down sits under the knob and is drawn before it.
            Render2D.softShadow(context, kx, y + inset + 0.3f, kx + knob, y + inset + knob + 0.3f, knob / 2f, 1.2f, 0x50000000)
            Render2D.fillRounded(
                context, kx, y + inset, kx + knob, y + inset + knob, knob / 2f,
                if (enabled) knobColor else Ui.fade(knobColor, 0.6f),
            )
        } finally {
            RoundedCorners.end()
        }
    }

    /** A slim track with an accent fill and a dot handle; [hot] is the 0..1 hover/drag reveal. */
    fun slider(context: GuiGraphicsExtractor, x1: Float, cy: Float, x2: Float, fraction: Float, hot: Float, thickness: Float = 2f) {
        // Only the fill fraction is clamped here; hot is clamped separately where the handle size
        // is computed.
        val clamped = fraction.coerceIn(0f, 1f)
        val half = thickness / 2f
        val fillX = x1 + (x2 - x1) * clamped
        RoundedCorners.begin()
        try {
            Render2D.fillRounded(context, x1, cy - half, x2, cy + half, half, Ui.alpha(Ui.text, 42))
            // The accent fill is skipped while fillX is within 0.01 of x1, so a zero value draws
            // no sliver.
            if (fillX > x1 + 0.01f) Render2D.fillRounded(context, x1, cy - half, fillX, cy + half, half, Ui.accent)
            // The handle size grows from 2.6 to 3.5 times the thickness as hot goes from 0 to 1.
            // With thickness 2 that is 5.2 to 7.0.
            val d = thickness * (2.6f + 0.9f * hot.coerceIn(0f, 1f))
            // The faded accent halo appears only once hot passes 0.01. It is larger than the white
            // dot by 3*hot and is drawn underneath it.
            if (hot > 0.01f) Render2D.disc(context, fillX, cy, d + 3f * hot, Ui.fade(Ui.accent, 0.28f * hot))
            Render2D.disc(context, fillX, cy, d, 0xFFFFFFFF.toInt())
        } finally {
            RoundedCorners.end()
        }
    }

    /** Button width for ([label], [icon]) - mirrors [button]'s drawing so hit areas match the eye. */
    fun buttonWidth(font: Font, label: String, icon: Char? = null, pad: Int = 7): Int {
        // An icon takes 9 units, plus a 4-unit gap when a label follows. With pad 7, an icon and a
        // 30-wide label: 14+13+30=57. This must stay equal to the contentW arithmetic in button.
        val iconW = if (icon != null) 9 + (if (label.isEmpty()) 0 else 4) else 0
        return pad * 2 + iconW + (if (label.isEmpty()) 0 else fontWidth(font, label))
    }

    /**
     * A button. [style] carries the meaning (primary owns the accent, danger is tinted
     * destructive); [hover] is the caller-animated highlight; [pressed] sinks it slightly
     * for the click moment.
     */
    fun button(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, w: Int, h: Int,
        label: String,
        icon: Char? = null,
        style: Style = Style.NORMAL,
        hover: Float = 0f,
        pressed: Boolean = false,
        enabled: Boolean = true,
    ) {
        // Unlike panel, button draws its fill without a RoundedCorners bracket.
        val r = Ui.controlRadius
        val fill: Int
        val line: Int
        val ink: Int
        // The exhaustive when assigns all three vals for each style. A line of 0 means no outline:
        // PRIMARY and GHOST get none, because the stroke below is skipped when line is 0.
        when (style) {
            Style.PRIMARY -> { fill = Ui.mix(Ui.accent, Ui.accentHover, hover); line = 0; ink = Ui.onAccent }
            Style.DANGER -> {
                fill = Ui.mix(Ui.alpha(Ui.danger, 48), Ui.alpha(Ui.danger, 85), hover)
                line = Ui.alpha(Ui.danger, 128)
                ink = Ui.mix(Ui.danger, 0xFFFFFFFF.toInt(), 0.35f)
            }
            Style.GHOST -> {
                fill = Ui.fade(Ui.hoverOverlay, hover); line = 0
                ink = Ui.mix(Ui.textSecondary, Ui.textPrimary, hover)
            }
            Style.NORMAL -> {
                fill = Ui.mix(Ui.surfaceRaised, Ui.mix(Ui.surfaceRaised, Ui.text, 0.08f), hover)
                line = Ui.controlOutline
                ink = Ui.mix(Ui.textSecondary, Ui.textPrimary, hover)
            }
        }
        // A disabled button fades its fill, outline and ink to 40%.
        val fade = if (enabled) 1f else 0.4f
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        // Pressing shifts the fill and outline down by half a unit and the label baseline by one
        // whole unit. A disabled button never sinks.
        val sink = if (pressed && enabled) 0.5f else 0f
        Render2D.fillRounded(context, x.toFloat(), y + sink, x2, y2 + sink, r, Ui.fade(fill, fade))
        if (line != 0) Render2D.strokeRounded(context, x.toFloat(), y + sink, x2, y2 + sink, r, Ui.fade(line, fade))
        val color = Ui.fade(ink, fade)
        val iconW = if (icon != null) 9 + (if (label.isEmpty()) 0 else 4) else 0
        val contentW = iconW + (if (label.isEmpty()) 0 else fontWidth(font, label))
        // The icon and label are centered as one block within w using integer division,
        // independent of pad. For w=57 and contentW=43, cx=x+7.
        var cx = x + (w - contentW) / 2
        val ty = y + (h - font.lineHeight) / 2 + if (sink > 0f) 1 else 0
        if (icon != null) {
            // The icon is placed as a 9-tall cell, vertically centered in h, and does not take the
            // sink offset.
            Icons.draw(context, font, icon, cx, y + (h - 9) / 2, color)
            cx += iconW
        }
        if (label.isNotEmpty()) drawFontShadow(context, font, label, cx, ty, color)
    }

    /** Icon-only hover button: a soft plate on hover. */
    fun iconButton(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, size: Int,
        icon: Char, hover: Float,
        color: Int = Ui.textSecondary, hoverColor: Int = Ui.textPrimary,
    ) {
        // The hover plate is skipped below 0.01, so an idle icon button draws only its glyph.
        if (hover > 0.01f) {
            Render2D.fillRounded(
                context, x.toFloat(), y.toFloat(), (x + size).toFloat(), (y + size).toFloat(),
                Ui.controlRadius, Ui.fade(Ui.hoverOverlay, hover),
            )
        }
        // The glyph is centered as a 9x9 cell, and its color blends from color to hoverColor by
        // hover.
        Icons.draw(context, font, icon, x + (size - 9) / 2, y + (size - 9) / 2, Ui.mix(color, hoverColor, hover))
    }

    /**
     * A text field: a recessed well with a hairline stroke and an accent focus ring. The
     * value is drawn in the prose (or mono) face; while [focused] its tail is kept in
     * view and a blinking caret follows it, otherwise its head is shown, ellipsized.
     */
    fun field(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, w: Int, h: Int,
        text: String, placeholder: String,
        focused: Boolean,
        hover: Float = 0f,
        icon: Char? = null,
        mono: Boolean = false,
    ) {
        val r = Ui.controlRadius
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        // The accent glow is drawn only while focused, before the well, so it rings the field's
        // edge.
        if (focused) Render2D.softShadow(context, x.toFloat(), y.toFloat(), x2, y2, r, 3f, Ui.alpha(Ui.accent, 64))
        Render2D.fillRounded(context, x.toFloat(), y.toFloat(), x2, y2, r, Ui.surfaceSunken)
        // Focus wins outright. Otherwise, the outline blends from controlOutline toward text at
        // alpha 64 as hover rises.
        val outline = when {
            focused -> Ui.accent
            else -> Ui.mix(Ui.controlOutline, Ui.alpha(Ui.text, 64), hover)
        }
        Render2D.strokeRounded(context, x.toFloat(), y.toFloat(), x2, y2, r, outline)
        // Text starts 5 units inside the left edge; an icon pushes it 13 further (a 9-wide glyph
        // plus a 4-unit gap).
        var tx = x + 5
        val ty = y + (h - font.lineHeight) / 2
        if (icon != null) {
            Icons.draw(context, font, icon, tx, y + (h - 9) / 2, if (focused) Ui.accent else Ui.textTertiary)
            tx += 13
        }
        // The room for text runs from tx to 5 units short of the right edge.
        val room = (x + w - 5) - tx
        // The placeholder shows only when the field is empty and unfocused. A focused empty field
        // shows just the caret.
        if (text.isEmpty() && !focused) {
            drawFontShadow(context, font, fitHead(font, placeholder, room), tx, ty, Ui.textTertiary)
            return
        }
        // While focused, the tail is kept with 2 units reserved for the caret, so the caret stays
        // at the visible end. Unfocused, the head is shown with an ellipsis.
        val shown = if (focused) fitTail(font, text, room - 2, mono) else fitHead(font, text, room)
        if (mono) drawFontShadowMono(context, font, shown, tx, ty, Ui.textPrimary)
        else drawFontShadow(context, font, shown, tx, ty, Ui.textPrimary)
        // Integer division by 530 ms alternates even and odd windows, so the caret is visible for
        // 530 ms, then hidden for 530 ms.
        if (focused && (System.currentTimeMillis() / CARET_BLINK_MS) % 2 == 0L) {
            // The caret sits 1 unit past the shown text. It is measured in the same face used to
            // draw it, so it lands at the end of the glyphs.
            val cx = tx + (if (mono) monoWidth(font, shown) else fontWidth(font, shown)) + 1
            val px = Render2D.pixel(context)
            // The caret is 1.5 pixel-units wide and one line tall, raised by half a unit.
            Render2D.fill(context, cx.toFloat(), ty - 0.5f, cx + px * 1.5f, ty + font.lineHeight - 0.5f, Ui.accent)
        }
    }

    /** Width a [chip] of [text] wants - for callers that flow or scroll chips. */
    fun chipWidth(font: Font, text: String, mono: Boolean = false): Int =
        (if (mono) monoWidth(font, text) else fontWidth(font, text)) + CHIP_PAD * 2

    /** A rounded tag. */
    fun chip(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, h: Int,
        text: String, color: Int = Ui.textSecondary,
        fill: Int = Ui.alpha(Ui.text, 20), mono: Boolean = false,
    ) {
        // The width comes from chipWidth, so callers that laid out chips with it get the same
        // extents.
        val w = chipWidth(font, text, mono)
        // The radius is capped at half the height, so short chips stay pill-shaped rather than
        // overlapping their corners.
        Render2D.fillRounded(
            context, x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(),
            minOf(Ui.controlRadius, h / 2f), fill,
        )
        val ty = y + (h - font.lineHeight) / 2
        if (mono) drawFontShadowMono(context, font, text, x + CHIP_PAD, ty, color)
        else drawFontShadow(context, font, text, x + CHIP_PAD, ty, color)
    }

    /** A checkbox square; [on] is the caller-animated 0..1 check state. */
    fun checkbox(context: GuiGraphicsExtractor, font: Font, x: Int, y: Int, size: Int, on: Float, hover: Float = 0f) {
        // The corner radius is capped at a third of the size, so small boxes stay recognisably
        // square.
        val r = minOf(Ui.controlRadius, size / 3f)
        val x2 = (x + size).toFloat()
        val y2 = (y + size).toFloat()
        val empty = Ui.mix(Ui.alpha(Ui.text, 24), Ui.alpha(Ui.text, 40), hover)
        // The fill blends from the empty gray toward accent by on. The empty gray itself brightens
        // with hover.
        Render2D.fillRounded(context, x.toFloat(), y.toFloat(), x2, y2, r, Ui.mix(empty, Ui.accent, on))
        // The border fades out as on rises and is skipped entirely once on reaches 0.99.
        if (on < 0.99f) Render2D.strokeRounded(context, x.toFloat(), y.toFloat(), x2, y2, r, Ui.fade(Ui.alpha(Ui.text, 64), 1f - on))
        // The check glyph appears once on passes 0.05, with its alpha scaled by on.
        if (on > 0.05f) Icons.draw(context, font, '\ue06c', x + (size - 9) / 2, y + (size - 9) / 2, Ui.fade(Ui.onAccent, on))
    }

    /**
     * A segmented control: a recessed track with a sliding outlined thumb (the caller
     * animates [selected] as a position, so a completed animation is simply the selected
     * segment). [chosen] inks solid while a hovered one stays firmer than idle.
     */
    fun segmented(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int, w: Int, h: Int,
        labels: List<String>, selected: Float, hovered: Int, chosen: Int,
    ) {
        // With no labels nothing is drawn, which also avoids dividing w by zero below.
        if (labels.isEmpty()) return
        val r = Ui.controlRadius
        Render2D.fillRounded(context, x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), r + 1f, Ui.surfaceSunken)
        // The segment width is fractional: w=100 with 3 labels gives 33.33.
        val seg = w.toFloat() / labels.size
        // selected is a fractional index: 1.5 places the thumb halfway between segments 1 and 2,
        // at x+50 in the example above.
        val sx = x + seg * selected
        // The thumb is inset 1.5 on every side inside its segment.
        Render2D.fillRounded(context, sx + 1.5f, y + 1.5f, sx + seg - 1.5f, y + h - 1.5f, r, Ui.surfaceRaised)
        Render2D.strokeRounded(context, sx + 1.5f, y + 1.5f, sx + seg - 1.5f, y + h - 1.5f, r, Ui.controlOutline)
        // Each label's bounds are truncated to whole units per index, so neighbors share edges.
        // For w=100 and 3 labels: 0..33, 33..66, 66..100.
        labels.forEachIndexed { i, label ->
            val left = x + (seg * i).toInt()
            val right = x + (seg * (i + 1)).toInt()
            // chosen beats hovered when both name the same index. An index no label has, such as
            // -1, matches nothing.
            val color = when {
                i == chosen -> Ui.textPrimary
                i == hovered -> Ui.mix(Ui.textSecondary, Ui.textPrimary, 0.6f)
                else -> Ui.textTertiary
            }
            // Each label is cut to its segment width less 6, then centered by its shown width.
            val shown = fitHead(font, label, right - left - 6)
            val tx = left + (right - left - fontWidth(font, shown)) / 2
            drawFontShadow(context, font, shown, tx, y + (h - font.lineHeight) / 2, color)
        }
    }

    /** Hit-testing counterpart of [segmented]: the segment under ([x],[w],[count]) at [mx]. */
    fun segmentAt(x: Int, w: Int, count: Int, mx: Double): Int {
        // Returns -1 for no segments or when mx is outside [x, x+w).
        if (count <= 0 || mx < x || mx >= x + w) return -1
        // This uses the same fractional segment width as segmented. The coerce absorbs rounding at
        // the right edge. For x=0, w=100, count=3 and mx=70: 70/33.33 is about 2.1, giving 2.
        return (((mx - x) / (w.toDouble() / count)).toInt()).coerceIn(0, count - 1)
    }

    /** A hairline scrollbar: only drawn when the content overflows the viewport. */
    fun scrollbar(
        context: GuiGraphicsExtractor,
        x: Float, top: Float, bottom: Float,
        content: Float, viewport: Float, scroll: Float, alpha: Float,
        width: Float = 2f,
    ) {
        // The early return also guarantees content > viewport > 0, so the divisions below are by
        // positive values.
        if (content <= viewport || viewport <= 0f || alpha <= 0.01f) return
        val track = bottom - top
        // Tracks of 4 units or less draw nothing.
        if (track <= 4f) return
        // The thumb is proportional to viewport/content, at least 10 (or the whole track if it is
        // shorter) and at most the track. Track 100, viewport 200, content 800 gives 25.
        val thumb = (track * viewport / content).coerceIn(minOf(10f, track), track)
        val max = content - viewport
        // The scroll ratio is clamped to 0..1. With scroll 300 of max 600, the ratio is 0.5, so y
        // = top + 75*0.5 = top + 37.5 for that thumb.
        val y = top + (track - thumb) * (scroll / max).coerceIn(0f, 1f)
        Render2D.fillRounded(context, x, y, x + width, y + thumb, width / 2f, Ui.fade(Ui.alpha(Ui.text, 96), alpha))
    }

    /** A color swatch: content over a faint checker (so alpha is readable), bordered. */
    fun swatch(context: GuiGraphicsExtractor, x: Int, y: Int, w: Int, h: Int, argb: Int, radius: Float = Ui.controlRadius) {
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        // The checker is drawn only for translucent colors; an opaque color would hide it anyway.
        if (Render2D.alphaOf(argb) < 255) {
            Render2D.fillRounded(context, x.toFloat(), y.toFloat(), x2, y2, radius, 0xFFCFCFD6.toInt())
            // Cells are a third of the height, at least 2: h=12 gives 4.
            val cell = maxOf(2, h / 3)
            // The scissor push and pop are paired around the checker loop, so the squares are
            // clipped to the swatch bounds.
            Render2D.pushScissor(context, x, y, x + w, y + h)
            var cy = y
            var row = 0
            while (cy < y + h) {
                // Odd rows start one cell over, and each row steps two cells, so the dark squares
                // alternate into a checker.
                var cx = x + if (row % 2 == 0) 0 else cell
                while (cx < x + w) {
                    // minOf trims the last column and row to the swatch edge.
                    Render2D.rect(context, cx, cy, minOf(cx + cell, x + w), minOf(cy + cell, y + h), 0xFF8E8E98.toInt())
                    cx += cell * 2
                }
                cy += cell
                row++
            }
            Render2D.popScissor(context)
        }
        // The color itself is drawn over the checker, so its alpha shows the pattern through.
        Render2D.fillRounded(context, x.toFloat(), y.toFloat(), x2, y2, radius, argb)
        Render2D.strokeRounded(context, x.toFloat(), y.toFloat(), x2, y2, radius, Ui.alpha(Ui.text, 48))
    }

    /** The (width, height) [tooltip] needs for ([title], [lines]). */
    fun tooltipSize(font: Font, title: String, lines: List<String>): Pair<Int, Int> {
        val titleWidth = fontWidth(font, title)
        // maxOfOrNull gives null for an empty list, which counts as 0 below.
        val widest = lines.maxOfOrNull { fontWidth(font, it) }
        val w = maxOf(titleWidth, widest ?: 0) + TIP_PAD * 2
        // The height is the padding on both sides, plus the title line, plus a 3-unit gap and 11
        // per line when there are lines. With a 9-tall font and two lines: 12+9+3+22=46.
        val h = TIP_PAD * 2 + font.lineHeight + (if (lines.isEmpty()) 0 else 3 + lines.size * TIP_LINE_H)
        return w to h
    }

    /**
     * The tooltip surface: shadowed overlay panel, primary-text title, secondary lines.
     * [x],[y] is the top-left the caller placed; [alpha] fades the whole plate.
     */
    fun tooltip(
        context: GuiGraphicsExtractor,
        font: Font,
        x: Int, y: Int,
        title: String, lines: List<String>,
        alpha: Float,
    ) {
        // The size is taken from tooltipSize, so the drawn plate matches what the caller measured
        // for placement.
        val (w, h) = tooltipSize(font, title, lines)
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        // The corner radius is one unit larger than the control radius.
        val r = Ui.controlRadius + 1f
        RoundedCorners.begin()
        try {
            Render2D.softShadow(context, x.toFloat(), y + 1f, x2, y2 + 1f, r, 6f, Ui.fade(Ui.shadow, alpha))
            Render2D.fillRounded(context, x.toFloat(), y.toFloat(), x2, y2, r, Ui.fade(Ui.surfaceOverlay, alpha))
        } finally {
            RoundedCorners.end()
        }
        Render2D.strokeRounded(context, x.toFloat(), y.toFloat(), x2, y2, r, Ui.fade(Ui.outline, alpha))
        drawFontShadow(context, font, title, x + TIP_PAD, y + TIP_PAD, Ui.fade(Ui.textPrimary, alpha))
        // Line i is placed at y+TIP_PAD+lineHeight+3+i*TIP_LINE_H, the same spacing tooltipSize
        // counts.
        lines.forEachIndexed { i, line ->
            val ly = y + TIP_PAD + font.lineHeight + 3 + i * TIP_LINE_H
            drawFontShadow(context, font, line, x + TIP_PAD, ly, Ui.fade(Ui.textSecondary, alpha))
        }
    }

    /** Greedy word-wrap into [maxWidth]px lines. */
    fun wrap(font: Font, text: String, maxWidth: Int): List<String> {
        // Empty text yields no lines, and text that already fits yields itself as the only line.
        if (text.isEmpty()) return emptyList()
        if (fontWidth(font, text) <= maxWidth) return listOf(text)
        val lines = ArrayList<String>()
        var line = ""
        // Words are split on single spaces, so repeated spaces produce empty words. A word wider
        // than maxWidth is never broken; it takes a line of its own.
        for (word in text.split(' ')) {
            val candidate = if (line.isEmpty()) word else "$line $word"
            // The first word on a line is always accepted, which is why an overlong word cannot
            // loop or vanish.
            if (line.isNotEmpty() && fontWidth(font, candidate) > maxWidth) {
                lines.add(line)
                line = word
            } else {
                line = candidate
            }
        }
        // The last partial line is flushed here.
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    /**
     * Text that fits is returned unchanged. Otherwise it drops one character at a time from the
     * end, trims trailing spaces and appends an ellipsis until the result fits. If no prefix fits
     * with the ellipsis, it returns an empty string. The width is always measured with fontWidth.
     */
    fun fitHead(font: Font, text: String, width: Int): String {
        if (fontWidth(font, text) <= width) return text
        var end = text.length
        // This costs one width measurement per dropped character.
        while (end > 0 && fontWidth(font, text.substring(0, end).trimEnd() + "…") > width) end--
        return if (end == 0) "" else text.substring(0, end).trimEnd() + "…"
    }

    /**
     * This drops leading characters one at a time until the remaining suffix fits, adding no
     * ellipsis. It returns an empty string if even the last character is too wide. mono selects
     * monoWidth for measuring.
     */
    fun fitTail(font: Font, text: String, width: Int, mono: Boolean = false): String {
        var start = 0
        while (start < text.length &&
            (if (mono) monoWidth(font, text.substring(start)) else fontWidth(font, text.substring(start))) > width
        ) start++
        return text.substring(start)
    }

    /** A button's visual role. */
    enum class Style { NORMAL, PRIMARY, DANGER, GHOST }
}
