/*
 * A settings window page that shows a scrollable list of rows for a General tab or a Theme tab,
 * and routes mouse input back to those rows. Each render rebuilds the row list from live settings,
 * measures it, clamps the scroll offset and draws the visible rows inside a scissor. While drawing
 * it records named hit zones in `zones` and one rectangle per row in `rowZones`, and the mouse
 * handlers read both on the next event. Clicks go first to the colour picker, then the tab strip,
 * then named preset and action zones, and last to the row under the cursor. A slider drag lives in
 * `dragging` and `dragTrack` from click to release, and ending it marks the config dirty.
 */
package dev.delicate.gui.windows.impl

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.ClickGui
import dev.delicate.gui.GuiTheme
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.gui.kit.Anim
import dev.delicate.gui.kit.ColorPicker
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.Themes
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.gui.windows.HitZones
import dev.delicate.gui.windows.WindowBounds
import dev.delicate.gui.windows.WindowKit
import dev.delicate.gui.windows.WindowLayout
import dev.delicate.gui.windows.WindowPage
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.modules.client.Colors
import dev.delicate.module.setting.ModColor
import dev.delicate.render.Render2D
import dev.delicate.ui.licenses.LicensesScreen
import dev.delicate.util.UpdateCheck
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Global settings window with two tabs: General (text, motion, layout, menu and
 * about options) and Theme (presets, colours and shape of the ClickGUI).
 */
class GlobalSettingsWindow : WindowPage {
    override val id = "global_settings"
    override val order = 30
    override val title = "Settings"
    override val icon = '\ue154'
    override val minW = 210
    override val minH = 150

    /**
     * 0 selects the General rows and any other value selects the Theme rows, as activeRows checks.
     */
    private var tab = 0
    private var tabSlide = 0f
    /**
     * Pixel offset of the rows, clamped in both render and mouseScrolled.
     */
    private var scroll = 0f
    /**
     * Written by each render and read by mouseScrolled, so scrolling uses the sizes of the last
     * drawn frame.
     */
    private var contentH = 0
    private var viewH = 0

    private val picker = ColorPicker()
    /**
     * Cleared at the start of every render, so click handlers only see zones from the latest
     * frame.
     */
    private val zones = HitZones()
    /**
     * Each row paired with its [x, y, w, h] screen rectangle, recorded for every row even when it
     * is scrolled out of view.
     */
    private val rowZones = ArrayList<Pair<Row, IntArray>>()

    /**
     * Read again on each access and may be null, so row lambdas fall back to defaults such as true
     * or 4.
     */
    private val gui: ClickGuiModule?
        get() = ClickGuiModule.instance

    private val colors: Colors?
        get() = ModuleManager.getModule(Colors::class.java)

    private fun dirty() = ConfigManager.markDirty()

    // --- rows ----------------------------------------------------------------

    private sealed class Row(val label: String) {
        class Heading(label: String) : Row(label)
        class Presets : Row("Presets")
        // Rows hold no values of their own, only getter and setter closures, and the lists are
        // rebuilt on every call, so they always show current settings.
        class Toggle(label: String, val get: () -> Boolean, val set: (Boolean) -> Unit) : Row(label)
        class Choice(label: String, val options: List<String>, val get: () -> Int, val set: (Int) -> Unit) : Row(label)
        // The format closure turns the raw value into the text drawn beside the track, while min
        // and max map to the two ends of the track.
        class Slider(label: String, val min: Float, val max: Float, val get: () -> Float, val set: (Float) -> Unit, val format: (Float) -> String) : Row(label)
        class Swatch(label: String, val color: ModColor) : Row(label)
        class Action(label: String, val button: String, val icon: Char, val run: () -> Unit) : Row(label)
    }

    /**
     * Each Choice maps an enum ordinal to an option index, so option order must match the order of
     * entries; picking option 1 stores entries[1].
     */
    private fun generalRows(): List<Row> = listOf(
        Row.Heading("Text"),
        Row.Choice("Font", GlobalSettings.FontChoice.entries.map { it.display }, { GlobalSettings.font.ordinal }) { GlobalSettings.font = GlobalSettings.FontChoice.entries[it] },
        Row.Choice("Shadow", GlobalSettings.TextShadow.entries.map { it.display }, { GlobalSettings.textShadow.ordinal }) { GlobalSettings.textShadow = GlobalSettings.TextShadow.entries[it] },
        Row.Toggle("Font Everywhere", { GlobalSettings.fontEverywhere }, { GlobalSettings.fontEverywhere = it }),

        Row.Heading("Motion"),
        Row.Choice("Easing", GlobalSettings.AnimationCurve.entries.map { it.display }, { GlobalSettings.animations.ordinal }) { GlobalSettings.animations = GlobalSettings.AnimationCurve.entries[it] },
        Row.Toggle("Open Animation", { gui?.openAnimation?.value ?: true }, { gui?.openAnimation?.value = it }),

        Row.Heading("Layout"),
        Row.Choice("Tab Bar", GlobalSettings.Sidebar.entries.map { it.display }, { GlobalSettings.sidebar.ordinal }) { GlobalSettings.sidebar = GlobalSettings.Sidebar.entries[it] },
        Row.Toggle("Fit To Screen", { gui?.autoFit?.value ?: true }, { gui?.autoFit?.value = it }),
        Row.Toggle("Tooltips", { gui?.tooltips?.value ?: true }, { gui?.tooltips?.value = it }),
        Row.Action("Column Sizes", "Reset", '\ue148') { ClickGui.resetColumnSizes(); dirty() },
        Row.Action("Window Layout", "Reset", '\ue148') { WindowLayout.reset(); dirty() },

        Row.Heading("Menu"),
        Row.Toggle("Blur", { GlobalSettings.blur }, { GlobalSettings.blur = it }),
        Row.Choice("Intro", GlobalSettings.IntroStyle.entries.map { it.display }, { GlobalSettings.intro.ordinal }) { GlobalSettings.intro = GlobalSettings.IntroStyle.entries[it] },
        Row.Toggle("Intro Sound", { GlobalSettings.introSound }, { GlobalSettings.introSound = it }),
        Row.Toggle("Update Notice", { GlobalSettings.updateNotice }, { GlobalSettings.updateNotice = it; UpdateCheck.start() }),
        Row.Toggle("Smooth Corners", { GlobalSettings.smoothCorners }, { GlobalSettings.smoothCorners = it }),

        Row.Heading("About"),
        Row.Action("Licenses", "View", '\ue0f9') {
            val client = Minecraft.getInstance()
            client.setScreenAndShow(LicensesScreen(client.gui.screen()))
        },
    )

    /**
     * The theme mode is read once into themed, which decides which swatches appear; flipping it
     * changes the row count on the next call.
     */
    private fun themeRows(): List<Row> {
        val rows = mutableListOf<Row>(Row.Presets())
        rows += Row.Heading("Colours")
        val themed = GuiTheme.themed
        rows += Row.Toggle("From Colors Module", { GuiTheme.themed }, ::setThemed)
        if (!themed) {
            rows += Row.Swatch("Accent", GlobalSettings.accentColor)
            rows += Row.Swatch("Header", GlobalSettings.headerColor)
        } else {
            // When themed, the only Accent swatch edits the Colors module's colour, and it is left
            // out if that module is not found.
            colors?.let { rows += Row.Swatch("Accent", it.primary.custom) }
        }
        rows += Row.Swatch("Background", GlobalSettings.backgroundColor)
        rows += Row.Swatch("Text", GlobalSettings.textColor)
        if (!themed) {
            rows += Row.Swatch("Border", GlobalSettings.borderColor)
            rows += Row.Swatch("Hover", GlobalSettings.hoverColor)
            rows += Row.Swatch("Enabled", GlobalSettings.enabledColor)
        }

        rows += Row.Heading("Shape")
        // Writes the background alpha in the range 96 to 255; the label shows it as a percent,
        // e.g. 128 gives 128 / 255 * 100 = 50.2, drawn as 50%.
        rows += Row.Slider("Panel Opacity", 96f, 255f,
            { GlobalSettings.backgroundColor.a.toFloat() },
            { GlobalSettings.backgroundColor.a = it.roundToInt() },
            { "${(it / 255f * 100).roundToInt()}%" })
        // Slider values are rounded to whole radii from 0 to 12, with 4 shown when the module is
        // absent.
        rows += Row.Slider("Corner Radius", 0f, 12f,
            { (gui?.rounding?.value ?: 4).toFloat() },
            { gui?.rounding?.value = it.roundToInt() },
            { it.roundToInt().toString() })
        // Index 1 stands for Modern whenever classic is false, and the chosen index is written
        // straight into style.
        rows += Row.Choice("ClickGUI Look", listOf("Classic", "Modern"),
            { if (gui?.classic == false) 1 else 0 },
            { gui?.style?.value = it })
        if (gui?.classic == false) {
            rows += Row.Choice("Headers", listOf("Minimal", "Accent"),
                { if (gui?.accentHeaders == true) 1 else 0 },
                { gui?.header?.let { h -> h.value = h.values?.indexOf(if (it == 1) "Accent" else "Minimal")?.coerceAtLeast(0) ?: 0 } })
            rows += Row.Toggle("Icons", { gui?.icons?.value ?: true }, { gui?.icons?.value = it })
        }
        // Shows 0x90 when the module is absent; 0x90 is 144, so the label reads 144 / 255 * 100 =
        // 56.5, drawn as 56%.
        rows += Row.Slider("Background Dim", 0f, 255f,
            { (gui?.dim?.value ?: 0x90).toFloat() },
            { gui?.dim?.value = it.roundToInt() },
            { "${(it / 255f * 100).roundToInt()}%" })
        return rows
    }

    private fun setThemed(on: Boolean) {
        // Without the Colors module nothing changes, so the toggle keeps showing what
        // GuiTheme.themed reports.
        val module = colors ?: return
        module.themeGui.value = on
        picker.close()   // the swatches under its target are about to swap out
        dirty()
    }

    private fun activeRows(): List<Row> = if (tab == 0) generalRows() else themeRows()

    private companion object {
        // Height of every row except headings (18) and the preset block.
        const val ROW_H = 20
        /** Height of one preset chip; chip rows are spaced PRESET_H + 4 apart. */
        const val PRESET_H = 15
        // Pixels moved per unit of wheel input.
        const val SCROLL_STEP = 16f
    }

    /**
     * The preset block grows with its wrapped lines: two lines of chips give 2 * 19 + 2 = 40
     * pixels.
     */
    private fun heightOf(row: Row, tr: Font, w: Int): Int = when (row) {
        is Row.Heading -> 18
        is Row.Presets -> presetRows(tr, w) * (PRESET_H + 4) + 2
        else -> ROW_H
    }

    // --- presets -------------------------------------------------------------

    /** Wrapped preset cells: `[x, y, width]` in content space, shared by drawing and
     *  the row-height calculation. */
    private fun presetLayout(tr: Font, w: Int): List<IntArray> {
        val out = ArrayList<IntArray>()
        var x = 0
        var y = 0
        for (p in Themes.presets) {
            // Each chip is its name width plus 22 pixels, leaving room for the preview disc and
            // padding.
            val cw = fontWidth(tr, p.name) + 22
            // A chip wraps only when it would pass w and is not the first on its line, so a chip
            // wider than w still gets a line of its own.
            if (x + cw > w && x > 0) { x = 0; y += PRESET_H + 4 }
            out.add(intArrayOf(x, y, cw))
            x += cw + 4
        }
        return out
    }

    /**
     * Counts lines from the largest y: chip tops at 0, 0 and 19 give 19 / 19 + 1 = 2, and an empty
     * preset list still counts as one line.
     */
    private fun presetRows(tr: Font, w: Int): Int = (presetLayout(tr, w).maxOfOrNull { it[1] } ?: 0) / (PRESET_H + 4) + 1

    private fun drawPresets(context: GuiGraphicsExtractor, tr: Font, x: Int, y: Int, w: Int, mouseX: Int, mouseY: Int) {
        val current = Themes.current()
        // Layout entries are matched to Themes.presets by index, which holds only while
        // presetLayout walks the same list in the same order.
        presetLayout(tr, w).forEachIndexed { i, (px, py, pw) ->
            val p = Themes.presets[i]
            val cx = x + px
            val cy = y + 2 + py
            val hov = mouseX in cx until (cx + pw) && mouseY in cy until (cy + PRESET_H)
            val h = Anim.bool(id to "preset:${p.name}", hov, 22f)
            // Compared by identity with the current theme, so only that exact preset object is
            // drawn as chosen.
            val chosen = p === current
            val fill = Ui.mix(Ui.alpha(Ui.text, 14), Ui.alpha(Ui.text, 28), h)
            Render2D.fillRounded(context, cx, cy, cx + pw, cy + PRESET_H, PRESET_H / 2f,
                if (chosen) Ui.accentSoft else fill)
            if (chosen) Render2D.strokeRounded(context, cx, cy, cx + pw, cy + PRESET_H, PRESET_H / 2f, Ui.accent)
            // Background and accent discs preview the scheme.
            Render2D.disc(context, cx + 8f, cy + PRESET_H / 2f, 9f, 0xFF000000.toInt() or p.background)
            Render2D.disc(context, cx + 8f, cy + PRESET_H / 2f, 5f, 0xFF000000.toInt() or p.accent)
            Render2D.ring(context, cx + 8f, cy + PRESET_H / 2f, 9f, Ui.alpha(Ui.text, 64))
            drawFontShadow(context, tr, p.name, cx + 16, cy + (PRESET_H - tr.lineHeight) / 2,
                if (chosen || hov) Ui.textPrimary else Ui.textSecondary)
            // The zone name carries the preset index, which mouseClicked parses back to apply that
            // preset.
            zones.add("preset:$i", cx, cy, pw, PRESET_H)
            if (hov) context.requestCursor(Cursors.HAND)
        }
    }

    // --- render --------------------------------------------------------------

    override fun render(context: GuiGraphicsExtractor, tr: Font, bounds: WindowBounds, mouseX: Int, mouseY: Int) {
        zones.clear()
        rowZones.clear()

        val pad = 8
        val x = bounds.x + pad
        // w is the inner width, with the 8 pixel pad taken from both sides.
        val w = bounds.right - pad - x
        var y = bounds.y + pad

        // Tabs.
        val labels = listOf("General", "Theme")
        run {
            val th = 18
            // Animates toward the tab index, so the highlight slides between 0 and 1 when the tab
            // changes.
            tabSlide = Anim.value(id to "tabs", tab.toFloat(), 22f)
            // A hovered segment is only looked up while the mouse is within the strip's height.
            val hover = if (mouseY in y until (y + th)) Widgets.segmentAt(x, w, labels.size, mouseX) else -1
            Widgets.segmented(context, tr, x, y, w, th, labels, tabSlide, hover, tab)
            zones.add("tabs", x, y, w, th)
            if (hover >= 0 && hover != tab) context.requestCursor(Cursors.HAND)
            y += th + 6
        }

        // Scrolling rows.
        val areaTop = y
        val areaBottom = bounds.bottom - 4
        // Clamped at 0 so a very short window does not yield a negative area.
        val areaH = (areaBottom - areaTop).coerceAtLeast(0)
        viewH = areaH
        val rows = activeRows()
        contentH = rows.sumOf { heightOf(it, tr, w) }
        // The maximum scroll is content minus view: 300 pixels of rows in a 120 pixel area allow 0
        // to 180.
        scroll = scroll.coerceIn(0f, (contentH - areaH).coerceAtLeast(0).toFloat())

        Render2D.pushScissor(context, bounds.x, areaTop, bounds.right, areaBottom)
        // Rows start above the area by the scroll offset; the scissor hides the part above
        // areaTop.
        var ry = areaTop - scroll.roundToInt()
        // Outside the area the mouse is passed as -1, so rows clipped away never show hover.
        val inView = mouseY in areaTop until areaBottom
        for (row in rows) {
            val rh = heightOf(row, tr, w)
            // Only rows that overlap the area are drawn, but every row's rectangle is still
            // recorded below.
            if (ry + rh > areaTop && ry < areaBottom) {
                drawRow(context, tr, row, x, ry, w, rh, if (inView) mouseX else -1, if (inView) mouseY else -1)
            }
            rowZones.add(row to intArrayOf(x, ry, w, rh))
            ry += rh
        }
        Render2D.popScissor(context)
        Widgets.scrollbar(context, bounds.right - 4f, areaTop, areaBottom, contentH, areaH, scroll, 1f)

        if (picker.isOpen) {
            val cw = w.coerceAtMost(200)
            // Finds the swatch row whose colour is, by identity, the picker's target, to place the
            // panel beside it.
            val anchor = rowZones.firstOrNull {
                it.first.let { r -> r is Row.Swatch && r.color === picker.target }
            }?.second
            // Open below the picked swatch; flip above it when the panel would cross
            // the window floor.
            val panelH = 146
            var py = if (anchor != null) anchor[1] + anchor[3] + 2 else areaBottom - panelH
            // Example: a swatch at y 100 with height 20 gives py 122; with the floor at 246, 122 +
            // 146 passes it, so py becomes 100 - 146 - 2 = -48 before the clamp below.
            if (py + panelH > bounds.bottom - 4) py = (anchor?.get(1) ?: areaBottom) - panelH - 2
            // Keeps the panel within the window top, and at the top when the window is shorter
            // than the panel.
            py = py.coerceIn(bounds.y, (bounds.bottom - panelH).coerceAtLeast(bounds.y))
            // The panel is at most 200 wide and right-aligned to the rows.
            picker.draw(context, tr, x + w - cw, py, cw, mouseX, mouseY)
        }
    }

    private fun drawRow(
        context: GuiGraphicsExtractor, tr: Font, row: Row, x: Int, y: Int, w: Int, h: Int, mouseX: Int, mouseY: Int,
    ) {
        // Vertically centres one line of text within the row.
        val cy = y + (h - tr.lineHeight) / 2
        val hovered = mouseX in x until (x + w) && mouseY in y until (y + h)

        when (row) {
            is Row.Heading -> {
                drawFontShadow(context, tr, row.label, x, y + 7, Ui.textTertiary)
                Widgets.separator(context, x + fontWidth(tr, row.label) + 6, x + w, y + 11)
            }

            is Row.Presets -> drawPresets(context, tr, x, y, w, mouseX, mouseY)

            is Row.Toggle -> {
                label(context, tr, row.label, x, cy, hovered)
                val sw = 17
                // The animation is keyed by the row label, so it carries across frames even though
                // rows are rebuilt.
                val value = Anim.bool(id to "toggle:${row.label}", row.get(), 15f)
                Widgets.switch(context, x + w - sw, y + (h - 10) / 2, sw, 10, value, if (hovered) 1f else 0f)
                if (hovered) context.requestCursor(Cursors.HAND)
            }

            is Row.Choice -> {
                val lw = fontWidth(tr, row.label)
                val room = w - lw - 12
                // All segments share the widest option's width plus 12: options 30 and 40 pixels
                // wide give segW 52, which needs room of at least 104.
                val segW = row.options.maxOf { fontWidth(tr, it) } + 12
                label(context, tr, row.label, x, cy, hovered)
                // Segmented control when up to three options fit; otherwise a prev/next cycler.
                if (row.options.size <= 3 && segW * row.options.size <= room) {
                    val sw = segW * row.options.size
                    val sx = x + w - sw
                    val value = Anim.value(id to "choice:${row.label}", row.get().toFloat(), 22f)
                    val hover = if (hovered) Widgets.segmentAt(sx, sw, row.options.size, mouseX) else -1
                    Widgets.segmented(context, tr, sx, y + (h - 16) / 2, sw, 16, row.options, value, hover, row.get())
                    zones.add("choice:${row.label}", sx, y, sw, h)
                } else {
                    // Cycler mode clamps the stored index into range before showing its option.
                    val value = row.options[row.get().coerceIn(0, row.options.size - 1)]
                    val vw = fontWidth(tr, value)
                    val right = x + w
                    Icons.draw(context, tr, '\ue06f', right - 9, y + (h - 9) / 2,
                        if (hovered) Ui.accent else Ui.textTertiary)
                    drawFontShadow(context, tr, value, right - 9 - 3 - vw, cy, Ui.accent)
                    // Lays out right to left: next arrow at right - 9, the value 3 pixels left of
                    // it, then the back arrow 6 pixels past the value.
                    val leftX = right - 9 - 6 - vw - 9
                    Icons.draw(context, tr, '\ue06e', leftX, y + (h - 9) / 2,
                        if (hovered) Ui.accent else tr.let { Ui.textTertiary })
                    // Only the back arrow gets a zone; mouseClicked treats any other click on the
                    // row as a step forward.
                    zones.add("prev:${row.label}", leftX - 3, y, 15, h)
                }
                if (hovered) context.requestCursor(Cursors.HAND)
            }

            is Row.Slider -> {
                label(context, tr, row.label, x, cy, hovered)
                // The track takes 42% of the width, clamped to 50..120: a 200 pixel row gives 84.
                val sw = (w * 0.42f).roundToInt().coerceIn(50, 120)
                val sx = x + w - sw
                val value = row.get()
                val text = row.format(value)
                drawFontShadow(context, tr, text, sx - 8 - fontWidth(tr, text), cy,
                    if (hovered || dragging?.label == row.label) Ui.textPrimary else Ui.textSecondary)
                // Maps the value into 0..1 along the track, clamped so values outside min..max
                // still draw on it.
                val pct = ((value - row.min) / (row.max - row.min)).coerceIn(0f, 1f)
                Widgets.slider(context, sx + 3f, y + h / 2f, (x + w - 3).toFloat(), pct,
                    if (hovered || dragging?.label == row.label) 1f else 0f)
                // mouseClicked starts a drag only when the click lands in this zone.
                zones.add("slider:${row.label}", sx, y, sw, h)
                if (hovered) context.requestCursor(Cursors.HAND)
            }

            is Row.Swatch -> {
                label(context, tr, row.label, x, cy, hovered)
                val open = picker.target === row.color
                val sx = x + w - 26
                Widgets.swatch(context, sx, y + (h - 12) / 2, 26, 12, row.color.argb)
                if (open) Render2D.strokeRounded(context, sx - 1.5f, y + (h - 12) / 2 - 1.5f,
                    sx + 27.5f, y + (h + 12) / 2 + 1.5f, Ui.controlRadius + 1.5f, Ui.accent)
                // Shows only red, green and blue; alpha is not part of the label.
                val hex = "#%02X%02X%02X".format(row.color.r, row.color.g, row.color.b)
                drawFontShadow(context, tr, hex, sx - 6 - fontWidth(tr, hex), cy, Ui.textTertiary)
                if (hovered) context.requestCursor(Cursors.HAND)
            }

            is Row.Action -> {
                label(context, tr, row.label, x, cy, hovered)
                val bw = Widgets.buttonWidth(tr, row.button, row.icon)
                // The button is given zones and the name action:<label>, whose prefix mouseClicked
                // checks.
                WindowKit.button(context, tr, zones, id, "action:${row.label}", x + w - bw, y + (h - 16) / 2, row.button, row.icon, mouseX, mouseY)
            }
        }
    }

    /**
     * When not hovered the label is drawn 35% of the way from primary toward secondary text
     * colour.
     */
    private fun label(context: GuiGraphicsExtractor, tr: Font, text: String, x: Int, y: Int, hovered: Boolean) {
        drawFontShadow(context, tr, text, x, y,
            if (hovered) Ui.textPrimary else Ui.mix(Ui.textPrimary, Ui.textSecondary, 0.35f))
    }

    // --- input ---------------------------------------------------------------

    override fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The picker is asked first so clicks inside its open panel never reach the rows beneath.
        if (picker.mouseClicked(mouseX, mouseY)) return true

        if (zones.hit("tabs", mouseX, mouseY)) {
            val z = zones.get("tabs")!!
            val hit = Widgets.segmentAt(z[0], z[2], 2, mouseX)
            // A tab change resets scroll and closes the picker, since the other tab has different
            // rows and swatches.
            if (hit >= 0 && hit != tab) { tab = hit; scroll = 0f; picker.close() }
            return true
        }

        zones.at(mouseX, mouseY)?.let { name ->
            when {
                name.startsWith("preset:") -> {
                    Themes.apply(Themes.presets[name.removePrefix("preset:").toInt()])
                    picker.close()
                    return true
                }
                name.startsWith("action:") -> {
                    // Finds the action by label among the recorded rows, so action labels must be
                    // unique within a tab.
                    rowZones.firstOrNull { it.first.label == name.removePrefix("action:") }?.first
                        ?.let { (it as? Row.Action)?.run?.invoke() }
                    return true
                }
            }
        }

        val hit = rowZones.firstOrNull { (_, z) -> HitZones.inside(z, mouseX, mouseY) }
            ?: return bounds.contains(mouseX, mouseY)
        val (row, _) = hit

        when (row) {
            is Row.Toggle -> row.set(!row.get())
            is Row.Choice -> {
                val seg = zones.get("choice:${row.label}")
                if (seg != null && HitZones.inside(seg, mouseX, mouseY)) {
                    // A click inside the segmented control selects the segment under the mouse.
                    Widgets.segmentAt(seg[0], seg[2], row.options.size, mouseX)
                        .takeIf { it >= 0 }?.let { row.set(it) }
                } else {
                    val n = row.options.size
                    val back = button == 3
                        || zones.hit("prev:${row.label}", mouseX, mouseY)
                    // Steps with wrap-around: with 3 options, going back from 0 gives (0 + 2) % 3
                    // = 2, and going forward from 2 gives 0.
                    row.set((row.get() + if (back) n - 1 else 1) % n)
                }
            }
            is Row.Slider -> {
                val t = zones.get("slider:${row.label}")
                if (t != null && HitZones.inside(t, mouseX, mouseY)) {
                    dragging = row
                    // Stores track start and length to match the drawn track, which is inset 3
                    // pixels per side: zone x 100, width 84 gives start 103, length 78.
                    dragTrack = intArrayOf(t[0] + 3, t[2] - 6)
                    slide(mouseX)
                }
            }
            is Row.Swatch -> if (picker.target === row.color) picker.close() else picker.open(row.color, row.label)
            else -> {}
        }
        return true
    }

    /**
     * Set by a click on a slider zone and cleared on mouse release; while set, drags move that
     * slider.
     */
    private var dragging: Row.Slider? = null
    private var dragTrack = IntArray(2)

    private fun slide(mouseX: Double) {
        val row = dragging ?: return
        // Length is raised to at least 1 to avoid dividing by zero; mouse at 142 on start 103,
        // length 78 gives 0.5, so Panel Opacity becomes 96 + 159 * 0.5 = 175.5.
        val pct = ((mouseX - dragTrack[0]) / dragTrack[1].coerceAtLeast(1)).toFloat().coerceIn(0f, 1f)
        row.set(row.min + (row.max - row.min) * pct)
    }

    override fun mouseDragged(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // An active picker drag takes priority over any slider drag.
        if (picker.mouseDragged(mouseX, mouseY)) return true
        if (dragging == null) return false
        slide(mouseX)
        return true
    }

    override fun mouseReleased(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The picker is always told about the release so its own drag ends even when a slider drag
        // also ends.
        val release = picker.mouseReleased()
        if (dragging != null) {
            dragging = null
            // Slider setters write values while dragging, and the config is marked dirty once, on
            // release.
            dirty()
            return true
        }
        return release
    }

    override fun mouseScrolled(bounds: WindowBounds, mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        // Scrolling does nothing when the content fits, based on the sizes from the last render.
        if (contentH <= viewH) return false
        // Positive vertical input moves content up: a value of 1 lowers scroll by 16, clamped to
        // the same range as render.
        scroll = (scroll - vertical.toFloat() * SCROLL_STEP).coerceIn(0f, (contentH - viewH).toFloat())
        return true
    }

    /**
     * Losing focus closes the colour picker.
     */
    override fun blur() = picker.close()
}
