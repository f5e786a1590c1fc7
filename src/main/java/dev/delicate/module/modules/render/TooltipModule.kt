package dev.delicate.module.modules.render

import java.util.Locale
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.ShulkerBoxPreviewScreen
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.tooltip.ItemGridTooltip
import dev.delicate.render.tooltip.MapTooltip
import dev.delicate.util.input.KeyMapper
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback
import net.minecraft.ChatFormatting
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.client.gui.screens.inventory.ContainerScreen
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FormattedText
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
 * Adds shulker box, ender chest and map previews to item tooltips, a read-only
 * peek view for shulker boxes and the ender chest, and food, effect and book
 * text lines.
 *
 * Previews are handed to Fabric's client tooltip component callback.
 * The preview can be gated behind holding Shift, Alt or Ctrl. While a
 * container preview shows, vanilla's contents list can be hidden and replaced
 * with one compact totals line.
 */
class TooltipModule : Module(
    name = "Tooltips",
    description = "Previews shulker boxes, your ender chest, maps and books in their tooltips, and adds food values and effects",
    category = ModuleCategory.RENDER
) {
    // ── Settings ─────────────────────────────────────────────────────────────

    // Which key, if any, must be held for previews to show.
    val displayMode: OptionSetting = enumSetting(
        "Display", MODE_NAMES, 0,
        "Show previews always, or only while holding a key"
    )

    // Previews
    val showShulkers: BooleanSetting = boolSetting("Shulkers", "Show the contents of shulker boxes", true)
    val showEnderChest: BooleanSetting = boolSetting(
        "Ender Chest", "Show your ender chest as it was when you last opened it", true
    )
    val showMaps: BooleanSetting = boolSetting("Maps", "Show the picture on filled maps", true)
    /**
     * Ranges from 0.5 to 2.0.
     */
    val mapSize: FloatSetting = floatSetting("Map Size", "Size of the map preview", 1.0f, 0.5f, 2.0f)
        .visibleIf { showMaps.value }

    val tintShulkers: BooleanSetting = boolSetting(
        "Tint", "Colour the slots to match the shulker box", true
    ).visibleIf { showShulkers.value }
    val showTotals: BooleanSetting = boolSetting(
        "Totals", "Add a line with the slots used and the item count", true
    )
    val hideItemList: BooleanSetting = boolSetting(
        "Hide Item List", "Drop vanilla's five-line contents list while the preview shows", true
    )

    // Peek
    val peek: BooleanSetting = boolSetting(
        "Peek",
        "Pick-block (middle click) on a shulker or ender chest opens it read-only; sends nothing",
        true
    )

    // Tooltip text additions
    val showFood: BooleanSetting = boolSetting("Food", "Add the hunger and saturation a food restores", true)
    val showEffects: BooleanSetting = boolSetting(
        "Effects", "List what eating gives you, suspicious stew included", true
    )
    val showBooks: BooleanSetting = boolSetting("Books", "Show the start of a book's first page", true)
    val bookLines: IntSetting = intSetting("Book Lines", "Lines of the first page to show", 6, 1, 14)
        .visibleIf { showBooks.value }

    // ── State ─────────────────────────────────────────────────────────────────

    /** The contents last seen in an ender chest menu; shared with the peek viewer. */
    private var enderChestSnapshot: List<ItemStack>? = null

    override fun onLoad() {
        ClientTooltipComponentCallback.EVENT.register(
            ClientTooltipComponentCallback(::toClientComponent)
        )

        // Registered once at load and left in place, so the listener checks isEnabled itself.
        ItemTooltipCallback.EVENT.register(
            ItemTooltipCallback { stack, _, _, lines ->
                if (!isEnabled) return@ItemTooltipCallback
                // Food, effect and book lines go in before the hint or totals line, so those come
                // last.
                addFoodEffectsAndBook(stack, lines)
                addPreviewLines(stack, lines)
            }
        )
    }

    override fun onEnable() {
        // Snapshot the ender chest whenever its menu is open.
        EventBus.register(this, MinecraftTickEvent::class, 0) {
            captureEnderChest()
        }
    }

    /**
     * The preview component for [stack], or null when none applies or the
     * hold key is not pressed.
     */
    fun createTooltip(stack: ItemStack): TooltipComponent? {
        // Uses the same hold check as addPreviewLines, so the component and the hint line never
        // show together.
        if (!isEnabled || !isKeyHeld()) return null
        return when {
            showShulkers.value && stack.isShulkerBox() ->
                getShulkerItems(stack)?.let { ItemGridTooltip(it, getShulkerTint(stack)) }

            // Shulker boxes are tested first. A shulker without contents yields null and does not
            // fall through to the map branch.
            showEnderChest.value && stack.`is`(Items.ENDER_CHEST) ->
                enderChestSnapshot?.let { ItemGridTooltip(it, ENDER_CHEST_TINT) }

            showMaps.value -> stack.get(DataComponents.MAP_ID)
                ?.let { MapTooltip(it, mapSize.value) }

            else -> null
        }
    }

    /**
     * Both preview components render themselves; any other component is left
     * to other handlers.
     */
    private fun toClientComponent(component: TooltipComponent): ClientTooltipComponent? =
        (component as? ItemGridTooltip) ?: (component as? MapTooltip)

    // ── Peek ──────────────────────────────────────────────────────────────────

    /**
     * Opens the peek view for the shulker or ender chest in [slot] of [screen].
     *
     * Declines for empty slots, in creative, and while the menu has a stack
     * on the cursor.
     */
    fun canPeekSlot(screen: Screen, slot: Slot?): Boolean {
        if (!isEnabled || !peek.value || slot == null || !slot.hasItem()) return false
        val player = mc.player ?: return false
        // Peek is refused in creative.
        if (player.hasInfiniteMaterials()) return false
        // A stack on the cursor blocks the peek.
        if (screen is AbstractContainerScreen<*> && !screen.menu.carried.isEmpty) return false
        return openPeek(screen, slot.item)
    }

    /**
     * Opens the peek view for a shulker or ender chest held in either hand.
     */
    fun canPeekHeld(): Boolean {
        val player = mc.player ?: return false
        // The offhand is tried only when the main hand item cannot be peeked.
        return openPeek(null, player.mainHandItem) || openPeek(null, player.offhandItem)
    }

    /** Opens a read-only view of [stack]'s contents over [parent]. */
    private fun openPeek(parent: Screen?, stack: ItemStack): Boolean {
        val contents = when {
            stack.isShulkerBox() -> getShulkerItems(stack)
            stack.`is`(Items.ENDER_CHEST) -> enderChestSnapshot
            else -> null
        } ?: return false
        mc.gui.setScreen(
            ShulkerBoxPreviewScreen(parent, stack.hoverName, contents, ::openPeek)
        )
        return true
    }

    // ── Tier distribution ────────────────────────────────────────────────────

    /**
     * Adds the hold-key hint, or the container totals line while a preview shows.
     */
    private fun addPreviewLines(stack: ItemStack, lines: MutableList<Component>) {

        val contents = when {
            showShulkers.value && stack.isShulkerBox() -> getShulkerItems(stack)
            showEnderChest.value && stack.`is`(Items.ENDER_CHEST) -> enderChestSnapshot
            else -> null
        }
        val peekableMap = showMaps.value && stack.has(DataComponents.MAP_ID)
        if (contents == null && !peekableMap) return

        if (!isKeyHeld()) {
            // Mode 0 never gets here, since isKeyHeld is then true. "Hold Shift" becomes "Shift".
            val key = MODE_NAMES[displayMode.value].removePrefix("Hold ")
            lines.add(
                Component.literal("Hold $key to preview")
                    .withStyle(ChatFormatting.DARK_GRAY)
            )
            return
        }

        // Maps get no totals line. Only container contents reach the lines below.
        if (contents == null) return           // map preview is rendered by the component above

        if (hideItemList.value) {
            // Matches vanilla's lines by translation key, so only the count and "more items" lines
            // are removed.
            lines.removeIf { it.isItemCountLine() }
        }
        if (showTotals.value) {
            // Counts non-empty slots, while total sums stack sizes. Three stacks of 64 give "3 of
            // 27 slots · 192 items".
            val used = contents.count { !it.isEmpty }
            val total = contents.sumOf { it.count }
            // Locale.ROOT fixes the grouping separator to a comma whatever the system locale, so
            // 1728 shows as "1,728".
            val totalStr = String.format(Locale.ROOT, "%,d", total)
            lines.add(
                Component.literal("$used of $SHULKER_SLOTS slots · $totalStr items")
                    .withStyle(ChatFormatting.GRAY)
            )
        }
    }

    private fun addFoodEffectsAndBook(
        stack: ItemStack,
        lines: MutableList<Component>,
    ) {
        // ── Nutrition
        if (showFood.value) {
            val food = stack.get(DataComponents.FOOD)
            if (food != null) {
                val nutrition = food.nutrition()
                // One decimal with a dot separator, so 7.2f shows as "7.2".
                val saturation = String.format(Locale.ROOT, "%.1f", food.saturation())
                lines.add(
                    Component.literal("+$nutrition hunger, +$saturation saturation")
                        .withStyle(ChatFormatting.GRAY)
                )
            }
        }

        // ── Food effects
        if (showEffects.value) {
            // Stew effects are hidden in creative. Consumable effects below are listed either way.
            val inCreative = mc.player?.hasInfiniteMaterials() == true
            if (!inCreative) {
                // Suspicious stew: fixed mobeffect list baked into the component
                val stew = stack.get(DataComponents.SUSPICIOUS_STEW_EFFECTS)
                stew?.effects()?.forEach { entry ->
                    lines.add(describeEffect(MobEffectInstance(entry.effect(), entry.duration())))
                }
            }

            // Status effects applied on consumption
            val consumable = stack.get(DataComponents.CONSUMABLE)
            consumable?.onConsumeEffects()?.forEach { effect ->
                if (effect is ApplyStatusEffectsConsumeEffect) {
                    effect.effects().forEach { lines.add(describeEffect(it)) }
                }
            }
        }

        // ── Book text
        if (showBooks.value) {
            val bookText = getBookText(stack)
            if (bookText != null) {
                // Wraps to 160 pixels first, then keeps at most bookLines (1 to 14) lines.
                val split = mc.font.splitter.splitLines(bookText, PAGE_WIDTH, Style.EMPTY)
                for (line in split.take(bookLines.value)) {
                    // Taking the string drops the page's own styling, so every line is plain gray.
                    lines.add(Component.literal(line.string).withStyle(ChatFormatting.GRAY))
                }
            }
        }
    }

    private fun describeEffect(instance: MobEffectInstance): Component {
        var component = Component.translatable(instance.descriptionId)

        if (instance.amplifier > 0) {
            component = Component.translatable(
                "potion.withAmplifier",
                component,
                Component.translatable("potion.potency.${instance.amplifier}")
            )
        }

        // Effects ending within 20 ticks get no duration text. Longer ones are formatted at 20
        // ticks per second.
        if (!instance.endsWithin(DURATION_THRESHOLD)) {
            component = Component.translatable(
                "potion.withDuration",
                component,
                MobEffectUtil.formatDuration(instance, 1f, DURATION_SCALE)
            )
        }

        // The colour comes from the effect's category.
        val color = instance.effect.value().category.tooltipFormatting
        return component.withStyle(color)
    }

    private fun getBookText(stack: ItemStack): FormattedText? {
        // Written books are checked before writable ones. Both yield only the first page, or null
        // when there are no pages.
        stack.get(DataComponents.WRITTEN_BOOK_CONTENT)?.let { book ->
            return book.pages().firstOrNull()?.raw()
        }
        stack.get(DataComponents.WRITABLE_BOOK_CONTENT)?.let { book ->
            return book.pages().firstOrNull()?.raw()?.let { FormattedText.of(it) }
        }
        return null
    }

    // ── Ender-chest capture ───────────────────────────────────────────────────

    /**
     * Snapshots the open ender-chest menu's 27 slots. Copies the stacks, so the
     * mutable backing list is never retained.
     */
    private fun captureEnderChest() {
        // Runs every tick while enabled. The snapshot keeps the last seen state after the menu
        // closes, and it may be stale.
        val screen = (mc.gui.screen() as? ContainerScreen) ?: return
        val title = screen.title.contents as? TranslatableContents
        // Matches only the translatable ender chest title. A container with a literal custom title
        // never matches, even with the same key text.
        if (title?.key != ENDER_CHEST_KEY) return
        val backing = (screen.menu as ChestMenu).container
        // Smaller containers are skipped. For larger ones only the first 27 slots are kept.
        if (backing.containerSize < SHULKER_SLOTS) return
        enderChestSnapshot = List(SHULKER_SLOTS) { backing.getItem(it).copy() }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /** True while the configured hold key (or modifier) is pressed. */
    private fun isKeyHeld(): Boolean {
        // "Always" (0) and any value outside 1..3 count as held.
        val keys = when (displayMode.value) {
            MODE_SHIFT -> SHIFT_KEYS
            MODE_ALT -> ALT_KEYS
            MODE_CTRL -> CTRL_KEYS
            else -> return true
        }
        mc.window.handle()
        return keys.any { KeyMapper.isKeyPressed(it) }
    }

    private fun ItemStack.isShulkerBox(): Boolean =
        (item as? BlockItem)?.block is ShulkerBoxBlock

    /**
     * The 27 contents slots of a shulker stack, padded with empty stacks.
     * Null when the stack has no [DataComponents.CONTAINER].
     */
    private fun getShulkerItems(stack: ItemStack): List<ItemStack>? {
        val container = stack.get(DataComponents.CONTAINER) ?: return null
        val copies = container.itemCopies().toList()
        // Always 27 entries. Missing slots become ItemStack.EMPTY and entries past 27 are dropped.
        return List(SHULKER_SLOTS) { copies.getOrNull(it) ?: ItemStack.EMPTY }
    }

    private fun getShulkerTint(stack: ItemStack): Int {
        if (!tintShulkers.value) return WHITE
        val shulker = (stack.item as? BlockItem)?.block as? ShulkerBoxBlock
        val base = shulker?.color?.textureDiffuseColor ?: DEFAULT_TINT
        // The mask keeps only the RGB bytes, so the returned tint never carries alpha bits.
        return blendColor(base and WHITE, PLATE_BLEND)
    }

    /**
     * Moves each RGB channel toward 255 by blend. With DEFAULT_TINT 0x976997 and 0.45, 0x97 (151)
     * becomes 151 + 104 × 0.45 = 197 (0xC5), 0x69 (105) becomes 172 (0xAC), so the result is
     * 0xC5ACC5.
     */
    private fun blendColor(color: Int, blend: Float): Int {
        fun channel(shift: Int): Int {
            val value = (color shr shift) and 255
            return (value + (255 - value) * blend).toInt().coerceIn(0, 255) shl shift
        }
        return channel(16) or channel(8) or channel(0)
    }

    override fun handleEvent(e: GameEventType) {
        if (e == GameEventType.DISCONNECT) {
            // Clears the snapshot so one world's ender chest is not shown in another.
            enderChestSnapshot = null
        }
    }

    /** Vanilla's container contents lines: the item count or the "and N more" line. */
    private fun Component.isItemCountLine(): Boolean {
        val key = (contents as? TranslatableContents)?.key
        return key == ITEM_COUNT_KEY || key == MORE_ITEMS_KEY
    }

    companion object {
        // Option names of the "Display" setting; its value indexes this list.
        private val MODE_NAMES = listOf("Always", "Hold Shift", "Hold Alt", "Hold Ctrl")
        /**
         * These must match the indices of MODE_NAMES.
         */
        private const val MODE_SHIFT = 1
        private const val MODE_ALT = 2
        private const val MODE_CTRL = 3

        // Left and right key codes of each modifier.
        private val SHIFT_KEYS = intArrayOf(225, 229)
        private val ALT_KEYS = intArrayOf(226, 230)
        private val CTRL_KEYS = intArrayOf(224, 228)

        /** Slot count of a shulker box or ender chest. */
        private const val SHULKER_SLOTS = 27

        private const val ITEM_COUNT_KEY = "item.container.item_count"
        private const val MORE_ITEMS_KEY = "item.container.more_items"
        private const val ENDER_CHEST_KEY = "container.enderchest"

        /** Width the first book page is wrapped to. */
        private const val PAGE_WIDTH = 160
        /**
         * Serves both as the RGB mask and as the untinted slot colour.
         */
        private const val WHITE = 0xFFFFFF
        private const val PLATE_BLEND = 0.45f

        /** Tint for a shulker box without a dye colour. */
        private const val DEFAULT_TINT = 0x976997

        /** Slot tint of the ender chest preview. */
        private const val ENDER_CHEST_TINT = 0x5FB39A

        private const val DURATION_THRESHOLD = 20  // 1 second
        private const val DURATION_SCALE = 20f
    }
}
