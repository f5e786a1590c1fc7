/*
 * Draws a two-tab settings window, General and Theme, and turns mouse input into changes to global
 * and module settings. Each render rebuilds the selected tab's item list, measures and scrolls it,
 * and draws the visible rows inside a clipped viewport. The same pass records every row's
 * rectangle in rows and named areas in hitRegions. The mouse handlers read only what the last
 * render recorded, so a render must run before clicks map to the right rows. The colour picker
 * binding and draggingSlider carry state between handlers, and slider releases, resets and the
 * accent toggle end by marking the config dirty.
 */
package dev.delicate.gui.windows.impl

import dev.delicate.config.ConfigManager
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.Animator
import dev.delicate.gui.ThemeColors.INSTANCE as ThemeColors
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.ColorPicker
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.ThemePresets
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.windows.HitRegions
import dev.delicate.gui.windows.WindowBounds
import dev.delicate.gui.windows.WindowLayouts
import dev.delicate.gui.windows.Widgets
import dev.delicate.gui.windows.Window
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.module.modules.client.ColorsModule
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ShapeRenderer
import dev.delicate.ui.licenses.LicensesScreen
import dev.delicate.util.UpdateChecker
import kotlin.math.roundToInt
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

class SettingsWindow : Window {
    override val id: kotlin.String get() = "global_settings"

    /**
     * 0 shows the General items and any other value shows the Theme items; clicks only ever store
     * 0 or 1.
     */
    private var selectedTab: Int = 0
    /**
     * Eased value that follows selectedTab and drives the sliding highlight of the tab strip.
     */
    private var tabAnimation = 0f
    /**
     * Pixel offset into the item list, kept within 0..(contentHeight - viewportHeight) by render
     * and mouseScrolled.
     */
    private var scrollOffset = 0f
    /**
     * These three are written by render and read later by mouseClicked and mouseScrolled, so they
     * describe the most recent frame.
     */
    private var contentHeight = 0
    private var viewportHeight = 0
    private var viewportY = 0
    private val colorPicker = ColorPicker()
    private val hitRegions = HitRegions()
    /**
     * Each item with its on-screen [x, y, width, height] as of the last render, including rows
     * scrolled out of sight; clicks filter these by the viewport themselves.
     */
    private val rows = ArrayList<Pair<SettingItem, IntArray>>()
    /**
     * Set when a press lands on a slider track and cleared on release; while set, drags move this
     * slider.
     */
    private var draggingSlider: SettingItem.SliderItem? = null
    /**
     * Start x and usable width of the dragged track, which is the slider region inset by 3 px on
     * each side.
     */
    private var sliderBounds = IntArray(2)

    override val priority = 30

    override val title = "Settings"
    override val icon = '\ue154'
    override val defaultWidth = 210
    override val defaultHeight = 150

    /**
     * May be null; every use goes through safe calls, with a fixed default standing in for the
     * value.
     */
    private val clientModule: ClickGuiModule?
        get() = ClickGuiModule.getInstance()

    private val clientSettings: ColorsModule?
        get() = ModuleRegistry.findModuleByClass(ColorsModule::class.java)

    /**
     * Builds new item objects on every access, so items are not the same objects from frame to
     * frame; code that matches items across frames compares labels or colour identity instead.
     */
    private val currentItems: List<SettingItem>
        get() = if (selectedTab == 0) buildGeneralItems() else buildThemeItems()

    /**
     * Only flags the config as changed; nothing is written here.
     */
    private fun saveSettings() = ConfigManager.markDirty()

    /**
     * Each choice maps an enum's ordinal to a list index and back through entries[it], so the
     * setter depends on the index staying inside the entry count, which the modulo cycling in
     * mouseClicked preserves.
     */
    private fun buildGeneralItems() = listOf(
        SettingItem.SectionItem("Text"),
        SettingItem.ChoiceItem("Font", GlobalSettings.FontChoice.entries.map { it.display },
            { GlobalSettings.font.ordinal }, { GlobalSettings.font = GlobalSettings.FontChoice.entries[it] }),
        SettingItem.ChoiceItem("Shadow", GlobalSettings.TextShadow.entries.map { it.display },
            { GlobalSettings.textShadow.ordinal }, { GlobalSettings.textShadow = GlobalSettings.TextShadow.entries[it] }),
        SettingItem.ToggleItem("Font Everywhere", { GlobalSettings.fontEverywhere }, { GlobalSettings.fontEverywhere = it }),
        SettingItem.SectionItem("Motion"),
        SettingItem.ChoiceItem("Easing", GlobalSettings.AnimationCurve.entries.map { it.display },
            { GlobalSettings.animations.ordinal }, { GlobalSettings.animations = GlobalSettings.AnimationCurve.entries[it] }),
        SettingItem.ToggleItem(
            "Open Animation", { clientModule?.openAnimation?.value ?: true }, { clientModule?.openAnimation?.set(it) },
        ),
        SettingItem.SectionItem("Layout"),
        SettingItem.ChoiceItem("Tab Bar", GlobalSettings.Sidebar.entries.map { it.display },
            { GlobalSettings.sidebar.ordinal }, { GlobalSettings.sidebar = GlobalSettings.Sidebar.entries[it] }),
        SettingItem.ToggleItem(
            "Fit To Screen", { clientModule?.fitToScreen?.value ?: true }, { clientModule?.fitToScreen?.set(it) },
        ),
        SettingItem.ToggleItem(
            "Tooltips", { clientModule?.tooltips?.value ?: true }, { clientModule?.tooltips?.set(it) },
        ),
        SettingItem.ButtonItem("Column Sizes", "Reset", '\ue148') { Animator.resetColumnSizes(); saveSettings() },
        SettingItem.ButtonItem("Window Layout", "Reset", '\ue148') { WindowLayouts.remove(); saveSettings() },
        SettingItem.SectionItem("Menu"),
        SettingItem.ToggleItem("Blur", { GlobalSettings.blur }, { GlobalSettings.blur = it }),
        SettingItem.ChoiceItem("Intro", GlobalSettings.IntroStyle.entries.map { it.display },
            { GlobalSettings.intro.ordinal }, { GlobalSettings.intro = GlobalSettings.IntroStyle.entries[it] }),
        SettingItem.ToggleItem("Intro Sound", { GlobalSettings.introSound }, { GlobalSettings.introSound = it }),
        SettingItem.ToggleItem("Update Notice", { GlobalSettings.updateNotice }, {
            // Switching the notice either on or off starts an update check.
            GlobalSettings.updateNotice = it
            UpdateChecker.checkForUpdates()
        }),
        SettingItem.ToggleItem("Smooth Corners", { GlobalSettings.smoothCorners }, { GlobalSettings.smoothCorners = it }),
        SettingItem.SectionItem("About"),
        SettingItem.ButtonItem("Licenses", "View", '\ue0f9') {
            // Opens the licenses screen and hands it whatever minecraft.gui.screen() returns at
            // click time.
            val minecraft = Minecraft.getInstance()
            minecraft.setScreenAndShow(LicensesScreen(minecraft.gui.screen()))
        },
    )

    /**
     * accentFromTheme is read once per build to decide which rows exist, while the toggle's own
     * getter reads the live state.
     */
    private fun buildThemeItems(): List<SettingItem> {
        val accentFromTheme = ThemeColors.isRainbowEnabled()
        val list = mutableListOf<SettingItem>(SettingItem.PresetsItem())

        list.add(SettingItem.SectionItem("Colours"))
        list.add(
            SettingItem.ToggleItem(
                "From Colors Module", { ThemeColors.isRainbowEnabled() }, { setAccentFromModule(it) },
            )
        )
        // With the accent set by hand, both accent and header are editable here; otherwise a
        // single Accent row edits the Colors module's primary colour, and only when that module is
        // found.
        if (!accentFromTheme) {
            list.add(SettingItem.ColourItem("Accent", GlobalSettings.accentColor))
            list.add(SettingItem.ColourItem("Header", GlobalSettings.headerColor))
        } else {
            clientSettings?.let { d -> list.add(SettingItem.ColourItem("Accent", d.primary.color)) }
        }
        // Background and text are always editable, whichever accent source is active.
        list.add(SettingItem.ColourItem("Background", GlobalSettings.backgroundColor))
        list.add(SettingItem.ColourItem("Text", GlobalSettings.textColor))
        if (!accentFromTheme) {
            list.add(SettingItem.ColourItem("Border", GlobalSettings.borderColor))
            list.add(SettingItem.ColourItem("Hover", GlobalSettings.hoverColor))
            list.add(SettingItem.ColourItem("Enabled", GlobalSettings.enabledColor))
        }

        list.add(SettingItem.SectionItem("Shape"))
        // Drives the background colour's alpha within 96..255, so the panel never becomes more
        // transparent than 96; the label shows a percentage, for example 96 shows 96/255*100 =
        // 37.6, rounded to 38%.
        list.add(
            SettingItem.SliderItem(
                "Panel Opacity", 96f, 255f, { GlobalSettings.backgroundColor.alpha.toFloat() },
                { GlobalSettings.backgroundColor.alpha = it.roundToInt() }, { "${(it / 255f * 100).roundToInt()}%" },
            )
        )
        // The value is rounded to a whole radius of 0..12, and 4 is shown when the client module
        // is missing.
        list.add(
            SettingItem.SliderItem(
                "Corner Radius", 0f, 12f, { (clientModule?.rounding?.value ?: 4).toFloat() },
                { clientModule?.rounding?.set(it.roundToInt()) }, { it.roundToInt().toString() },
            )
        )

        // Index 1 means Modern, only when getClassic() returns false; a missing module shows
        // Classic, and the picked index goes straight into look.
        list.add(
            SettingItem.ChoiceItem(
                "ClickGUI Look", listOf("Classic", "Modern"), { if (clientModule?.getClassic() == false) 1 else 0 },
                { clientModule?.look?.set(it) },
            )
        )
        // Header style and icon rows only appear while the modern look is active.
        clientModule?.takeIf { !it.getClassic() }?.let {
            list.add(
                SettingItem.ChoiceItem(
                    "Headers", listOf("Minimal", "Accent"), { if (clientModule?.getHeader() == true) 1 else 0 },
                    { index ->
                        // The header setting is addressed by option name, falling back to the first option
                        clientModule?.header?.set(
                            clientModule?.header?.options?.indexOf(if (index == 1) "Accent" else "Minimal")?.coerceAtLeast(0) ?: 0
                        )
                    },
                )
            )
            list.add(SettingItem.ToggleItem("Icons", { clientModule?.icons?.value ?: true }, { clientModule?.icons?.set(it) }))
        }
        // Default 144 when the module is missing, which reads as 144/255*100 = 56.5, rounded to
        // 56%.
        list.add(
            SettingItem.SliderItem(
                "Background Dim", 0f, 255f, { (clientModule?.dim?.value ?: 144).toFloat() },
                { clientModule?.dim?.set(it.roundToInt()) }, { "${(it / 255f * 100).roundToInt()}%" },
            )
        )
        return list
    }

    /**
     * Does nothing if ColorsModule is not registered; the picker is unbound because the set of
     * colour rows changes on the next build.
     */
    private fun setAccentFromModule(enabled: Boolean) {
        val settings = clientSettings ?: return
        settings.themeClickGui.set(enabled)
        colorPicker.unbind()
        saveSettings()
    }

    override fun render(extractor: GuiGraphicsExtractor, font: Font, bounds: WindowBounds, mouseX: Int, mouseY: Int) {
        // Both are emptied first so that hit testing only sees what this frame draws.
        hitRegions.clear(); rows.clear()
        val contentPadding = 8
        val contentArea = bounds.x + contentPadding
        val contentColumnEnd = bounds.right - contentPadding
        val contentTop = bounds.y + contentPadding

        val sectionHeight = 18
        val sectionLabels = listOf("General", "Theme")
        tabAnimation = Animations.animate(id to "tabs", selectedTab.toFloat(), 22f)
        // A tab counts as hovered only while the pointer is within the strip's 18 px band.
        val hoveredTabIndex = if (mouseY >= contentTop && mouseY < contentTop + sectionHeight) {
            WidgetDrawer.indexAtPosition(contentArea, contentColumnEnd - contentArea, sectionLabels.size, mouseX.toDouble())
        } else {
            -1
        }
        WidgetDrawer.drawSelectList(
            extractor, font, contentArea, contentTop, contentColumnEnd - contentArea, sectionHeight,
            sectionLabels, tabAnimation, hoveredTabIndex, selectedTab,
        )
        hitRegions.putRegion("tabs", contentArea, contentTop, contentColumnEnd - contentArea, sectionHeight)
        // The hand cursor appears only over a tab that is not already selected.
        if (hoveredTabIndex >= 0 && hoveredTabIndex != selectedTab) {
            extractor.requestCursor(Cursors.pointingHandCursor())
        }

        // The scroll viewport starts 6 px below the tab strip and ends 4 px above the window's
        // bottom edge.
        val viewportTop = contentTop + sectionHeight + 6
        val viewportBottom = bounds.bottom - 4
        viewportHeight = (viewportBottom - viewportTop).coerceAtLeast(0)
        viewportY = viewportTop

        val items = currentItems
        // For example, the General tab has 5 sections at 18 px and 16 rows at 20 px, which gives
        // 410 px; with a 100 px viewport the offset can reach 310.
        contentHeight = items.sumOf { measureItemHeight(it, font, contentColumnEnd - contentArea) }
        // Re-clamped every frame because the content can shrink, for example after a tab switch or
        // when theme rows disappear.
        scrollOffset = scrollOffset.coerceIn(0f, (contentHeight - viewportHeight).coerceAtLeast(0).toFloat())

        ShapeRenderer.enableScissor(extractor, bounds.x, viewportTop, bounds.right, viewportBottom)
        var y = viewportTop - scrollOffset.roundToInt()
        // Outside the viewport the pointer is passed on as -1, so rows clipped by the scissor
        // never show hover.
        val mouseInViewport = mouseY in viewportTop..<viewportBottom
        items.forEach { item ->
            val rowHeight = measureItemHeight(item, font, contentColumnEnd - contentArea)
            // Only rows that overlap the viewport are drawn, but all of them are recorded in rows
            // below.
            if (y + rowHeight > viewportTop && y < viewportBottom) {
                drawItem(
                    extractor, font, item, contentArea, y, contentColumnEnd - contentArea, rowHeight,
                    if (mouseInViewport) mouseX else -1, if (mouseInViewport) mouseY else -1,
                )
            }
            rows.add(item to intArrayOf(contentArea, y, contentColumnEnd - contentArea, rowHeight))
            y += rowHeight
        }
        ShapeRenderer.disableScissor(extractor)

        WidgetDrawer.drawScrollBar(
            extractor, bounds.right - 4f, viewportTop.toFloat(), viewportBottom.toFloat(),
            contentHeight.toFloat(), viewportHeight.toFloat(), scrollOffset, 1f,
        )

        // Drawn after the scissor is released, so the picker can overlap the tab strip or the
        // window padding.
        if (colorPicker.hasSetting()) {
            val width = (contentColumnEnd - contentArea).coerceAtMost(200)
            val pickerHeight = 146
            // Open below the colour row it belongs to, or above it when there is no room left
            val anchorRow = rows.firstOrNull { (item, _) -> item is SettingItem.ColourItem && item.colour === colorPicker.setting }?.second
            // Example: a row at y=200 with h=20 puts the picker at 222; if bounds.bottom is 300,
            // then 222+146 > 296, so it moves above to 200-146-2 = 52, and a final clamp keeps it
            // inside the window.
            var pickerY = if (anchorRow != null) anchorRow[1] + anchorRow[3] + 2 else viewportBottom - pickerHeight
            if (pickerY + pickerHeight > bounds.bottom - 4) pickerY = (anchorRow?.get(1) ?: viewportBottom) - pickerHeight - 2
            pickerY = pickerY.coerceIn(bounds.y, (bounds.bottom - pickerHeight).coerceAtLeast(bounds.y))
            // Right-aligned to the content column, with its width capped at 200.
            colorPicker.render(extractor, font, contentColumnEnd - width, pickerY, width, mouseX, mouseY)
        }
    }

    /**
     * Must match what drawItem assumes: sections are 18 px, presets take 19 px per wrapped line
     * plus 2, and every other row is ROW_HEIGHT.
     */
    private fun measureItemHeight(item: SettingItem, font: Font, width: Int): Int = when (item) {
        is SettingItem.SectionItem -> 18
        is SettingItem.PresetsItem -> computePresetRows(font, width) * 19 + 2
        else -> ROW_HEIGHT
    }

    /**
     * Flow layout of preset chips as [x, y, width] relative to the row, each as wide as its name
     * plus 22, with 4 px gaps and 19 px between lines.
     */
    private fun computePresetCells(font: Font, width: Int): List<IntArray> {
        val cells = ArrayList<IntArray>()
        var cellX = 0; var cellY = 0
        for (preset in ThemePresets.getPresets()) {
            val cellWidth = getTextWidth(font, preset.name) + 22
            // Wraps only when the chip is not first on its line, so a chip wider than the row
            // stays at x 0; for example, at width 100 two 62 px chips give 0 and then 66+62 = 128
            // > 100, so the second moves to y 19.
            if (cellX > 0 && cellX + cellWidth > width) { cellX = 0; cellY += 19 }
            cells.add(intArrayOf(cellX, cellY, cellWidth))
            cellX += cellWidth + 4
        }
        return cells
    }

    /**
     * Line count is the last line's y divided by 19, plus one, so an empty preset list still
     * reserves one line.
     */
    private fun computePresetRows(font: Font, width: Int): Int = (computePresetCells(font, width).maxOfOrNull { it[1] } ?: 0) / 19 + 1

    private fun drawItem(
        extractor: GuiGraphicsExtractor, font: Font, item: SettingItem,
        x: Int, y: Int, w: Int, h: Int, mouseX: Int, mouseY: Int,
    ) {
        // Top of the text, placed so the font's line is centred vertically in the row.
        val labelBaseline = y + (h - font.lineHeight) / 2
        val isHovered = mouseX in x..<x + w && mouseY in y..<y + h

        when (item) {
            is SettingItem.SectionItem -> {
                drawGuiText(extractor, font, item.label, x, y + 7, ColorPalette.sliderFillColor)
                WidgetDrawer.drawHorizontalRule(extractor, x + getTextWidth(font, item.label) + 6, x + w, y + 11)
            }
            is SettingItem.PresetsItem -> {
                val activePreset = ThemePresets.getCurrentPreset()
                // Cells come back in getPresets order, so index matches each cell to its preset
                // both here and when clicks parse the region name.
                computePresetCells(font, w).forEachIndexed { index, (bx, by, bw) ->
                    val presetX = x + bx; val presetY = y + 2 + by
                    val isPresetHover = mouseX in presetX..<presetX + bw && mouseY in presetY..<presetY + 15
                    val preset = ThemePresets.getPresets()[index]
                    val hoverAnim = Animations.animateToggle(id to "preset:${preset.name}", isPresetHover, 22f)
                    val isActive = preset === activePreset
                    // The unselected fill fades between two accent blends as the hover animation
                    // moves from 0 to 1.
                    val neutralFill = ColorPalette.mixColor(
                        ColorPalette.blendColor(ColorPalette.accentColor, 14),
                        ColorPalette.blendColor(ColorPalette.accentColor, 28),
                        hoverAnim,
                    )
                    ShapeRenderer.drawRoundedRectFloat(extractor, presetX.toFloat(), presetY.toFloat(), (presetX + bw).toFloat(), (presetY + 15).toFloat(), 7.5f, if (isActive) ColorPalette.shadowColor else neutralFill)
                    if (isActive) ShapeRenderer.drawRoundedOutline(extractor, presetX.toFloat(), presetY.toFloat(), (presetX + bw).toFloat(), (presetY + 15).toFloat(), 7.5f, ColorPalette.primaryColor)
                    // The alpha bits are forced fully opaque, so preset colours stored without
                    // alpha still show as solid dots.
                    ShapeRenderer.drawCircle(extractor, presetX + 8f, presetY + 7.5f, 9f, 0xFF000000.toInt() or preset.secondary)
                    ShapeRenderer.drawCircle(extractor, presetX + 8f, presetY + 7.5f, 5f, 0xFF000000.toInt() or preset.primary)
                    ShapeRenderer.drawCircleAlpha(extractor, presetX + 8f, presetY + 7.5f, 9f, ColorPalette.blendColor(ColorPalette.accentColor, 64))
                    drawGuiText(extractor, font, preset.name, presetX + 16, presetY + (15 - font.lineHeight) / 2, if (isActive || isPresetHover) ColorPalette.textColor else ColorPalette.sliderTrackColor)
                    // mouseClicked reads the index back out of this name to pick the preset.
                    hitRegions.putRegion("preset:${index}", presetX, presetY, bw, 15)
                    if (isPresetHover) extractor.requestCursor(Cursors.pointingHandCursor())
                }
            }
            is SettingItem.ToggleItem -> {
                drawLabel(extractor, font, item.label, x, labelBaseline, isHovered)
                val toggleAnim = Animations.animateToggle(id to "toggle:${item.label}", item.stateGetter(), 15f)
                WidgetDrawer.drawSwitch(
                    extractor, x + w - 17, y + (h - 10) / 2,
                    17, 10, toggleAnim, if (isHovered) 1f else 0f,
                )
                if (isHovered) extractor.requestCursor(Cursors.pointingHandCursor())
            }
            is SettingItem.ChoiceItem -> {
                // Space left for the control after the label and 12 px of spacing.
                val controlArea = w - getTextWidth(font, item.label) - 12
                val widestOption = item.options.maxOf { getTextWidth(font, it) }
                val segmentMinWidth = widestOption + 12
                drawLabel(extractor, font, item.label, x, labelBaseline, isHovered)
                // Few short options are shown as segments, otherwise as a value with arrows
                if (item.options.size <= 3 && segmentMinWidth * item.options.size <= controlArea) {
                    // Example: options 30 and 40 px wide give 52 px segments, 104 px in all, which
                    // is used only if it fits controlArea and there are at most three options.
                    val segmentsWidth = segmentMinWidth * item.options.size
                    val segmentsX = x + w - segmentsWidth
                    val selectionIndex = Animations.animate(id to "choice:${item.label}", item.indexGetter().toFloat(), 22f)
                    val hoveredOption = if (isHovered) WidgetDrawer.indexAtPosition(segmentsX, segmentsWidth, item.options.size, mouseX.toDouble()) else -1
                    WidgetDrawer.drawSelectList(
                        extractor, font, segmentsX, y + (h - 16) / 2, segmentsWidth,
                        16, item.options, selectionIndex, hoveredOption, item.indexGetter(),
                    )
                    // This region covers the full row height, so mouseClicked can choose a segment
                    // from x alone.
                    hitRegions.putRegion("choice:${item.label}", segmentsX, y, segmentsWidth, h)
                } else {
                    // The stored index is clamped for display only; the setting itself is left
                    // unchanged.
                    val optionName = item.options[item.indexGetter().coerceIn(0, item.options.size - 1)]
                    val optionNameWidth = getTextWidth(font, optionName)
                    val nextChevronX = x + w - 9
                    Icons.drawIcon(extractor, font, '\ue06f', nextChevronX, y + (h - 9) / 2, if (isHovered) ColorPalette.primaryColor else ColorPalette.sliderFillColor)
                    drawGuiText(extractor, font, optionName, nextChevronX - 3 - optionNameWidth, labelBaseline, ColorPalette.primaryColor)
                    // The back chevron sits left of the value text, which is right-aligned 3 px
                    // before the forward chevron.
                    val prevChevronX = nextChevronX - 6 - optionNameWidth - 9
                    Icons.drawIcon(extractor, font, '\ue06e', prevChevronX, y + (h - 9) / 2, if (isHovered) ColorPalette.primaryColor else ColorPalette.sliderFillColor)
                    // Only the back chevron gets a region; a click anywhere else on the row moves
                    // forward.
                    hitRegions.putRegion("prev:${item.label}", prevChevronX - 3, y, 15, h)
                }
                if (isHovered) extractor.requestCursor(Cursors.pointingHandCursor())
            }
            is SettingItem.SliderItem -> {
                drawLabel(extractor, font, item.label, x, labelBaseline, isHovered)
                // The track takes 42% of the row, held to 50..120 px; for example w=194 gives
                // 81.48, rounded to 81.
                val sliderWidth = (w * 0.42f).roundToInt().coerceIn(50, 120)
                val sliderX = x + w - sliderWidth
                val value = item.valueGetter()
                val displayValue = item.valueFormatter(value)
                val valueTextX = sliderX - 8 - getTextWidth(font, displayValue)
                // Matched by label rather than identity, because the dragged item comes from an
                // earlier frame's list.
                drawGuiText(extractor, font, displayValue, valueTextX, labelBaseline, if (!isHovered && draggingSlider?.label != item.label) ColorPalette.sliderTrackColor else ColorPalette.textColor)
                // Position of the value within min..max, as 0..1.
                val progress = ((value - item.min) / (item.max - item.min)).coerceIn(0f, 1f)
                WidgetDrawer.drawSlider(
                    extractor, sliderX + 3f, y + h / 2f, (x + w - 3).toFloat(),
                    progress, if (isHovered || draggingSlider?.label == item.label) 1f else 0f,
                )
                // The region spans the whole track width, and dragging subtracts the 3 px insets
                // again when it turns x into a value.
                hitRegions.putRegion("slider:${item.label}", sliderX, y, sliderWidth, h)
                if (isHovered) extractor.requestCursor(Cursors.pointingHandCursor())
            }
            is SettingItem.ColourItem -> {
                drawLabel(extractor, font, item.label, x, labelBaseline, isHovered)
                val isSelected = colorPicker.setting === item.colour
                val swatchX = x + w - 26
                val swatchY = y + (h - 12) / 2
                WidgetDrawer.drawCheckerboardPanel(extractor, swatchX, swatchY, 26, 12, item.colour.argb)
                // The outline marks the row whose colour the picker is editing.
                if (isSelected) ShapeRenderer.drawRoundedOutline(extractor, swatchX - 1.5f, swatchY - 1.5f, swatchX + 27.5f, y + (h + 12) / 2 + 1.5f, ColorPalette.blurRadius + 1.5f, ColorPalette.primaryColor)
                // The hex label shows RGB only; alpha is left out.
                val hexLabel = "#%02X%02X%02X".format(item.colour.red, item.colour.green, item.colour.blue)
                drawGuiText(extractor, font, hexLabel, swatchX - 6 - getTextWidth(font, hexLabel), labelBaseline, ColorPalette.sliderFillColor)
                if (isHovered) extractor.requestCursor(Cursors.pointingHandCursor())
            }
            is SettingItem.ButtonItem -> {
                drawLabel(extractor, font, item.label, x, labelBaseline, isHovered)
                val buttonWidth = WidgetDrawer.measureLabelWidth(font, item.buttonLabel, item.icon)
                // The button gets hitRegions and the key action:<label>, which mouseClicked looks
                // for to run the item's action.
                Widgets.drawButton(
                    extractor, font, hitRegions, id, "action:${item.label}",
                    x + w - buttonWidth, y + (h - 16) / 2, item.buttonLabel,
                    item.icon, mouseX, mouseY,
                )
            }
        }
    }

    private fun drawLabel(extractor: GuiGraphicsExtractor, font: Font, label: String, x: Int, y: Int, hovered: Boolean) {
        // An unhovered label is mixed 35% of the way toward the track colour.
        drawGuiText(extractor, font, label, x, y, if (hovered) ColorPalette.textColor else ColorPalette.mixColor(ColorPalette.textColor, ColorPalette.sliderTrackColor, 0.35f))
    }

    /**
     * Priority order: the open colour picker, then the tab strip, then preset and action regions,
     * then whatever row lies under the pointer.
     */
    override fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        if (colorPicker.mousePressed(mouseX, mouseY)) return true
        if (hitRegions.containsPoint("tabs", mouseX, mouseY)) {
            val r = hitRegions.getRegion("tabs")!!
            val index = WidgetDrawer.indexAtPosition(r[0], r[2], 2, mouseX)
            // Changing tab also resets scrolling and closes the picker, since the old rows are
            // gone.
            if (index >= 0 && index != selectedTab) { selectedTab = index; scrollOffset = 0f; colorPicker.unbind() }
            return true
        }
        // Uses the viewport saved by the last render, so clicks on rows clipped out of sight are
        // ignored.
        val inViewport = mouseY >= viewportY && mouseY < viewportY + viewportHeight
        // Only preset and action names are handled here; any other region falls through to the row
        // lookup below.
        hitRegions.findRegionAt(mouseX, mouseY)?.takeIf { inViewport }?.let { name ->
            when {
                name.startsWith("preset:") -> {
                    val preset = ThemePresets.getPresets()[name.removePrefix("preset:").toInt()]
                    ThemePresets.applyPreset(preset); colorPicker.unbind(); return true
                }
                name.startsWith("action:") -> {
                    // Buttons are found by label among the recorded rows, so two buttons with the
                    // same label would resolve to the first one.
                    val actionName = name.removePrefix("action:")
                    (rows.firstOrNull { it.first.label == actionName }?.first as? SettingItem.ButtonItem)?.action?.invoke()
                    return true
                }
            }
        }
        // A click that misses every row is reported as handled only when it lies inside the
        // window.
        val (item, rect) = rows.firstOrNull { inViewport && HitRegions.contains(it.second, mouseX, mouseY) }
            ?: return bounds.contains(mouseX, mouseY)
        when (item) {
            is SettingItem.ToggleItem -> item.stateSetter(!item.stateGetter())
            is SettingItem.ChoiceItem -> {
                val region = hitRegions.getRegion("choice:${item.label}")
                if (region != null && HitRegions.contains(region, mouseX, mouseY)) {
                    WidgetDrawer.indexAtPosition(region[0], region[2], item.options.size, mouseX).takeIf { it >= 0 }?.let(item.indexSetter)
                } else {
                    val count = item.options.size
                    // Stepping by count-1 is a modular decrement, for example count 3 and index 0
                    // give (0+2)%3 = 2; button 3 or the back chevron steps backward.
                    val step = if (button == 3 || hitRegions.containsPoint("prev:${item.label}", mouseX, mouseY)) count - 1 else 1
                    item.indexSetter((item.indexGetter() + step) % count)
                }
            }
            is SettingItem.SliderItem -> {
                // Dragging starts only when the press lands on the track region, not on the label.
                hitRegions.getRegion("slider:${item.label}")?.takeIf { HitRegions.contains(it, mouseX, mouseY) }?.let { r ->
                    draggingSlider = item
                    sliderBounds = intArrayOf(r[0] + 3, r[2] - 6)
                    // Applies the value at the pressed spot at once, so a click without a drag
                    // still sets the slider.
                    dragSlider(mouseX)
                }
            }
            is SettingItem.ColourItem -> {
                // Clicking the bound colour again closes the picker, and clicking another colour
                // rebinds it.
                if (colorPicker.setting === item.colour) colorPicker.unbind() else colorPicker.bind(item.colour, item.label)
            }
            else -> {}
        }
        // Clicks on any other row, sections included, are still consumed.
        return true
    }

    private fun dragSlider(mouseX: Double) {
        val item = draggingSlider ?: return
        // Maps x across the track to min..max; for example, with a track starting at 100 and 75 px
        // wide, x=137.5 gives t=0.5, so Corner Radius becomes 6. A width of at least 1 prevents
        // division by zero.
        item.valueSetter(item.min + (item.max - item.min) * ((mouseX - sliderBounds[0]) / sliderBounds[1].coerceAtLeast(1)).toFloat().coerceIn(0f, 1f))
    }

    override fun mouseDragged(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The picker claims drags first, so a slider cannot move while the picker is being
        // dragged.
        if (colorPicker.mouseDragged(mouseX, mouseY)) return true
        if (draggingSlider == null) return false
        dragSlider(mouseX); return true
    }

    override fun mouseReleased(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // The picker is always told about the release, even when a slider drag is the one that
        // ends.
        val handled = colorPicker.mouseReleased()
        // Marks the config dirty once per slider drag, on release, not on every movement.
        if (draggingSlider != null) { draggingSlider = null; saveSettings(); return true }
        return handled
    }

    override fun mouseScrolled(bounds: WindowBounds, mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
        // Returns false when everything fits, which leaves the scroll event for other handlers.
        if (contentHeight <= viewportHeight) return false
        // Each scroll unit moves the list 16 px, with the result clamped to the scrollable range.
        scrollOffset = (scrollOffset - scrollY.toFloat() * 16f).coerceIn(0f, (contentHeight - viewportHeight).toFloat())
        return true
    }

    /**
     * Closing editing just detaches the colour picker.
     */
    override fun stopEditing() = colorPicker.unbind()

    /**
     * Row descriptions that read and write their settings through closures, so they hold no
     * setting values of their own.
     */
    private sealed class SettingItem(val label: String) {
        class SectionItem(label: String) : SettingItem(label)

        // The toggle's state is read through stateGetter on every frame, which keeps it current
        // when the setting is changed elsewhere.
        class ToggleItem(label: String, val stateGetter: () -> kotlin.Boolean, val stateSetter: (kotlin.Boolean) -> Unit) : SettingItem(label)

        // indexGetter and indexSetter use positions in options; the setter is given indices from 0
        // to options.size - 1.
        class ChoiceItem(
            label: String,
            val options: kotlin.collections.List<String>,
            val indexGetter: () -> Int,
            val indexSetter: (Int) -> Unit,
        ) : SettingItem(label)

        // min and max bound both the drawn progress and the values the drag writes; formatting is
        // separate from storage.
        class SliderItem(
            label: String,
            val min: Float,
            val max: Float,
            val valueGetter: () -> Float,
            val valueSetter: (Float) -> Unit,
            val valueFormatter: (Float) -> String,
        ) : SettingItem(label)

        // colour is the live ModColor object, and its identity is what links this row to the
        // picker.
        class ColourItem(label: String, val colour: ModColor) : SettingItem(label)

        // icon is passed on to both the width measurement and the button drawing.
        class ButtonItem(
            label: String,
            val buttonLabel: String,
            val icon: Char,
            val action: () -> Unit,
        ) : SettingItem(label)

        // A single row showing every theme preset as a wrapped set of chips.
        class PresetsItem : SettingItem("Presets")
    }

    private companion object {
        /**
         * The height measureItemHeight uses for every row except sections and presets.
         */
        const val ROW_HEIGHT = 20
        const val SWATCH_SIZE = 15
        const val ICON_SIZE = 16f
    }
}
