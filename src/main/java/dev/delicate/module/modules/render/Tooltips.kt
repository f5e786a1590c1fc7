package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.gui.ContainerPeekScreen
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.tooltip.ContainerPreview
import dev.delicate.render.tooltip.MapPreview
import dev.delicate.util.input.Keys

import java.util.Locale

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
import net.minecraft.network.chat.MutableComponent
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.contents.TranslatableContents
import net.minecraft.world.effect.MobEffectInstance
import net.minecraft.world.effect.MobEffectUtil
import net.minecraft.world.inventory.ChestMenu
import net.minecraft.world.inventory.Slot
import net.minecraft.world.inventory.tooltip.TooltipComponent
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.consume_effects.ApplyStatusEffectsConsumeEffect
import net.minecraft.world.level.block.ShulkerBoxBlock

/**
 * Previews shulker boxes, the ender chest and filled maps in their tooltips, and adds food values, effects
 * and the start of a book's first page.
 *
 *  - The **ender chest** shows as it was the last time it was opened.
 *  - [totals] adds a line with how many slots are filled and how many items they hold.
 *  - [hideList] drops vanilla's container contents lines while the preview shows.
 *  - [peek] opens a read-only view of a hovered or held shulker or ender chest on pick-block.
 */
class Tooltips : Module(
    name = "Tooltips",
    description = "Previews shulker boxes, your ender chest, maps and books in their tooltips, and adds food values and effects",
    category = Category.RENDER,
) {
    val display = enum(
        name = "Display",
        options = DISPLAYS,
        default = 0,
        description = "Show previews always, or only while holding a key",
    )

    val shulkers = bool("Shulkers", "Show the contents of shulker boxes", true)

    val enderChest = bool(
        name = "Ender Chest",
        description = "Show your ender chest as it was when you last opened it",
        default = true,
    )

    val maps = bool("Maps", "Show the picture on filled maps", true)
    val mapSize = float("Map Size", "Size of the map preview", 1f, 0.5f, 2f,).visibleWhen { maps.value }

    val tint = bool("Tint", "Colour the slots to match the shulker box", true).visibleWhen { shulkers.value }
    val totals = bool("Totals", "Add a line with the slots used and the item count", true)
    val hideList = bool("Hide Item List", "Drop vanilla's five-line contents list while the preview shows", true,)

    val peek = bool(
        name = "Peek",
        description = "Pick-block (middle click) on a shulker or ender chest opens it read-only; sends nothing",
        default = true,
    )

    val food = bool("Food", "Add the hunger and saturation a food restores", true)
    val effects = bool("Effects", "List what eating gives you, suspicious stew included", true)

    val books = bool("Books", "Show the start of a book's first page", true)
    val bookLines = int("Book Lines", "Lines of the first page to show", 6, 1, 14).visibleWhen { books.value }

    /** The ender chest's slots as last seen; null until it has been opened. */
    private var enderChestItems: List<ItemStack>? = null

    override fun onRegister() {
        // Both preview types serve as their own client component. Any other data returns null and
        // is left to other handlers.
        ClientTooltipComponentCallback.EVENT.register { it as? ContainerPreview ?: it as? MapPreview }

        ItemTooltipCallback.EVENT.register { stack, _, _, lines ->
            if (!enabled) return@register
            // Info lines are added before editLines, so the hint and totals come after food,
            // effect and book lines.
            infoLines(stack, lines)
            editLines(stack, lines)
        }
    }

    override fun onEnable() {
        // The snapshot only refreshes while the module is enabled.
        EventBus.subscribe(this, ClientTickEvent::class, 0) { rememberEnderChest() }
    }

    /** The preview image for a stack, or null when there is none to show. */
    fun tooltipImage(stack: ItemStack): TooltipComponent? {
        if (!enabled || !showing()) return null

        if (shulkers.value && stack.isShulker) {
            // A shulker without container data gets no preview and does not fall through to the
            // map check.
            val items = stack.contents ?: return null
            return ContainerPreview(items, tintFor(stack))
        }

        if (enderChest.value && stack.`is`(Items.ENDER_CHEST)) {
            val items = enderChestItems ?: return null
            return ContainerPreview(items, ENDER_CHEST_TINT)
        }

        if (maps.value) {
            val id = stack.get(DataComponents.MAP_ID) ?: return null
            return MapPreview(id, mapSize.value)
        }

        return null
    }

    /**
     * Preview the shulker or ender chest under the cursor on pick-block. Returns whether a screen opened, so
     * the caller can swallow the key.
     */
    fun onPickInContainer(screen: Screen, slot: Slot?): Boolean {
        if (!enabled || !peek.value || slot == null || !slot.hasItem()) return false
        val player = mc.player ?: return false
        // Returning false leaves pick-block to its usual handling for players with infinite
        // materials.
        if (player.hasInfiniteMaterials()) return false

        // Nothing opens while an item is held on the cursor.
        if (screen is AbstractContainerScreen<*> && !screen.menu.carried.isEmpty) return false

        // The current screen becomes the parent of the peek.
        return openPeek(screen, slot.item)
    }

    /** Open the shulker or ender chest held in the main hand, or else the off hand. */
    fun peekHeld(): Boolean {
        val player = mc.player ?: return false
        // The off hand is tried only when the main hand opened nothing.
        return openPeek(null, player.mainHandItem) || openPeek(null, player.offhandItem)
    }

    fun openPeek(parent: Screen?, stack: ItemStack): Boolean {
        val contents = when {
            stack.isShulker -> stack.contents ?: return false
            // Before the first ender chest visit there is no snapshot, so nothing opens.
            stack.`is`(Items.ENDER_CHEST) -> enderChestItems ?: return false
            else -> return false
        }

        // openPeek is handed to the peek screen as its way to open a further peek.
        mc.gui.setScreen(
            ContainerPeekScreen(parent, stack.hoverName, contents, ::openPeek),
        )
        return true
    }

    private fun editLines(stack: ItemStack, lines: MutableList<Component>) {
        val items = when {
            shulkers.value && stack.isShulker -> stack.contents
            enderChest.value && stack.`is`(Items.ENDER_CHEST) -> enderChestItems
            else -> null
        }

        val previewable = items != null || (maps.value && stack.has(DataComponents.MAP_ID))
        if (!previewable) return

        if (!showing()) {
            // Names the key that shows the preview.
            val key = DISPLAYS[display.value].removePrefix("Hold ")
            lines.add(Component.literal("Hold $key to preview").withStyle(ChatFormatting.DARK_GRAY))
            return
        }

        // A map has no item list, so it gets neither totals nor list removal.
        val shown = items ?: return

        // This runs only while the preview shows, so the vanilla list stays when the hint is shown
        // instead.
        if (hideList.value) lines.removeIf { isContainerLine(it) }

        if (totals.value) {
            val used = shown.count { it.isEmpty.not() }
            // Empty stacks count 0. A full box of 64-stacks reads "27 of 27 slots · 1,728 items",
            // grouped with commas under Locale.ROOT.
            val total = shown.sumOf { it.count }
            lines.add(
                Component.literal("$used of $SLOTS slots · ${"%,d".format(Locale.ROOT, total)} items")
                    .withStyle(ChatFormatting.GRAY),
            )
        }
    }

    /** Food values, effects and the start of a book; these show without the preview key. */
    private fun infoLines(stack: ItemStack, lines: MutableList<Component>) {
        if (food.value) {
            stack.get(DataComponents.FOOD)?.let {
                // Locale.ROOT keeps the decimal point as ".", giving for example "+2.4
                // saturation".
                val saturation = "%.1f".format(Locale.ROOT, it.saturation())
                lines.add(
                    Component.literal("+${it.nutrition} hunger, +$saturation saturation")
                        .withStyle(ChatFormatting.GRAY),
                )
            }
        }

        if (effects.value) {
            // Stew effects are skipped for players with infinite materials.
            val player = mc.player
            // With no player, as on menu screens, stew effects are still listed.
            if (player == null || !player.hasInfiniteMaterials()) {
                // Stew effects carry no amplifier, so each shows at amplifier 0.
                stack.get(DataComponents.SUSPICIOUS_STEW_EFFECTS)
                    ?.effects()
                    ?.forEach { lines.add(effectLine(MobEffectInstance(it.effect(), it.duration()))) }
            }

            // Only status-effect consume effects add lines; every other kind is skipped.
            stack.get(DataComponents.CONSUMABLE)?.onConsumeEffects()?.forEach {
                if (it is ApplyStatusEffectsConsumeEffect) it.effects().forEach { effect -> lines.add(effectLine(effect)) }
            }
        }

        if (books.value) {
            bookPreview(stack)?.let { first ->
                mc.font
                    .splitter
                    .splitLines(first, BOOK_WIDTH, Style.EMPTY)
                    .take(bookLines.value)
                    .forEach { line ->
                        lines.add(Component.literal(line.string).withStyle(ChatFormatting.GRAY))
                    }
            }
        }
    }

    /** The duration is left off effects that end within [INSTANT_TICKS]. */
    private fun effectLine(effect: MobEffectInstance): Component {
        var line: MutableComponent = Component.translatable(effect.descriptionId)
        // Amplifier 0 shows no numeral, and amplifier 1 uses "potion.potency.1".
        if (effect.amplifier > 0) line = Component.translatable("potion.withAmplifier", line, Component.translatable("potion.potency.${effect.amplifier}"),)
        // Effects lasting INSTANT_TICKS (one second) or less get no duration.
        if (!effect.endsWithin(INSTANT_TICKS)) line = Component.translatable("potion.withDuration", line, MobEffectUtil.formatDuration(effect, 1f, TICK_RATE),)
        return line.withStyle(effect.effect.value().category.tooltipFormatting)
    }

    /** The first page of a written or writable book. */
    private fun bookPreview(stack: ItemStack): FormattedText? {
        // Written books are checked first and use the unfiltered page. A writable book's plain
        // string is wrapped as text.
        stack.get(DataComponents.WRITTEN_BOOK_CONTENT)?.let { return it.pages().firstOrNull()?.raw() }
        stack.get(DataComponents.WRITABLE_BOOK_CONTENT)?.let { return it.pages().firstOrNull()?.raw()?.let(FormattedText::of) }
        return null
    }

    /** Copies the ender chest's slots while its screen is open. */
    private fun rememberEnderChest() {
        val screen = mc.gui.screen() as? ContainerScreen ?: return
        // The ender chest is recognised by its translated title key, so a chest given a literal
        // custom name never matches.
        val title = screen.title.contents as? TranslatableContents ?: return
        if (title.key != ENDER_CHEST_TITLE) return

        val container = (screen.menu as ChestMenu).container
        // A smaller container is ignored rather than read out of range.
        if (container.containerSize < SLOTS) return

        // Stacks are copied so the snapshot stays as it was after the screen closes. A container
        // larger than SLOTS keeps only its first 27 slots.
        enderChestItems = (0..<SLOTS).map { container.getItem(it).copy() }
    }

    private fun showing(): Boolean {
        val held = when (display.value) {
            DISPLAY_SHIFT -> SHIFT_KEYS
            DISPLAY_ALT   -> ALT_KEYS
            DISPLAY_CTRL  -> CTRL_KEYS
            else -> return true
        }
        mc.window.handle()
        // Either the left or the right key counts.
        return held.any { Keys.isDown(it) }
    }

    /** The box's items, padded to [SLOTS] with empty stacks. */
    private val ItemStack.contents: List<ItemStack>?
        get() {
            val contents = get(DataComponents.CONTAINER) ?: return null
            val items = contents.itemCopies().toList()
            // Missing slots become empty stacks and anything past SLOTS is dropped, so callers
            // always get exactly 27 entries.
            return (0..<SLOTS).map { items.getOrNull(it) ?: ItemStack.EMPTY }
        }

    private val ItemStack.isShulker: Boolean get() = (item as? BlockItem)?.block is ShulkerBoxBlock

    private fun tintFor(stack: ItemStack): Int {
        if (!tint.value) return WHITE

        // The box's dye colour, or UNDYED_SHULKER for an undyed box.
        val colour = (stack.item as? BlockItem)
            ?.block
            ?.let { it as? ShulkerBoxBlock }
            ?.color
            ?.textureDiffuseColor
            ?: UNDYED_SHULKER

        // Alpha is masked off before lightening. The undyed 0x976997 becomes 0xC5ACC5, since 151 +
        // 104 × 0.45 truncates to 197 and 105 + 150 × 0.45 truncates to 172.
        return colour.and(0xFFFFFF).lighten(0.45f)
    }

    /** Moves each channel [amount] of the way towards white. */
    private fun Int.lighten(amount: Float): Int = lightenChannel(this, amount, 16) or
        lightenChannel(this, amount, 8) or
        lightenChannel(this, amount, 0)

    override fun onReset(reason: ResetReason) {
        // The snapshot is dropped only on disconnect; other resets keep it.
        if (reason == ResetReason.DISCONNECT) enderChestItems = null
    }

    companion object {
        /**
         * The DISPLAY_* constants are indices into this list and must follow its order. Index 0
         * falls to the else branch in showing().
         */
        private val DISPLAYS = listOf("Always", "Hold Shift", "Hold Alt", "Hold Ctrl")
        private const val DISPLAY_SHIFT = 1
        private const val DISPLAY_ALT = 2
        private const val DISPLAY_CTRL = 3

        // USB HID usage codes of the left and right modifier keys.
        private val SHIFT_KEYS = intArrayOf(225, 229)
        private val ALT_KEYS = intArrayOf(226, 230)
        private val CTRL_KEYS = intArrayOf(224, 228)

        private const val SLOTS = 27

        /** Vanilla's container contents lines. */
        private const val CONTAINER_ITEM_LINE = "item.container.item_count"
        private const val CONTAINER_MORE_LINE = "item.container.more_items"
        private const val ENDER_CHEST_TITLE = "container.enderchest"

        /** The width the first page is wrapped to. */
        private const val BOOK_WIDTH = 160

        private const val INSTANT_TICKS = 20
        private const val TICK_RATE = 20f

        private const val WHITE = 0xFFFFFF
        private const val UNDYED_SHULKER = 0x976997
        private const val ENDER_CHEST_TINT = 0x5FB39A

        private fun lightenChannel(colour: Int, amount: Float, shift: Int): Int {
            val channel = colour shr shift and 0xFF
            // An amount of 0 leaves the channel unchanged, and 1 makes it 0xFF.
            return (channel + (0xFF - channel) * amount).toInt().coerceIn(0, 0xFF) shl shift
        }

        private fun isContainerLine(line: Component): Boolean {
            val key = (line.contents as? TranslatableContents)?.key
            return key == CONTAINER_ITEM_LINE || key == CONTAINER_MORE_LINE
        }
    }
}
