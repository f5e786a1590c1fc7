/*
 * A settings window that lists saved configs and lets the user type a name to save or load,
 * double-click a row to load it, create a new config in an extra row, or import and share configs
 * through chat messages. Each render pass redraws everything and rebuilds the hit regions, and
 * mouseClicked, mouseScrolled and the focus logic then read the regions from the last frame, so
 * clicks only reach controls that were drawn. The text fields hold their own focus flags, and
 * charTyped and keyPressed edit whichever one is focused.
 */
package dev.delicate.gui.windows.impl

import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.config.ConfigShareCodec
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.kit.Animations
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.gui.windows.HitRegions
import dev.delicate.gui.windows.Widgets
import dev.delicate.gui.windows.Window
import dev.delicate.gui.windows.WindowBounds
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Window for saving, loading, creating, importing and sharing named configs.
 */
class ConfigsWindow : Window {
    override val id: String = "config"
    override val priority: Int = 10
    override val title: String = "Configs"
    override val icon: Char = '\ue247'
    override val defaultWidth: Int = 180
    override val defaultHeight: Int = 120

    /**
     * The name that Load and Save act on; it is set by typing, by clicking a row, by a successful
     * create, or by import, which sets it to the current config.
     */
    private var selectedName: String = "default"
    private var nameFocused: Boolean = false

    /**
     * Read once at construction, then refreshed only by the save, import, refresh and create
     * paths, so configs added elsewhere appear only after one of these runs.
     */
    private var configNames: List<String> = ConfigManager.listConfigs()
    /**
     * Index of the first visible row. Scrolling only keeps it at zero or above, and render applies
     * the upper limit once it knows how many rows fit.
     */
    private var scrollOffset: Int = 0

    /** Inline creation row state. */
    private var creatingConfig: Boolean = false
    private var newConfigName: String = ""
    private var newConfigFocused: Boolean = false

    /** Last row clicked and when, so a quick second click loads it. */
    private var lastClickName: String? = null
    private var lastClickMs: Long = 0

    /**
     * Named button and field areas from the latest frame; they are cleared and refilled at the
     * start of each render.
     */
    private val widgets: HitRegions = HitRegions()
    /**
     * Row hit boxes paired with config names, in list order, so a click can be mapped back to a
     * name without knowing the scroll position.
     */
    private val rowRegions: MutableList<Pair<String, IntArray>> = ArrayList()

    override fun render(
        graphics: GuiGraphicsExtractor,
        font: Font,
        bounds: WindowBounds,
        mouseX: Int,
        mouseY: Int,
    ) {
        // Both region sets are reset here, so controls that are not drawn this frame, such as the
        // hidden creation row, cannot be clicked.
        widgets.clear()
        rowRegions.clear()

        val inset = 8
        val left = bounds.x + inset
        val right = bounds.right - inset
        var cursorY = bounds.y + inset

        val bottomButtonsWidth = WidgetDrawer.measureLabelWidth(font, "Save", '\ue14d') +
            WidgetDrawer.measureLabelWidth(font, "Load", '\ue0b2') +
            8
        // The top field takes whatever width the two buttons and their 8 pixels of gaps leave, but
        // never less than 40, so in a narrow window the buttons may run past the right inset.
        val selectedInputWidth = (right - left - bottomButtonsWidth).coerceAtLeast(40)
        val selectedInputHovered = mouseX in left..<left + selectedInputWidth && mouseY in cursorY..<cursorY + ROW_HEIGHT
        val inputHoverT = Animations.animateToggle(id to "field", selectedInputHovered, 22f)
        WidgetDrawer.drawTextField(
            graphics, font, left, cursorY, selectedInputWidth, ROW_HEIGHT,
            selectedName, "Config name", nameFocused, inputHoverT,
        )
        widgets.putRegion("input", left, cursorY, selectedInputWidth, ROW_HEIGHT)
        if (selectedInputHovered) graphics.requestCursor(Cursors.ibeamCursor())

        // Each drawButton call returns its width, so adding it plus a 4 pixel gap places the next
        // button to its right.
        var xCursor = left + selectedInputWidth + 4
        xCursor += Widgets.drawButton(
            graphics,
            font,
            widgets,
            id,
            "load",
            xCursor,
            cursorY,
            "Load",
            '\ue0b2',
            mouseX,
            mouseY,
            height = ROW_HEIGHT,
        ) + 4
        Widgets.drawButton(
            graphics,
            font,
            widgets,
            id,
            "save",
            xCursor,
            cursorY,
            "Save",
            '\ue14d',
            mouseX,
            mouseY,
            style = WidgetDrawer.ButtonStyle.PRIMARY,
            height = ROW_HEIGHT,
        )
        cursorY += ROW_HEIGHT + 6

        // Inline creation row: only present while the user is naming a new config.
        if (creatingConfig) {
            val createLabelWidth: Int = WidgetDrawer.measureLabelWidth(font, "Create")
            val cancelLabelWidth: Int = WidgetDrawer.measureLabelWidth(font, "Cancel")
            // This sizes the field the same way as the top row, from the Create and Cancel label
            // widths and their gaps, with a minimum of 40.
            val newFieldWidth: Int = (right - left - createLabelWidth - cancelLabelWidth - 8).coerceAtLeast(40)
            WidgetDrawer.drawTextField(
                graphics, font, left, cursorY, newFieldWidth, ROW_HEIGHT,
                newConfigName, "New config name", newConfigFocused, 0f, '\ue13d',
            )
            widgets.putRegion("new_input", left, cursorY, newFieldWidth, ROW_HEIGHT)
            var createX: Int = left + newFieldWidth + 4
            createX += Widgets.drawButton(
                graphics,
                font,
                widgets,
                id,
                "create",
                createX,
                cursorY,
                "Create",
                null,
                mouseX,
                mouseY,
                style = WidgetDrawer.ButtonStyle.PRIMARY,
                enabled = newConfigName.isNotBlank(),
                height = ROW_HEIGHT,
            ) + 4
            Widgets.drawButton(
                graphics,
                font,
                widgets,
                id,
                "cancel",
                createX,
                cursorY,
                "Cancel",
                null,
                mouseX,
                mouseY,
                style = WidgetDrawer.ButtonStyle.GHOST,
                height = ROW_HEIGHT,
            )
            cursorY += ROW_HEIGHT + 6
        }

        // The footer sits 16 pixels above the bottom inset, and the list stops 6 pixels above it,
        // so the list grows or shrinks with the window height.
        val footerTop: Int = bounds.bottom - inset - 16
        Widgets.drawLabel(graphics, font, left, cursorY, right - left, "Saved", configNames.size)
        cursorY += ROW_HEIGHT
        val listTop: Int = cursorY
        val listBottom: Int = footerTop - 6

        // The empty-state message is passed only when there are no configs; otherwise null is
        // passed.
        Widgets.drawTooltip(
            graphics,
            font,
            left,
            listTop,
            right - left,
            listBottom - listTop,
            if (configNames.isEmpty()) "No configs saved yet" else null,
            '\ue247',
        )
        // The list area is registered even when it is empty, so mouseScrolled still consumes wheel
        // events over it. A negative height is raised to zero.
        widgets.putRegion("list_area", left, listTop, right - left, (listBottom - listTop).coerceAtLeast(0))
        if (configNames.isNotEmpty() && listBottom > listTop) {
            // Rows that fit after 4 pixels of padding, at least one. Example: a 94 pixel list
            // gives (94 - 4) / 18 = 5, so with 8 configs the offset is limited to 0..3.
            val visible: Int = ((listBottom - listTop - 4) / ROW_HEIGHT).coerceAtLeast(1)
            scrollOffset = scrollOffset.coerceIn(0, (configNames.size - visible).coerceAtLeast(0))
            ShapeRenderer.enableScissor(graphics, left, listTop + 2, right, listBottom - 2)
            val currentConfigName: String = ConfigManager.getCurrentConfig()
            configNames.forEachIndexed { index, name ->
                val rowY: Int = listTop + 2 + (index - scrollOffset) * ROW_HEIGHT
                // Rows fully outside the list are skipped and get no hit box; rows that are only
                // partly visible are drawn and clipped by the scissor.
                if (rowY + ROW_HEIGHT < listTop || rowY > listBottom) return@forEachIndexed
                val selected: Boolean = name == selectedName
                // The extra bounds on the list keep the clipped part of a half-visible row from
                // counting as hovered.
                val rowHovered: Boolean = mouseX in left..<right && mouseY in rowY..<rowY + ROW_HEIGHT &&
                    mouseY >= listTop && mouseY < listBottom
                Widgets.drawCheckbox(
                    graphics,
                    left + 2,
                    rowY,
                    right - left - 4,
                    ROW_HEIGHT,
                    selected,
                    Animations.animateToggle(id to "row:" + name, rowHovered, 22f),
                )
                val textY: Int = rowY + (ROW_HEIGHT - font.lineHeight) / 2
                // The name is truncated to the row width minus 60 pixels, which leaves room on the
                // right for the "In use" tag.
                drawGuiText(
                    graphics,
                    font,
                    WidgetDrawer.truncateText(font, name, right - left - 60),
                    left + 10,
                    textY,
                    if (selected) ColorPalette.getTextColor() else ColorPalette.getSliderTrackColor(),
                )
                // Tag the config that is currently in use.
                if (name == currentConfigName) {
                    val activeLabel = "In use"
                    val tagHeight: Int = font.lineHeight + 2
                    // The tag is right-aligned 6 pixels inside the list edge and centred
                    // vertically in the row.
                    WidgetDrawer.drawTag(
                        graphics,
                        font,
                        right - 6 - WidgetDrawer.measureTextWidth(font, activeLabel),
                        rowY + (ROW_HEIGHT - tagHeight) / 2,
                        tagHeight,
                        activeLabel,
                        ColorPalette.getPrimaryColor(),
                        ColorPalette.getShadowColor(),
                    )
                }
                rowRegions += name to HitRegions.rowBox(left, rowY, right - left, ROW_HEIGHT, listTop, listBottom)
                if (rowHovered) graphics.requestCursor(Cursors.pointingHandCursor())
            }
            // The scissor must be turned off before the scroll bar and footer are drawn, or they
            // would be clipped to the list area.
            ShapeRenderer.disableScissor(graphics)
            WidgetDrawer.drawScrollBar(
                graphics,
                right - 4f,
                listTop + 3f,
                listBottom - 3f,
                configNames.size.toFloat(),
                visible.toFloat(),
                scrollOffset.toFloat(),
                1f,
            )
        }

        // Footer buttons show their labels only when all of them fit.
        val showFullLabels: Boolean = Widgets.fitsWidth(
            font,
            listOf("New" to '\ue13d', "" to '\ue145', "Share" to '\ue156', "Import" to '\ue19e'),
            right - left - 8,
        )
        var footX: Int = left
        footX += Widgets.drawButton(
            graphics,
            font,
            widgets,
            id,
            "new",
            footX,
            footerTop,
            if (showFullLabels) "New" else "",
            '\ue13d',
            mouseX,
            mouseY,
        ) + 4
        Widgets.drawButton(
            graphics,
            font,
            widgets,
            id,
            "refresh",
            footX,
            footerTop,
            "",
            '\ue145',
            mouseX,
            mouseY,
        )
        // shareWidth holds the width of the Import button and exportWidth the width of the Share
        // button; Import is placed flush against the right edge, and Share 4 pixels to its left.
        val shareWidth: Int = WidgetDrawer.measureLabelWidth(
            font,
            if (showFullLabels) "Import" else "",
            '\ue19e',
        )
        val exportWidth: Int = WidgetDrawer.measureLabelWidth(
            font,
            if (showFullLabels) "Share" else "",
            '\ue156',
        )
        Widgets.drawButton(
            graphics,
            font,
            widgets,
            id,
            "import",
            right - shareWidth,
            footerTop,
            if (showFullLabels) "Import" else "",
            '\ue19e',
            mouseX,
            mouseY,
        )
        Widgets.drawButton(
            graphics,
            font,
            widgets,
            id,
            "share",
            right - shareWidth - 4 - exportWidth,
            footerTop,
            if (showFullLabels) "Share" else "",
            '\ue156',
            mouseX,
            mouseY,
        )
    }

    override fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Focus is decided again on every click, so clicking anywhere outside both fields removes
        // focus from them before the action below runs.
        nameFocused = widgets.containsPoint("input", mouseX, mouseY)
        newConfigFocused = widgets.containsPoint("new_input", mouseX, mouseY)

        // The region under the cursor selects the action; clicks that match no button fall through
        // to the row lookup.
        when (widgets.findRegionAt(mouseX, mouseY)) {
            "load" -> ConfigManager.load(selectedName)
            "save" -> {
                ConfigManager.save(selectedName)
                // The list is re-read after saving, so that saving under a new name adds a row.
                configNames = ConfigManager.listConfigs()
            }
            "import" -> {
                // The import result is shown in chat, and the selection then moves to whatever
                // config is current after the import.
                CommandManager.sendChatMessage(ConfigShareCodec.importFromFile(null))
                configNames = ConfigManager.listConfigs()
                selectedName = ConfigManager.getCurrentConfig()
            }
            "refresh" -> configNames = ConfigManager.listConfigs()
            "new" -> {
                creatingConfig = true
                newConfigName = ""
                // This runs after the focus reset above, so the new field starts out focused even
                // though the click was on the New button.
                newConfigFocused = true
            }
            "share" -> CommandManager.sendChatMessage(ConfigShareCodec.exportAndCopy())
            "create" -> submitNewConfig()
            "cancel" -> cancelNewConfig()
            else -> {
                val clicked: String? = rowRegions.firstOrNull { (_, region) ->
                    HitRegions.contains(region, mouseX, mouseY)
                }?.first
                if (clicked != null) {
                    val now: Long = System.currentTimeMillis()
                    // A second click on the same row within DOUBLE_CLICK_MS loads it. Example:
                    // clicks at 1000 and 1200 ms differ by 200 < 350, so the config loads; the
                    // time is then updated, so a third click at 1500 also loads.
                    if (clicked == lastClickName && now - lastClickMs < DOUBLE_CLICK_MS) {
                        ConfigManager.load(clicked)
                    }
                    lastClickName = clicked
                    lastClickMs = now
                    selectedName = clicked
                }
            }
        }
        // The click counts as handled when it falls inside the window, whether or not it hit a
        // control.
        return bounds.contains(mouseX, mouseY)
    }

    /** Commits the inline new-config row and collapses it only when something was actually named. */
    private fun submitNewConfig() {
        // A blank name keeps the row open and saves nothing; the Create button is also drawn
        // disabled in that case.
        if (newConfigName.isBlank()) return
        // When save returns false, the row stays open with the typed name so the user can change
        // it.
        if (!ConfigManager.save(newConfigName)) {
            CommandManager.sendChatMessage("§c$newConfigName is one of Delicate's own files; pick another name")
            return
        }
        selectedName = newConfigName
        configNames = ConfigManager.listConfigs()
        // The row collapses only after the name has been selected and the list refreshed.
        cancelNewConfig()
    }

    /** Collapses the inline new-config row. */
    private fun cancelNewConfig() {
        creatingConfig = false
        newConfigName = ""
        newConfigFocused = false
    }

    /**
     * True while either text field has focus.
     */
    override val isEditing: Boolean get() = nameFocused || newConfigFocused

    override fun stopEditing() {
        nameFocused = false
        newConfigFocused = false
    }

    override fun charTyped(character: Char?, modifiers: Int): Boolean {
        // Null and control characters are not consumed, so they can reach other handlers.
        if (character == null || Character.isISOControl(character)) return false
        if (nameFocused) {
            // When the name is already 48 characters long, the character is dropped but still
            // reported as handled.
            if (selectedName.length < MAX_NAME_LENGTH) selectedName += character
            return true
        }
        if (newConfigFocused) {
            if (newConfigName.length < MAX_NAME_LENGTH) newConfigName += character
            return true
        }
        return false
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // 42 deletes the last character, 41 cancels, 40 and 88 submit.
        if (nameFocused) {
            // In the top field, submit and cancel only remove focus; loading still needs the Load
            // button or a double-click.
            when (keyCode) {
                40, 41, 88 -> nameFocused = false
                42 -> if (selectedName.isNotEmpty()) selectedName = selectedName.dropLast(1)
            }
            // Every key is consumed while a field is focused, including keys this method ignores,
            // so typing cannot trigger other bindings.
            return true
        }
        if (newConfigFocused) {
            when (keyCode) {
                40, 88 -> submitNewConfig()
                41 -> cancelNewConfig()
                42 -> if (newConfigName.isNotEmpty()) newConfigName = newConfigName.dropLast(1)
            }
            return true
        }
        return false
    }

    override fun mouseScrolled(
        bounds: WindowBounds,
        mouseX: Double,
        mouseY: Double,
        horizontalAmount: Double,
        verticalAmount: Double,
    ): Boolean {
        if (!widgets.containsPoint("list_area", mouseX, mouseY)) return false
        // The wheel amount is truncated to an integer, so 1.0 moves the list one row and 0.5 does
        // not move it. A positive amount moves toward the top.
        val next: Int = scrollOffset - verticalAmount.toInt()
        // Only the lower limit is applied here; render clamps the upper limit on the next frame.
        scrollOffset = next.coerceAtLeast(0)
        return true
    }

    private companion object {
        /**
         * One row height is shared by the text fields, the top and creation buttons, the label
         * spacing and the list rows.
         */
        const val ROW_HEIGHT: Int = 18
        const val MAX_NAME_LENGTH: Int = 48
        const val DOUBLE_CLICK_MS: Long = 350
    }
}
