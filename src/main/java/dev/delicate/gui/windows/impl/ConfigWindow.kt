/*
 * Draws a page for managing configs each frame, and turns clicks, scrolls and keystrokes into
 * ConfigManager and ConfigShare calls. render clears the hit zones and list-row rectangles and
 * rebuilds them each time, so mouseClicked and mouseScrolled only match what the last render drew.
 * Text entry uses two focus flags: a click sets them, charTyped and keyPressed edit whichever name
 * is focused, and wantsTextInput reports whether either flag is set. The config list is a cached
 * snapshot, read again only after save, create, import or refresh.
 */
package dev.delicate.gui.windows.impl

import dev.delicate.command.CommandManager
import dev.delicate.config.ConfigManager
import dev.delicate.config.ConfigShare
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.kit.Anim
import dev.delicate.gui.kit.Cursors
import dev.delicate.gui.kit.Ui
import dev.delicate.gui.kit.Widgets
import dev.delicate.gui.windows.HitZones
import dev.delicate.gui.windows.WindowBounds
import dev.delicate.gui.windows.WindowKit
import dev.delicate.gui.windows.WindowPage
import dev.delicate.render.Render2D

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Workspace for Delicate's configuration files: save, load, create, share and import.
 */
class ConfigWindow : WindowPage {
    override val id = "config"
    override val order = 10
    override val title = "Configs"
    override val icon = '\uE247'
    override val minW = 180
    override val minH = 120

    /**
     * Holds the toolbar field's text and is the name that Load and Save act on; selecting a list
     * row overwrites it.
     */
    private var configName = "default"
    private var configNameFocused = false
    /**
     * Snapshot taken when the page is built; it stays stale until a handler reassigns it.
     */
    private var configList: List<String> = ConfigManager.list()
    /**
     * Index of the first visible row. render clamps it to 0..size minus visible, so mouseScrolled
     * may push it past the end until the next frame.
     */
    private var configListScroll = 0
    private var newConfigMode = false
    private var newConfigName = ""
    private var newConfigFocused = false
    /**
     * Name and time of the previous row click, used to detect a second click on the same row.
     */
    private var lastClicked: String? = null
    private var lastClickedAt = 0L
    private val zones = HitZones()
    /**
     * Each entry pairs a config name with its x, y, width and height as drawn this frame; rows
     * skipped as off-screen get no entry, so they can't be clicked.
     */
    private val listZones = mutableListOf<Pair<String, IntArray>>()

    override fun render(context: GuiGraphicsExtractor, tr: Font, bounds: WindowBounds, mouseX: Int, mouseY: Int) {
        // Cleared first so rectangles from an older layout, or from a creation row that has
        // closed, never catch clicks.
        zones.clear()
        listZones.clear()
        val pad = 8
        val x0 = bounds.x + pad
        val x1 = bounds.right - pad
        var y = bounds.y + pad

        // Toolbar: the name box followed by the load and primary save actions.
        val saveW = Widgets.buttonWidth(tr, "Save", '\uE14D')
        val loadW = Widgets.buttonWidth(tr, "Load", '\uE0B2')
        // The name field gets the width left after both buttons and two 4-pixel gaps, but never
        // less than 40; a 300-wide area with two 60-wide buttons gives 300-60-60-8=172.
        val nameW = (x1 - x0 - saveW - loadW - 8).coerceAtLeast(40)
        val nameHover = mouseX in x0..<(x0 + nameW) && mouseY in y..<(y + ROW)
        Widgets.field(context, tr, x0, y, nameW, ROW, configName, "Config name", configNameFocused,
            Anim.bool(id to "field", nameHover, 22f))
        zones.add("input", x0, y, nameW, ROW)
        if (nameHover) context.requestCursor(Cursors.TEXT)
        var bx = x0 + nameW + 4
        // button returns its drawn width, so bx moves past Load plus a 4-pixel gap before Save is
        // placed.
        bx += WindowKit.button(context, tr, zones, id, "load", bx, y, "Load", '\uE0B2', mouseX, mouseY, h = ROW) + 4
        WindowKit.button(context, tr, zones, id, "save", bx, y, "Save", '\uE14D', mouseX, mouseY, Widgets.Style.PRIMARY, h = ROW)
        y += ROW + 6

        // Creation row, shown while a new config is being named.
        if (newConfigMode) {
            val createW = Widgets.buttonWidth(tr, "Create")
            val cancelW = Widgets.buttonWidth(tr, "Cancel")
            val fieldW = (x1 - x0 - createW - cancelW - 8).coerceAtLeast(40)
            Widgets.field(context, tr, x0, y, fieldW, ROW, newConfigName, "New config name", newConfigFocused,
                0f, '\uE13D')
            zones.add("new_input", x0, y, fieldW, ROW)
            bx = x0 + fieldW + 4
            bx += WindowKit.button(context, tr, zones, id, "create", bx, y, "Create", null, mouseX, mouseY,
                Widgets.Style.PRIMARY, newConfigName.isNotBlank(), h = ROW) + 4
            WindowKit.button(context, tr, zones, id, "cancel", bx, y, "Cancel", null, mouseX, mouseY,
                Widgets.Style.GHOST, h = ROW)
            y += ROW + 6
        }

        // The footer row is 16 high and sits pad pixels above the bottom edge; the list stops 6
        // pixels above it.
        val footerY = bounds.bottom - pad - 16
        // Reserve the bottom row for the footer buttons, and let the saved-config list use the rest.
        WindowKit.section(context, tr, x0, y, x1 - x0, "Saved", configList.size)
        y += 18
        val listY = y
        val listBottom = footerY - 6
        WindowKit.well(context, tr, x0, listY, x1 - x0, listBottom - listY,
            if (configList.isEmpty()) "No configs saved yet" else null, '\uE247')
        // The zone is added even when the list is empty, so scrolling over the well is still
        // caught; its height is clamped to zero when the window is short.
        zones.add("list_area", x0, listY, x1 - x0, (listBottom - listY).coerceAtLeast(0))
        if (configList.isNotEmpty() && listBottom > listY) {
            // Counts the rows that fit after a 4-pixel inset, at least 1; a 94-pixel well gives
            // (94-4)/18=5, so 12 configs can scroll from 0 to 7.
            val visible = ((listBottom - listY - 4) / ROW).coerceAtLeast(1)
            configListScroll = configListScroll.coerceIn(0, (configList.size - visible).coerceAtLeast(0))
            Render2D.pushScissor(context, x0, listY + 2, x1, listBottom - 2)
            val active = ConfigManager.activeName()
            for ((index, name) in configList.withIndex()) {
                // Rows are placed relative to the scroll; index 3 with scroll 2 lands one ROW
                // below the first slot.
                val ry = listY + 2 + (index - configListScroll) * ROW
                // Skips rows wholly outside the well; rows that are partly visible are drawn and
                // cut by the scissor.
                if (ry + ROW < listY || ry > listBottom) continue
                val isSelected = name == configName
                // The extra check against the well keeps a clipped row from showing hover outside
                // the visible area.
                val hover = mouseX in x0..<x1 && mouseY in ry..<(ry + ROW) && mouseY in listY..<listBottom
                WindowKit.row(context, x0 + 2, ry, x1 - x0 - 4, ROW, isSelected, Anim.bool(id to "row:" + name, hover, 22f))
                val textY = ry + (ROW - tr.lineHeight) / 2
                // The name is trimmed to the width minus 60, leaving room for the "In use" chip at
                // the right.
                drawFontShadow(context, tr, Widgets.fitHead(tr, name, (x1 - x0) - 60), x0 + 10, textY,
                    if (isSelected) Ui.textPrimary else Ui.textSecondary)
                if (name == active) {
                    val tag = "In use"
                    val fillH = tr.lineHeight + 2
                    Widgets.chip(context, tr, x1 - 6 - Widgets.chipWidth(tr, tag), ry + (ROW - fillH) / 2, fillH, tag,
                        Ui.accent, Ui.accentSoft)
                }
                listZones.add(name to intArrayOf(x0, ry, x1 - x0, ROW))
                if (hover) context.requestCursor(Cursors.HAND)
            }
            Render2D.popScissor(context)
            Widgets.scrollbar(context, (x1 - 4).toFloat(), (listY + 3).toFloat(), (listBottom - 3).toFloat(),
                configList.size, visible, configListScroll, 1f)
        }

        // Secondary options sit in one footer row, collapsing to icon-only buttons when the width is tight.
        val full = listOf("New" to '\uE13D', "" to '\uE145', "Share" to '\uE156', "Import" to '\uE19E')
        // One check decides for all footer buttons whether their labels fit.
        val labeled = WindowKit.fits(tr, full, (x1 - x0) - 8)
        fun shown(text: String) = if (labeled) text else ""
        var fx = x0
        fx += WindowKit.button(context, tr, zones, id, "new", fx, footerY, shown("New"), '\uE13D', mouseX, mouseY) + 4
        // Refresh has an empty label in both modes, which matches the empty entry in full.
        WindowKit.button(context, tr, zones, id, "refresh", fx, footerY, "", '\uE145', mouseX, mouseY)
        // Import and Share are right-aligned, Share to the left of Import.
        val importW = Widgets.buttonWidth(tr, shown("Import"), '\uE19E')
        val shareW = Widgets.buttonWidth(tr, shown("Share"), '\uE156')
        WindowKit.button(context, tr, zones, id, "import", x1 - importW, footerY, shown("Import"), '\uE19E', mouseX, mouseY)
        WindowKit.button(context, tr, zones, id, "share", x1 - importW - 4 - shareW, footerY,
            shown("Share"), '\uE156', mouseX, mouseY)
    }

    override fun mouseClicked(bounds: WindowBounds, mouseX: Double, mouseY: Double, button: Int): Boolean {
        // Each click sets both focus flags again, so clicking elsewhere unfocuses the fields
        // before the zone action runs; the "new" branch then focuses the new-name field.
        configNameFocused = zones.hit("input", mouseX, mouseY)
        newConfigFocused = zones.hit("new_input", mouseX, mouseY)
        when (zones.at(mouseX, mouseY)) {
            "new" -> { newConfigMode = true; newConfigName = ""; newConfigFocused = true }
            "cancel" -> cancelNew()
            "create" -> createConfig()
            "save" -> { ConfigManager.save(configName); configList = ConfigManager.list() }
            "load" -> ConfigManager.load(configName)
            "import" -> { CommandManager.chat(ConfigShare.importFrom(null)); configList = ConfigManager.list(); configName = ConfigManager.activeName() }
            "share" -> CommandManager.chat(ConfigShare.shareToClipboard())
            "refresh" -> configList = ConfigManager.list()
            else -> {
                // Reached only when no named zone was hit; the first list rectangle that contains
                // the point wins.
                val row = listZones.firstOrNull { HitZones.inside(it.second, mouseX, mouseY) }?.first
                if (row != null) {
                    // Two quick clicks load a config; one click selects its name.
                    val now = System.currentTimeMillis()
                    // A second click on the same name within 350 ms loads it; the first click only
                    // selects it through configName.
                    if (row == lastClicked && now - lastClickedAt < DOUBLE_CLICK_MS) ConfigManager.load(row)
                    lastClicked = row
                    lastClickedAt = now
                    configName = row
                }
            }
        }
        // Consumes every click inside the window, even when no control was hit.
        return bounds.contains(mouseX, mouseY)
    }

    private fun createConfig() {
        if (newConfigName.isBlank()) return
        // save returns false for a reserved name; creation mode then stays open so the name can be
        // edited.
        if (!ConfigManager.save(newConfigName)) {
            // Names matching Delicate's own files are reserved.
            CommandManager.chat("§c" + newConfigName + " is one of Delicate's own files; pick another name")
            return
        }
        configName = newConfigName
        configList = ConfigManager.list()
        // After a successful save this also closes the creation row and clears its field.
        cancelNew()
    }

    private fun cancelNew() {
        newConfigMode = false
        newConfigName = ""
        newConfigFocused = false
    }

    override fun wantsTextInput() = configNameFocused || newConfigFocused

    override fun blur() {
        configNameFocused = false
        newConfigFocused = false
    }

    override fun charTyped(chr: Char?, modifiers: Int): Boolean {
        // Control characters are refused here; backspace, Enter and Escape arrive through
        // keyPressed instead.
        if (chr == null || chr.isISOControl()) return false
        if (configNameFocused) {
            // A character past MAX_NAME is dropped but still counted as handled, so the keystroke
            // is swallowed.
            if (configName.length < MAX_NAME) configName += chr
            return true
        }
        if (newConfigFocused) {
            if (newConfigName.length < MAX_NAME) newConfigName += chr
            return true
        }
        return false
    }

    override fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        if (configNameFocused) {
            when (keyCode) {
                KEY_BACKSPACE -> if (configName.isNotEmpty()) configName = configName.dropLast(1)
                // In the toolbar field, Enter and Escape only release focus; nothing is saved or
                // loaded.
                KEY_ENTER, KEY_KP_ENTER, KEY_ESCAPE -> configNameFocused = false
            }
            // While a field is focused, every key counts as handled, even keys with no action.
            return true
        }
        if (newConfigFocused) {
            when (keyCode) {
                KEY_BACKSPACE -> if (newConfigName.isNotEmpty()) newConfigName = newConfigName.dropLast(1)
                // Enter in the new-name field creates the config, while Escape closes the creation
                // row entirely.
                KEY_ENTER, KEY_KP_ENTER -> createConfig()
                KEY_ESCAPE -> cancelNew()
            }
            return true
        }
        return false
    }

    override fun mouseScrolled(bounds: WindowBounds, mouseX: Double, mouseY: Double, horizontal: Double, vertical: Double): Boolean {
        if (!zones.hit("list_area", mouseX, mouseY)) return false
        // A positive vertical value scrolls up. toInt truncates, so a 0.5 step moves nothing. Only
        // the lower bound is applied here; render clamps the upper one.
        configListScroll = (configListScroll - vertical.toInt()).coerceAtLeast(0)
        return true
    }

    private companion object {
        /**
         * Shared height of the toolbar fields, buttons and list rows.
         */
        const val ROW = 18
        const val MAX_NAME = 48
        const val DOUBLE_CLICK_MS = 350L

        // Key codes as delivered to keyPressed.
        const val KEY_ENTER = 40
        const val KEY_ESCAPE = 41
        const val KEY_BACKSPACE = 42
        const val KEY_KP_ENTER = 88
    }
}
