/*
 * Adds a search box above container screens and, each time such a screen is drawn, outlines the
 * slots whose item matches the typed text and darkens the rest. The screen-init hook builds a
 * fresh box on every init. The key and draw listeners are registered once per screen and act only
 * on the screen held in currentScreen. The query string is shared by all screens and rewritten by
 * the box's responder on every edit, so the draw listener always reads the latest text. Matching
 * checks the display name, the registry path, optionally enchantment ids, and one level of
 * contained items.
 */
package dev.delicate.module.modules.misc

import dev.delicate.mixin.accessor.AbstractContainerScreenAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ShapeRenderer
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents
import net.fabricmc.fabric.api.client.screen.v1.Screens
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.EditBox
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.world.item.ItemStack
import java.util.WeakHashMap

class ChestSearchModule : Module(
    name = "ChestSearch",
    description = "A search box on containers that highlights matching items, including what is inside shulker boxes",
    category = ModuleCategory.MISC,
) {

    /**
     * Read each time a screen initialises, so changing it only affects screens opened or
     * re-initialised afterwards.
     */
    private val inventoryToggle = boolSetting(
        "Inventory",
        "Also put the box on your own inventory screen",
        false,
    )
    /**
     * Checked inside matches for every slot on every draw, so toggling it takes effect on the next
     * frame.
     */
    private val enchantmentToggle = boolSetting(
        "Enchantments",
        "Match enchantment names too, on items and books",
        true,
    )
    /**
     * When off, attachSearchBox clears the query before filling the box, so every new or
     * re-initialised screen starts empty.
     */
    private val keepQueryToggle = boolSetting(
        "Keep Query",
        "Remember the search from one container to the next",
        true,
    )
    /**
     * Used as the alpha byte of the overlay: 0 skips dimming entirely, and 255 covers the item
     * with an opaque block.
     */
    private val dimSetting = intSetting(
        "Dim",
        "How dark items that do not match get",
        170,
        0,
        255,
    )
    private val frameColor = colorSetting(
        "Frame",
        "Edge drawn around items that match",
        ModColor(0x77, 0x44, 0xFF, 0xFF),
    )

    /**
     * Shared by all screens; written by the box responder and read by highlightMatches on each
     * draw.
     */
    private var query = ""

    /**
     * Only the box and screen from the most recent init are kept; listeners of older screens
     * compare against these and do nothing once their screen is no longer current.
     */
    private var searchBox: EditBox? = null

    private var currentScreen: Screen? = null

    /**
     * Screens whose listeners are already registered; weak keys let closed screens be collected
     * without being removed here.
     */
    private val handledScreens = WeakHashMap<Screen, Unit>()

    /**
     * Registered at load rather than on enable, so the hook exists once; the isEnabled check
     * decides at each init whether a box is added.
     */
    override fun onLoad() {
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (isEnabled) attachSearchBox(screen)
        }
    }

    /**
     * With these cleared, the key listener passes every key through and the draw listener finds no
     * current screen.
     */
    override fun onDisable() {
        searchBox = null
        currentScreen = null
    }

    private fun attachSearchBox(screen: Screen) {
        if (screen !is AbstractContainerScreen<*>) return
        if (screen is CreativeModeInventoryScreen) return
        if (screen is InventoryScreen && !inventoryToggle.value) return

        val accessor = screen as AbstractContainerScreenAccessor
        // Places the box 2 px above the GUI, clamped to y=2: topPos 50 gives 34, while topPos 10
        // would give -6 and becomes 2.
        val top = maxOf(2, accessor.topPos - searchBoxHeight - 2)
        val box = EditBox(mc.font, accessor.leftPos, top, accessor.imageWidth, searchBoxHeight, Component.empty())
        box.setMaxLength(maxQueryLength)
        box.setHint(Component.literal("Search").withStyle(ChatFormatting.DARK_GRAY))
        if (!keepQueryToggle.value) query = ""
        // The responder is attached after the value is set, so the initial fill cannot call it.
        box.setValue(query)
        box.setResponder { query = it }

        // Register the box as one of the screen's widgets.
        Screens.getWidgets(screen).add(box)
        // A re-init of the same screen replaces these with the new box, and the existing listeners
        // use it because they read the fields rather than a captured box.
        searchBox = box
        currentScreen = screen

        // Listeners are attached once per screen; a re-init only swaps the box.
        if (handledScreens.put(screen, Unit) != null) return

        // While the box is focused it takes the keys, so typing a query does not
        // trigger the screen's own key handling. Escape still reaches the screen;
        // Enter only unfocuses the box.
        ScreenKeyboardEvents.allowKeyPress(screen).register { s, event ->
            val sb = searchBox
            // All three must hold: a box exists, the event belongs to the current screen, and the
            // box has focus; otherwise returning true lets the screen handle the key.
            if (sb != null && s === currentScreen && sb.isFocused) {
                // Key codes: 41 Escape, 40 Enter, 88 keypad Enter.
                if (event.key() == 41) return@register true
                if (event.key() == 40 || event.key() == 88) {
                    sb.isFocused = false
                    return@register false
                }
                // The box receives the key directly, and returning false keeps the screen from
                // processing it as well.
                sb.keyPressed(event)
                return@register false
            }
            true
        }

        // isEnabled is checked on each call, so this listener does nothing while the module is
        // disabled.
        ScreenEvents.afterExtract(screen).register { s, graphics, _, _, _ ->
            if (isEnabled && s === currentScreen) highlightMatches(s, graphics)
        }
    }

    private fun highlightMatches(screen: Screen, graphics: GuiGraphicsExtractor) {
        // Trimmed and lowercased once per draw, so matches only needs to lowercase the item side.
        val q = query.trim().lowercase()
        if (q.isEmpty() || screen !is AbstractContainerScreen<*>) return

        val accessor = screen as AbstractContainerScreenAccessor
        val left = accessor.leftPos
        val top = accessor.topPos
        val frame = frameColor.computeColor().argb
        // Example: Dim 170 gives alpha 0xAA, so the overlay colour is 0xAA101014.
        val dim = (dimSetting.value.toInt() shl 24) or dimBaseColor

        ShapeRenderer.withRenderState {
            for (slot in screen.menu.slots) {
                val stack = slot.item
                // Inactive slots and empty stacks get neither a frame nor dimming.
                if (!slot.isActive || stack.isEmpty) continue
                // Slot coordinates are relative to the GUI's left and top edges, so adding them
                // gives screen positions.
                val x = left + slot.x
                val y = top + slot.y
                if (matches(stack, q, deep = true)) {
                    // Four one-pixel edges around the 16x16 slot.
                    ShapeRenderer.fillRect(graphics, x - 1, y - 1, x + 17, y, frame)
                    ShapeRenderer.fillRect(graphics, x - 1, y + 16, x + 17, y + 17, frame)
                    // The top and bottom rows span x-1 to x+17 and cover the corners, so the side
                    // columns only span y to y+16 and no pixel is drawn twice.
                    ShapeRenderer.fillRect(graphics, x - 1, y, x, y + 16, frame)
                    ShapeRenderer.fillRect(graphics, x + 16, y, x + 17, y + 16, frame)
                } else if (dimSetting.value.toInt() > 0) {
                    // Dim the items that do not match.
                    ShapeRenderer.fillRect(graphics, x, y, x + 16, y + 16, dim)
                }
            }
        }
    }

    /**
     * Returns on the first hit, in this order: display name, registry path, enchantments, then
     * (when deep) the items inside a container or bundle component.
     */
    private fun matches(stack: ItemStack, query: String, deep: Boolean): Boolean {
        if (stack.hoverName.string.lowercase().contains(query)) return true
        // Spaces become underscores, so "diamond sword" matches the path diamond_sword.
        if (BuiltInRegistries.ITEM.getKey(stack.item).path.contains(query.replace(' ', '_'))) return true

        if (enchantmentToggle.value) {
            if (enchantmentMatches(stack.get(DataComponents.ENCHANTMENTS), query)) return true
            if (enchantmentMatches(stack.get(DataComponents.STORED_ENCHANTMENTS), query)) return true
        }

        // Inner stacks are checked with deep=false, so only one level is searched: a bundle inside
        // a shulker box is not opened.
        if (!deep) return false
        stack.get(DataComponents.CONTAINER)?.let {
            if (it.nonEmptyItemCopyStream().anyMatch { inner -> matches(inner, query, deep = false) }) return true
        }
        stack.get(DataComponents.BUNDLE_CONTENTS)?.let {
            if (it.itemCopies().anyMatch { inner -> matches(inner, query, deep = false) }) return true
        }
        return false
    }

    private fun enchantmentMatches(
        enchantments: net.minecraft.world.item.enchantment.ItemEnchantments?,
        query: String,
    ): Boolean {
        // Null covers stacks that lack the component, such as an item with no stored enchantments.
        if (enchantments == null || enchantments.isEmpty) return false
        val q = query.replace(' ', '_')
        for (holder in enchantments.keySet()) {
            // Only the key's path is compared, so "fire aspect" matches fire_aspect; holders
            // without a key are skipped.
            val path = holder.unwrapKey().map { it.identifier().path }.orElse(null)
            if (path != null && path.contains(q)) return true
        }
        return false
    }

    private companion object {
        /**
         * Height of the box in pixels; also used for the box's offset above the GUI.
         */
        const val searchBoxHeight = 14
        const val maxQueryLength = 64
        /** RGB of the overlay on items that do not match; the alpha comes from the Dim setting. */
        const val dimBaseColor = 0x101014
    }
}
