/*
 * Adds a search field above container screens and, each time such a screen is drawn, frames the
 * slots whose items match the typed text and shades the rest. attach builds the field when a
 * screen finishes initializing, copies every edit into the shared query, and records the latest
 * field and screen in box and boxScreen. The keyboard and drawing hooks are registered once per
 * screen instance and read those fields when they run. highlight calls matches for each occupied
 * slot, which checks the display name, registry path and enchantments, and looks one level into
 * shulker box or bundle contents.
 */
package dev.delicate.module.modules.misc

import dev.delicate.mixin.accessor.AbstractContainerScreenAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.Render2D
import dev.delicate.render.RoundedCorners

import java.util.WeakHashMap

import kotlin.math.max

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
import net.minecraft.world.item.enchantment.ItemEnchantments

class ChestSearch : Module(
    "ChestSearch",
    "A search box on containers that highlights matching items, including what is inside shulker boxes",
    Category.MISC
) {
    private val inventory = bool("Inventory", "Also put the box on your own inventory screen", false)
    private val enchantments = bool("Enchantments", "Match enchantment names too, on items and books", true)
    private val keepQuery = bool("Keep Query", "Remember the search from one container to the next", true)
    /**
     * Used as the alpha byte of the shade colour in highlight, so 0 turns shading off and 0xFF is
     * fully opaque.
     */
    private val dim = int("Dim", "How dark items that do not match get", 0xAA, 0, 0xFF)
    private val frame = color("Frame", "Edge drawn around items that match", ModColor(0x77, 0x44, 0xFF, 0xFF))

    /**
     * Shared between the field's responder and highlight; it carries over to the next container
     * unless Keep Query is off.
     */
    private var query = ""
    private var box: EditBox? = null
    private var boxScreen: Screen? = null
    /**
     * Screens whose hooks are already registered; weak keys let closed screens be collected
     * without being removed by hand.
     */
    private val hooked = WeakHashMap<Screen, Unit>()

    override fun onRegister() {
        // The enabled check runs at each init, so turning the module on affects only screens
        // initialized afterwards.
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ ->
            if (enabled) attach(screen)
        }
    }

    override fun onDisable() {
        // The widget dies with its screen, we simply forget we had one
        box = null
        boxScreen = null
    }

    private fun attach(screen: Screen) {
        // The creative inventory never gets a box, and the player's own inventory gets one only
        // when the Inventory setting is on.
        if (screen !is AbstractContainerScreen<*> ||
            screen is CreativeModeInventoryScreen ||
            (screen is InventoryScreen && !inventory.value)
        ) return

        val accessor = screen as AbstractContainerScreenAccessor
        // Places the box BOX_HEIGHT plus 2 above the container image, clamped to y = 2; for
        // example topPos 10 gives 10 - 14 - 2 = -6, clamped to 2.
        val y = max(2, accessor.topPos - BOX_HEIGHT - 2)
        val field = EditBox(mc.font, accessor.leftPos, y, accessor.imageWidth, BOX_HEIGHT, Component.empty())
        field.setMaxLength(MAX_LENGTH)
        field.setHint(Component.literal("Search").withStyle(ChatFormatting.DARK_GRAY))
        if (!keepQuery.value) query = ""
        field.setValue(query)
        field.setResponder { query = it }

        Screens.getWidgets(screen).add(field)
        box = field
        boxScreen = screen

        // The field is added on every init, but a repeat init of the same screen returns here so
        // hooks are not stacked.
        if (hooked.put(screen, Unit) != null) return

        // While the box has focus, keys go to it instead of the screen
        ScreenKeyboardEvents.allowKeyPress(screen).register { current, event ->
            val box = box ?: return@register true
            // box and boxScreen are read when a key arrives, so only the newest field takes keys;
            // on any other screen the key passes through.
            val focused = box.takeIf { current === boxScreen && it.isFocused } ?: return@register true
            // Key 41 always reaches the screen, 40 or 88 only remove focus, and any other key goes
            // to the field; returning false keeps the screen from also handling it.
            if (event.key() == 41) return@register true
            if (event.key() == 40 || event.key() == 88) {
                focused.setFocused(false)
            } else {
                focused.keyPressed(event)
            }
            false
        }
        ScreenEvents.afterExtract(screen).register { current, context, _, _, _ ->
            if (enabled && current === boxScreen) highlight(current, context)
        }
    }

    private fun highlight(screen: Screen, context: GuiGraphicsExtractor) {
        // A blank or all-space query draws nothing at all.
        val wanted = query.trim().lowercase()
        if (wanted.isEmpty() || screen !is AbstractContainerScreen<*>)
            return
        val accessor = screen as AbstractContainerScreenAccessor
        val left = accessor.leftPos
        val top = accessor.topPos
        val border = frame.value.argb
        // For example dim 0xAA gives the colour 0xAA101014.
        val shade = (dim.value shl 24) or SHADE_RGB
        // The finally block makes end run even if drawing throws, so begin and end stay paired.
        RoundedCorners.begin()
        try {
            for (slot in screen.menu.slots) {
                val stack = slot.item
                if (!slot.isActive || stack.isEmpty)
                    continue
                val x = left + slot.x
                val y = top + slot.y
                if (matches(stack, wanted, true)) {
                    // Four one-pixel strips draw a frame from (x-1, y-1) to (x+17, y+17) just
                    // outside the 16 by 16 item.
                    Render2D.rect(context, x - 1, y - 1, x + 17, y, border)
                    Render2D.rect(context, x - 1, y + 16, x + 17, y + 17, border)
                    Render2D.rect(context, x - 1, y, x, y + 16, border)
                    Render2D.rect(context, x + 16, y, x + 17, y + 16, border)
                } else if (dim.value > 0) {
                    Render2D.rect(context, x, y, x + 16, y + 16, shade)
                }
            }
        } finally {
            RoundedCorners.end()
        }
    }

    /**
     * highlight passes nested as true and inner calls pass false, so contents inside contents are
     * never searched.
     */
    private fun matches(stack: ItemStack, wanted: String, nested: Boolean): Boolean {
        if (stack.hoverName.string.lowercase().contains(wanted))
            return true
        // Also match the registry id, with spaces read as underscores
        val key = BuiltInRegistries.ITEM.getKey(stack.item).path
        // A query of "diamond sword" becomes "diamond_sword" and so matches the path of that
        // item's id.
        if (key.contains(wanted.replace(' ', '_')))
            return true
        // Checks both applied enchantments and the stored ones that enchanted books carry.
        if (enchantments.value &&
            (enchanted(stack.get(DataComponents.ENCHANTMENTS), wanted) ||
                enchanted(stack.get(DataComponents.STORED_ENCHANTMENTS), wanted))
        )
            return true
        if (!nested)
            return false
        // Shulker boxes and bundles, search what is inside, one level deep
        stack.get(DataComponents.CONTAINER)?.let { contents ->
            if (contents.nonEmptyItemCopyStream().anyMatch { matches(it, wanted, false) })
                return true
        }
        stack.get(DataComponents.BUNDLE_CONTENTS)?.let { contents ->
            if (contents.itemCopies().anyMatch { matches(it, wanted, false) })
                return true
        }
        return false
    }

    private fun enchanted(enchantments: ItemEnchantments?, wanted: String): Boolean {
        if (enchantments == null || enchantments.isEmpty) return false
        val key = wanted.replace(' ', '_')
        // An enchantment holder without a resource key counts as no match.
        return enchantments.keySet().any { holder -> holder.unwrapKey().map { it.identifier().path.contains(key) }.orElse(false) }
    }

    private companion object {
        const val SHADE_RGB = 0x101014
        const val BOX_HEIGHT = 14
        const val MAX_LENGTH = 64
    }
}
