/*
 * Shows the enabled, HUD-visible modules as a stack of labelled lines that animate in and out.
 * Each measure pass calls refreshEntries, which keeps one cached Entry per module, re-measures
 * changed labels, sorts the list and gives rows to the lines that are not leaving. renderContent
 * then reads that list each frame. It moves every entry's alpha and y toward its target, drops
 * entries that have fully faded, and collects Row snapshots. Two draw passes follow: flat strips
 * and edge lines in one ShapeRenderer batch, then the text on top. measure has to run before
 * renderContent, because renderContent returns early while displayEntries is empty.
 */
package dev.delicate.hud.parts

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.HudEditor
import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.gui.font.GuiFontScaler
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.mixin.accessor.ToastManagerAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.NoRenderModule
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.module.setting.withTags
import dev.delicate.render.ShapeRenderer
import java.awt.Color
import kotlin.comparisons.compareValues
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * The enabled module list: a snug panel against the anchored edge, the first
 * line sitting flush against the top, and a slim bar marking which edge the
 * list hangs off.
 *
 * Widths come from Minecraft's own font measure of each label, at any scale.
 * On the top-right corner the list lifts clear of the toast overlay.
 */
class ArrayListHud(module: Module) : HudElement(
    module,
    key = "arraylist",
    displayName = "Array List",
    align = HorizontalAlign.RIGHT,
    anchor = VerticalAlign.TOP,
    offsetX = LINE_PADDING,
    offsetY = LINE_PADDING,
) {

    /**
     * Base colour for Static and Crystal, and the starting end of the Wave blend.
     */
    private val colorSetting = colorSetting(
        name = "Color",
        defaultValue = ModColor(119, 68, 255, 255),
    )

    /**
     * Index 0 is Crystal, which getEntryColor reaches through its else branch and
     * computeWaveColor.
     */
    private val modeSetting = enumSetting(
        name = "Mode",
        options = listOf(MODE_CRYSTAL, MODE_STATIC, MODE_WAVE, MODE_RAINBOW),
        defaultIndex = 0,
        description = "Crystal shades the colour lighter down the list with a slow glint; " +
            "Wave blends into the Second Color; Rainbow cycles the hue",
    )

    /**
     * Read only in the Wave branch of getEntryColor, and shown only while isWaveActive holds.
     */
    private val secondColorSetting = colorSetting(
        name = "Second Color",
        defaultValue = ModColor(255, 85, 255, 255),
    )
        .withTags("Array List Color2")
        .also { it.visibleIf { isWaveActive(this@ArrayListHud) } }

    /**
     * Used by Rainbow as a hue rate, by Wave as the sine frequency, and by Crystal as the divisor
     * of the highlight period.
     */
    private val waveSpeedSetting = floatSetting(
        name = "Wave Speed",
        description = "How fast the colours move",
        defaultValue = 1.5f,
        min = 0.1f,
        max = 5.0f,
    ).withTags("Array List WaveSpeed")

    /**
     * Per-line offset in the colour cycle; at 0 every line shares one colour at any instant.
     */
    private val waveSpreadSetting = floatSetting(
        name = "Wave Spread",
        description = "How far apart neighbouring lines are in the colour cycle",
        defaultValue = 0.35f,
        min = 0.0f,
        max = 2.0f,
    ).withTags("Array List WaveSpread")

    private val infoSetting = booleanSetting(
        name = "Info",
        description = "Show each module's mode or state after its name, in grey",
        defaultValue = true,
    )

    private val backgroundSetting = booleanSetting(
        name = "Background",
        description = "A dark strip behind each line",
        defaultValue = true,
    )

    /**
     * Shifted into the alpha byte of a black colour, so 120 becomes 0x78000000 before the row
     * alpha scales it.
     */
    private val backgroundAlphaSetting = intSetting(
        name = "Background Alpha",
        description = "How dark the strip is",
        defaultValue = 120,
        min = 0,
        max = 255,
    )

    /**
     * MODE_NONE holds the same string as ANIMATION_NONE, and drawOutlines is skipped when it is
     * selected.
     */
    private val lineSetting = enumSetting(
        name = "Line",
        options = listOf(LINE_SIDE, LINE_OUTLINE, MODE_NONE),
        defaultIndex = 0,
        description = "A bar on the anchored edge, or a line around the whole list",
    )

    private val sortSetting = enumSetting(
        name = "Sort",
        options = listOf(SORT_WIDTH, SORT_A_Z),
        defaultIndex = 0,
        description = "Longest first, or alphabetical",
    )

    private val lowercaseSetting = booleanSetting(
        name = "Lowercase",
        description = "Write module names in lower case",
        defaultValue = false,
    )

    private val hideRenderSetting = booleanSetting(
        name = "Hide Render",
        description = "Leave render modules out: they are rarely what you need to see",
        defaultValue = false,
    )

    /**
     * Animation is active only while this is not None and Slide is on (see shouldAnimate).
     */
    private val animationSetting = enumSetting(
        name = "Animation",
        options = listOf(ANIMATION_SLIDE, ANIMATION_DASH, ANIMATION_FADE, ANIMATION_NONE),
        defaultIndex = 0,
        description = "How lines arrive and leave. Dash slides with a short trail behind it",
    )

    private val slideSetting = booleanSetting(
        name = "Slide",
        description = "Animate lines in and out",
        defaultValue = true,
    )

    /**
     * Per-module cache that lives across frames. index stores the GuiFontScaler.reloadCount seen
     * at the last measurement. y is NaN until the first frame places the line. row is the line's
     * slot among the entries that are not leaving.
     */
    private class Entry(val module: Module) {
        var label = ""
        var suffix = ""
        var labelWidth = 0
        var width = 0
        var index = -1
        var alpha = 0f
        var leaving = false
        var y = Float.NaN
        var row = 0
    }

    /**
     * Insertion order here is the order that sortWith starts from, and ties keep it because the
     * sort is stable.
     */
    private val entriesByModule: MutableMap<Module, Entry> = LinkedHashMap()
    private val displayEntries = ArrayList<Entry>(32)

    /**
     * Zero means no frame has been drawn yet, so the first frame gets a delta of 0.
     */
    private var lastFrameTime = 0L
    /**
     * Stays false until the first refresh, so modules that are already enabled at that point
     * appear fully visible instead of sliding in.
     */
    private var populated = false

    /**
     * Sets the element's base size from the entries built by refreshEntries.
     */
    override fun measure(font: Font) {
        val rowHeight = getRowHeight(font)
        refreshEntries(font)

        // An empty list still reserves a 48-wide, one-row box so the element can be placed.
        if (displayEntries.isEmpty()) {
            position.baseWidth = 48
            position.baseHeight = rowHeight
            return
        }

        var maxWidth = 0
        for (e in displayEntries) if (e.width > maxWidth) maxWidth = e.width

        // For example, a widest line of 80 gives 80 + 4 + 2 = 86.
        position.baseWidth = maxWidth + (ROW_PADDING * 2) + LINE_PADDING
        // Leaving lines no longer count toward the height while they animate out.
        position.baseHeight = displayEntries.count { !it.leaving } * rowHeight
    }

    private fun refreshEntries(font: Font) {
        // Read before populated is set, so only the first call sees true.
        val firstPass = !populated
        populated = true

        val active = HashSet<Module>()
        for (m in ModuleRegistry.modules) {
            if (!m.isEnabled || !m.isVisibleInHud) continue
            if (hideRenderSetting.value && m.category == ModuleCategory.RENDER) continue
            active.add(m)

            // A new entry starts at alpha 0 and animates in, unless this is the first pass or
            // animation is off. An entry that was leaving and comes back keeps its current alpha.
            val entry = entriesByModule.getOrPut(m) {
                Entry(m).also { if (firstPass || !shouldAnimate()) it.alpha = 1f }
            }
            entry.leaving = false
        }

        // Entries whose module is no longer active stay in the map, marked leaving, until
        // renderContent has faded them out.
        for (entry in entriesByModule.values) {
            if (!active.contains(entry.module)) {
                entry.leaving = true
            }
        }

        for (entry in entriesByModule.values) {
            val name = if (lowercaseSetting.value) entry.module.name.lowercase() else entry.module.name
            // A blank modeInfo becomes an empty suffix, so no stray space gets measured or drawn.
            val info = if (!infoSetting.value) "" else entry.module.modeInfo?.takeIf { it.isNotBlank() }
                ?.let { if (lowercaseSetting.value) it.lowercase() else it } ?: ""

            // Skips re-measuring unless the label, the suffix or the font reload count has
            // changed.
            if (name == entry.label && info == entry.suffix && entry.index == GuiFontScaler.reloadCount) {
                continue
            }
            entry.label = name
            entry.suffix = info
            entry.index = GuiFontScaler.reloadCount
            entry.labelWidth = getTextWidth(font, name)
            // The suffix is measured with its leading space; for example, a label of 40 and a "
            // Fast" of 25 give a width of 65.
            entry.width = entry.labelWidth + if (info.isEmpty()) 0 else getTextWidth(font, " $info")
        }

        // Leaving entries are included so they can still be drawn while they fade.
        displayEntries.clear()
        displayEntries.addAll(entriesByModule.values)

        val alignTop = position.anchor == VerticalAlign.TOP
        if (sortSetting.selected == SORT_A_Z) {
            // Alphabetical order ignores case, because both labels are lowercased before
            // comparing.
            if (displayEntries.size > 1) displayEntries.sortWith(NameComparator())
        } else {
            // On the top edge the longest line has to sit above the rest, so
            // neighbours share an edge and the stack reads as a single block.
            // Flip the anchor and the order flips with it.
            if (alignTop) {
                if (displayEntries.size > 1) displayEntries.sortWith(ReverseWidthComparator())
            } else {
                if (displayEntries.size > 1) displayEntries.sortWith(WidthComparator())
            }
        }

        // Only entries that are not leaving advance the counter. For A, B leaving and C, A gets
        // row 0 and C row 1, while B keeps its old row and fades in place.
        var row = 0
        for (entry in displayEntries) if (!entry.leaving) entry.row = row++
    }

    private fun shouldAnimate(): Boolean = slideSetting.value && animationSetting.selected != ANIMATION_NONE

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        if (displayEntries.isEmpty()) return

        val now = System.nanoTime()
        // Clamped to 0.1 s, so a long stall steps the animation by at most that much.
        val deltaSeconds = if (lastFrameTime == 0L) 0f else ((now - lastFrameTime) / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastFrameTime = now
        // Frame-rate independent easing. At 60 fps the delta is about 0.0167 s, giving 1 -
        // exp(-0.233), about 0.21, so each frame closes roughly a fifth of the gap.
        val smoothing = if (shouldAnimate()) 1f - exp(-FADE_RATE * deltaSeconds) else 1f

        val rowHeight = getRowHeight(font)
        val rightAligned = isRightAligned
        // The anchored edge in screen space, the fixed target a sliding line
        // moves toward.
        val rightEdge = if (rightAligned) position.screenX + position.baseWidth else position.screenX

        // Lifted clear of the toast overlay.
        val toastLift = toastOffset() / position.scale
        // Wall-clock seconds drive every colour mode, so all lines share one phase per frame.
        val time = System.currentTimeMillis() / 1000.0

        // Targets are computed into rows that the draw passes then read.
        val rows = ArrayList<Row>(displayEntries.size)
        var index = 0
        val total = displayEntries.size
        for (entry in displayEntries) {
            val targetAlpha = if (entry.leaving) 0f else 1f
            // Linear step of deltaSeconds / 0.22, so a full fade in or out takes about 0.22 s.
            entry.alpha = if (!shouldAnimate()) targetAlpha
                else moveTowards(entry.alpha, targetAlpha, deltaSeconds / SLIDE_SPEED)

            // Removal from the map is safe inside this loop because the loop walks displayEntries,
            // a separate list.
            if (entry.leaving && entry.alpha <= 0.001f) {
                // Drop it only once it has actually left, so a line that comes
                // straight back does not have to start from invisible.
                entriesByModule.remove(entry.module)
                continue
            }

            // Target top for the row: screenY, plus the toast lift, plus row times rowHeight.
            val top = position.screenY + toastLift + entry.row * rowHeight
            // A NaN y, or animation being off, snaps straight to the target; otherwise y eases by
            // the smoothing factor.
            entry.y = if (entry.y.isNaN() || !shouldAnimate()) top else entry.y + (top - entry.y) * smoothing

            val eased = GlobalSettings.applyEasing(entry.alpha)
            // At eased 0 the offset is the full line width plus the bar, so the line starts off
            // the anchored side. A width of 60 gives 66 at eased 0 and 0 at eased 1.
            val travel = when (animationSetting.selected) {
                ANIMATION_FADE, ANIMATION_NONE -> 0f
                else -> ((entry.width + ROW_PADDING * 2 + LINE_PADDING) * (1f - eased))
            }
            // Slide and Dash never go below 0.35 alpha, while Fade follows the eased value all the
            // way from 0.
            val alpha = when (animationSetting.selected) {
                ANIMATION_NONE -> 1f
                ANIMATION_FADE -> eased
                else -> 0.35f + eased * 0.65f
            }

            val lineWidth = entry.width + ROW_PADDING * 2
            // Right-aligned lines sit just left of the bar, and travel pushes them right.
            // Left-aligned lines sit just right of the bar, and travel pulls them left.
            val left = if (rightAligned) rightEdge - LINE_PADDING - lineWidth + travel.roundToInt()
                       else rightEdge + LINE_PADDING - travel.roundToInt()

            // index counts only the rows that are kept, while total was taken before any removals
            // in this loop.
            rows.add(Row(entry, left, entry.y.roundToInt(), lineWidth, getEntryColor(index, total, time), alpha))
            index++
        }

        // One batch for every backing strip and outline: all of it is flat
        // colour, so a single buffer flush covers the backdrop and the edge
        // accents together. The letters that sit on it are text, and draw
        // after it.
        ShapeRenderer.withRenderState {
            // All strips use the backgroundAlphaSetting value as black, scaled by the row alpha.
            if (backgroundSetting.value) {
                for (row in rows) {
                    ShapeRenderer.fillRect(
                        extractor, row.x, row.y, row.x + row.width, row.y + rowHeight,
                        ShapeRenderer.withAlphaScaled(backgroundAlphaSetting.value shl 24, row.alpha),
                    )
                }
            }
            // Runs inside the same batch as the strips, so the side bars and outlines flush with
            // them.
            if (lineSetting.selected != MODE_NONE) drawOutlines(extractor, rows, rowHeight, rightAligned, rightEdge)
        }

        for (row in rows) {
            val color = ShapeRenderer.withAlphaScaled(row.color, row.alpha)
            // With ROW_PADDING 2, (rowHeight - lineHeight) / 2 is 1, and adding 1 puts the text 2
            // px below the row top.
            val textY = row.y + (rowHeight - font.lineHeight) / 2 + 1

            // The dash trail is drawn as fading text copies stepping behind
            // the line.
            if (animationSetting.selected == ANIMATION_DASH && row.entry.alpha < 1f && !row.entry.leaving) {
                drawDashTrail(extractor, font, row, textY, rightAligned)
            }

            val innerX = row.x + ROW_PADDING
            drawGuiText(extractor, font, row.entry.label, innerX, textY, color)
            // The suffix starts at labelWidth, matching how width was summed in refreshEntries.
            if (row.entry.suffix.isNotEmpty()) {
                drawGuiText(
                    extractor, font, " " + row.entry.suffix, innerX + row.entry.labelWidth, textY,
                    ShapeRenderer.withAlphaScaled(GREY, row.alpha),
                )
            }
        }
    }

    /**
     * The lift the toast overlay needs. Only a right-aligned list on the top
     * edge, reaching into the toast column, is lifted.
     */
    private fun toastOffset(): Float {
        // Returns 0 whenever the HUD editor is rendering, or the list is not right-aligned on the
        // top edge.
        if (HudEditor.isRenderActive || !isRightAligned || position.anchor != VerticalAlign.TOP) return 0f

        // With toasts hidden there is nothing to clear.
        if (NoRenderModule.instance?.let { it.isActive(it.toasts) } == true) return 0f

        val visibleUntil = mc.window.guiScaledWidth - TOAST_MARGIN
        // A list whose right end stays left of guiScaledWidth - 160 does not reach the toast
        // column.
        if (position.screenX + position.baseWidth * position.scale < visibleUntil) return 0f

        val slots = (mc.gui.toastManager()!! as ToastManagerAccessor)
            .delicateOccupiedSlots().length()
        // For example, 2 occupied slots give 66; with screenY at 4 the lift is 62, and it is never
        // negative.
        val bottom = slots * TOAST_SLOT_HEIGHT + 2
        return (bottom - position.screenY).coerceAtLeast(0).toFloat()
    }

    private fun drawOutlines(
        extractor: GuiGraphicsExtractor,
        rows: List<Row>,
        rowHeight: Int,
        rightAligned: Boolean,
        rightEdge: Int,
    ) {
        // The outline pieces for each row are placed from the row's own bounds, its previous row
        // and the anchored edge.
        for ((index, row) in rows.withIndex()) {
            val color = ShapeRenderer.withAlphaScaled(row.color, row.alpha)
            // Right-aligned, the bar sits just inside rightEdge; left-aligned, it starts at
            // rightEdge and extends outward.
            val barLeft = if (rightAligned) rightEdge - LINE_PADDING else rightEdge
            // The side bar is drawn for both line styles: it is what says
            // which edge the list belongs to.
            ShapeRenderer.fillRect(extractor, barLeft, row.y, barLeft + LINE_PADDING, row.y + rowHeight, color)

            if (lineSetting.selected == LINE_OUTLINE) {
                // The vertical edge on the row's free side, one pixel outside the row.
                val side = if (rightAligned) row.x - 1 else row.x + row.width
                ShapeRenderer.fillRect(extractor, side, row.y, side + 1, row.y + rowHeight, color)

                // The previous row's free edge, or the bar's outer edge for the first row, so the
                // top line runs from the row to the bar.
                val neighbourSide = rows.getOrNull(index - 1)?.let {
                    if (rightAligned) it.x - 1 else it.x + it.width
                } ?: (if (rightAligned) rightEdge - LINE_PADDING else rightEdge + LINE_PADDING)

                // Closing the outline at the junction between two lines of
                // different length is what makes it read as one shape.
                val from = min(side, neighbourSide)
                val to = max(side, neighbourSide) + 1
                // A one-pixel horizontal segment above the row, spanning the gap between the two
                // edges.
                ShapeRenderer.fillRect(extractor, from, row.y - 1, to, row.y, color)

                // Only the last row closes the bottom of the outline.
                if (index == rows.size - 1) {
                    val (left, right) = if (rightAligned) side to rightEdge else rightEdge to side + 1
                    ShapeRenderer.fillRect(extractor, left, row.y + rowHeight, right, row.y + rowHeight + 1, color)
                }
            }
        }
    }

    /**
     * A few copies of the line trailing behind it while it slides in, each
     * one dimmer and further back.
     */
    private fun drawDashTrail(
        extractor: GuiGraphicsExtractor,
        font: Font,
        row: Row,
        textY: Int,
        rightAligned: Boolean,
    ) {
        // Steps 1 to 4, each one further back.
        for (step in 1 until GLOW_STEPS + 1) {
            // The gap shrinks as the line arrives. At alpha 0.5, step 2 gives 2 × 14 × 0.5 = 14
            // px.
            val gap = (step * DASH_SPACING * (1f - row.entry.alpha))
            val x = row.x + ROW_PADDING + (if (rightAligned) gap else -gap).roundToInt()
            // At entry alpha 0.5, step 1 gives (1 - 1/5) × 0.5 × 0.5 = 0.2.
            val alpha = (1f - step / (GLOW_STEPS + 1f)) * 0.5f * (1f - row.entry.alpha)
            // Copies at or below 0.02 alpha are skipped.
            if (alpha <= 0.02f) continue
            drawGuiText(extractor, font, row.entry.label, x, textY, ShapeRenderer.withAlphaScaled(row.color, alpha))
        }
    }

    /**
     * index is the row's draw position, and size is the row count used by Crystal's shading.
     */
    private fun getEntryColor(index: Int, size: Int, time: Double): Int {
        val base = colorSetting.computeColor().argb
        return when (modeSetting.selected) {
            MODE_STATIC -> base
            MODE_RAINBOW -> {
                // With the defaults, the hue moves 0.15 cycles per second, about 6.7 s per cycle,
                // and 0.028 per line.
                val hue = ((time * waveSpeedSetting.value * 0.1 +
                    index * waveSpreadSetting.value * 0.08).rem(1.0)).toFloat()
                // Keeps only the RGB from HSBtoRGB and forces it fully opaque.
                0xff000000.toInt() or (Color.HSBtoRGB(hue, 0.6f, 1f) and 0x00ffffff)
            }

            MODE_WAVE -> {
                // Maps the sine from -1..1 onto a blend factor of 0..1.
                val t = (sin(time * waveSpeedSetting.value + index * waveSpreadSetting.value)
                    .toFloat() + 1f) / 2f
                ShapeRenderer.lerpColor(base, secondColorSetting.computeColor().argb, t)
            }

            else -> computeWaveColor(base, index, size, time)
        }
    }

    /**
     * Crystal: the base colour, height-shaded down the list, with a highlight
     * passing through so a long list reads as one slow motion rather than a
     * solid block. All of it is driven by the same Wave Speed.
     */
    private fun computeWaveColor(base: Int, index: Int, size: Int, time: Double): Int {
        // Lines further down sit further toward white.
        val depth = if (size <= 1) 0f else index / (size - 1f)
        // For example, 5 lines give index 2 a depth of 0.5, so it is blended 0.175 toward white.
        val shaded = ShapeRenderer.lerpColor(base, WHITE, 0.35f * depth)

        // The default speed of 1.5 gives a 4 / 1.5 ≈ 2.67 s sweep; the floor of 0.1 caps the
        // period at 40 s.
        val period = WAVE_PERIOD / waveSpeedSetting.value.coerceAtLeast(0.1f)
        val sweep = (time % period / period).toFloat()
        // The highlight runs from -2.5 to size + 2.5, so it enters and leaves the list completely.
        val highlightPos = sweep * (size + WAVE_SCALE * 2f) - WAVE_SCALE
        // Full strength at the highlight centre, falling to 0 at 2.5 rows away.
        val highlight = (1f - abs(index - highlightPos) / WAVE_SCALE).coerceIn(0f, 1f)
        // Squaring sharpens the falloff; at its peak a line moves 0.45 of the way to white.
        return ShapeRenderer.lerpColor(shaded, WHITE, HIGHLIGHT_ALPHA * highlight * highlight)
    }

    /**
     * One line of text plus 2 px, used for both the measured height and the row spacing.
     */
    override fun getRowHeight(font: Font): Int = font.lineHeight + ROW_PADDING

    /**
     * Clamps at the target, so the value never overshoots.
     */
    private fun moveTowards(current: Float, target: Float, stepBudget: Float): Float {
        return if (current < target) min(target, current + stepBudget) else max(target, current - stepBudget)
    }

    /**
     * Orders by label case-insensitively, used for A-Z.
     */
    private class NameComparator : Comparator<Entry> {
        override fun compare(o1: Entry, o2: Entry): Int =
            compareValues(o1.label.lowercase(), o2.label.lowercase())
    }

    /**
     * Ascending width, used when the list is anchored to the bottom.
     */
    private class WidthComparator : Comparator<Entry> {
        override fun compare(o1: Entry, o2: Entry): Int = compareValues(o1.width, o2.width)
    }

    /**
     * Descending width, used when anchored to the top.
     */
    private class ReverseWidthComparator : Comparator<Entry> {
        override fun compare(o1: Entry, o2: Entry): Int = compareValues(o2.width, o1.width)
    }

    /**
     * A per-frame snapshot in screen pixels, shared by the strip, outline and text passes.
     */
    private class Row(
        val entry: Entry,
        val x: Int,
        val y: Int,
        val width: Int,
        val color: Int,
        val alpha: Float,
    )

    private companion object {
        const val MODE_CRYSTAL = "Crystal"
        const val MODE_STATIC = "Static"
        const val MODE_WAVE = "Wave"
        const val MODE_RAINBOW = "Rainbow"
        const val LINE_SIDE = "Side"
        const val LINE_OUTLINE = "Outline"
        const val MODE_NONE = "None"
        const val SORT_WIDTH = "Width"
        const val SORT_A_Z = "A-Z"
        const val ANIMATION_SLIDE = "Slide"
        const val ANIMATION_DASH = "Dash"
        const val ANIMATION_FADE = "Fade"
        const val ANIMATION_NONE = "None"

        const val LINE_PADDING = 2
        const val ROW_PADDING = 2
        const val SLIDE_SPEED = 0.22f
        const val TOAST_MARGIN = 160
        const val TOAST_SLOT_HEIGHT = 32
        const val FADE_RATE = 14f
        const val GLOW_STEPS = 4
        const val DASH_SPACING = 14f
        const val WHITE = 0xFFFFFFFF.toInt()
        const val GREY = 0xFFA0A0A8.toInt()
        const val DIM_FACTOR = 0.35f
        const val WAVE_PERIOD = 4.0
        const val WAVE_SCALE = 2.5f
        const val HIGHLIGHT_ALPHA = 0.45f

        /**
         * Controls whether Second Color is shown; it needs enabledSetting to be on and Wave mode
         * selected.
         */
        fun isWaveActive(hud: ArrayListHud): Boolean {
            return hud.enabledSetting.value && hud.modeSetting.selected == MODE_WAVE
        }
    }
}
