/*
 * Shortens the client's item-use cooldown on each client tick while the use key is held, once a
 * hold threshold, a ground check and an item filter all pass. Every tick counts how many ticks in
 * a row the use key has been down. After that count passes the start delay, and if the main hand
 * or the offhand holds a matching item, the cooldown read through the accessor is lowered to the
 * configured delay. The filter mode picks between all items, per-kind toggles, or items in or out
 * of a comma-separated id list.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.events.ClientTickEvent
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.player.ItemList
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

class FastUse : Module("FastUse", "Removes the cooldown between item uses", Category.PLAYER) {

    val delay: IntSetting = int("Delay", "Ticks between uses. 0 uses on every tick", 0, 0, 4)
    val startDelay: IntSetting = int(
        "Start Delay",
        "Ticks the use key has to be held before uses speed up, so a single click still places one block",
        0, 0, 20
    )
    private val filter: EnumSetting = enum(
        "Items", listOf(ITEMS_ALL, ITEMS_PICK, ITEMS_LISTED, ITEMS_ALL_BUT_LISTED), 0,
        "Which held items get the shorter delay: all of them, the kinds picked below, or the ones in the list"
    )
    private val xp: BooleanSetting = bool("XP Bottles", "Throw experience bottles faster", true).visibleWhen { filter.current == ITEMS_PICK }
    private val blocks: BooleanSetting = bool("Blocks", "Place blocks faster", true).visibleWhen { filter.current == ITEMS_PICK }
    private val crystals: BooleanSetting = bool("Crystals", "Place end crystals faster", true).visibleWhen { filter.current == ITEMS_PICK }
    private val throwables: BooleanSetting = bool("Throwables", "Throw snowballs, eggs, splash and lingering potions and wind charges faster", false).visibleWhen { filter.current == ITEMS_PICK }
    private val others: BooleanSetting = bool("Others", "Every other item", false).visibleWhen { filter.current == ITEMS_PICK }
    private val items: StringSetting = text("List", "Item ids for Listed, separated by commas", "experience_bottle,end_crystal", 512).visibleWhen { filter.current == ITEMS_LISTED || filter.current == ITEMS_ALL_BUT_LISTED }
    private val onlyOnGround: BooleanSetting = bool("Only On Ground", "Only while standing on the ground", false)
    private val listed = ItemList(items)
    /**
     * Counts consecutive ticks with the use key down. It is reset on enable and on any tick where
     * the key is up.
     */
    private var heldTicks = 0

    override fun onEnable() {
        heldTicks = 0
        onEvent<ClientTickEvent> {
            val player = it.mc.player ?: return@onEvent
            heldTicks = if (it.mc.options.keyUse.isDown) heldTicks + 1 else 0
            // Example with Start Delay 3: ticks 1 to 3 of a hold return here, and tick 4 onward
            // shortens the cooldown. With 0, the first held tick already applies.
            if (heldTicks <= startDelay.value) return@onEvent
            if (onlyOnGround.value && !player.onGround()) return@onEvent
            if (!applies(player.mainHandItem) && !applies(player.offhandItem)) return@onEvent

            val accessor = it.mc as MinecraftClientAccessor
            // This only ever lowers the cooldown. With Delay 2, a cooldown of 4 becomes 2, while a
            // cooldown of 1 is left alone.
            if (accessor.itemUseCooldown > delay.value) accessor.setItemUseCooldown(delay.value)
        }
    }

    /**
     * An empty stack never matches, so an empty main hand leaves the decision to the offhand.
     */
    private fun applies(stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        // The else branch covers the All mode, where every non-empty stack matches.
        return when (filter.current) {
            ITEMS_LISTED -> stack in listed
            ITEMS_ALL_BUT_LISTED -> stack !in listed
            ITEMS_PICK -> picked(stack)
            else -> true
        }
    }

    /**
     * Branches are tried top to bottom and the first match decides. Stacks that match no named
     * kind take the Others toggle.
     */
    private fun picked(stack: ItemStack): Boolean = when {
        stack.`is`(Items.EXPERIENCE_BOTTLE) -> xp.value
        stack.`is`(Items.END_CRYSTAL) -> crystals.value
        stack.item is BlockItem -> blocks.value
        THROWABLES.any(stack::`is`) -> throwables.value
        else -> others.value
    }

    private companion object {
        const val ITEMS_ALL = "All"
        const val ITEMS_PICK = "Pick"
        const val ITEMS_LISTED = "Listed"
        const val ITEMS_ALL_BUT_LISTED = "All But Listed"

        val THROWABLES: List<Item> = listOf(
            Items.SNOWBALL,
            Items.EGG,
            Items.SPLASH_POTION,
            Items.LINGERING_POTION,
            Items.WIND_CHARGE
        )
    }
}
