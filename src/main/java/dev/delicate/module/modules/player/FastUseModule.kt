/*
 * Each client tick while the use key is held, lowers the client's item use cooldown to the Delay
 * setting when either hand holds an item that the Items mode selects. onEnable registers onTick on
 * the event bus. onTick counts held ticks in useTicks, applies Start Delay and the ground check,
 * asks isAffected about both hands, then writes the cooldown through the accessor cast. The mode
 * string decides whether isAffected uses the id list filter, the per-kind toggles, or accepts
 * every non-empty stack.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.ItemIdFilter
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

class FastUseModule : Module(
    name = "FastUse",
    description = "Removes the cooldown between item uses",
    category = ModuleCategory.PLAYER
) {

    /**
     * Delay only caps the cooldown, so 2 turns a cooldown of 4 into 2 but leaves a cooldown of 1
     * as it is.
     */
    val delay by intSetting(
        "Delay",
        "Ticks between uses. 0 uses on every tick",
        default = 0,
        min = 0,
        max = 4
    )

    /**
     * Compared against useTicks, which already counts the current tick, so 0 speeds up from the
     * first held tick and 3 waits until the fourth.
     */
    val startDelay by intSetting(
        "Start Delay",
        "Ticks the use key has to be held before uses speed up, so a single click still places one block",
        default = 0,
        min = 0,
        max = 20
    )

    private val itemsSetting = enumSetting(
        "Items",
        description = "Which held items get the shorter delay: all of them, the kinds picked below, or the ones in the list",
        default = 0,
        options = listOf(modeAll, modePick, modeListed, modeAllButListed)
    )
    /**
     * Read on every call, so a mode change takes effect on the next tick and in the visibility
     * checks below.
     */
    private val items: String get() = itemsSetting.selected

    private val xpBottles by boolSetting("XP Bottles", "Throw experience bottles faster", default = true)
        .visibleIf { items == modePick }

    private val blocks by boolSetting("Blocks", "Place blocks faster", default = true)
        .visibleIf { items == modePick }

    private val crystals by boolSetting("Crystals", "Place end crystals faster", default = true)
        .visibleIf { items == modePick }

    private val throwables by boolSetting(
        "Throwables",
        "Throw snowballs, eggs, splash and lingering potions and wind charges faster",
        default = false
    ).visibleIf { items == modePick }

    private val others by boolSetting("Others", "Every other item", default = false)
        .visibleIf { items == modePick }

    // The filter keeps the setting itself so it follows later edits of the list
    private val listedItems = textSetting(
        name = "List",
        description = "Item ids for Listed, separated by commas",
        default = "experience_bottle,end_crystal",
        maxLength = 512
    ).visibleIf { items == modeListed || items == modeAllButListed }

    private val onlyOnGround by boolSetting("Only On Ground", "Only while standing on the ground", default = false)

    private val itemFilter = ItemIdFilter(listedItems)

    /**
     * Counts consecutive ticks with the use key down, and is reset on release and on enable so
     * each new press waits out Start Delay again.
     */
    private var useTicks = 0

    override fun onEnable() {
        useTicks = 0
        EventBus.register<MinecraftTickEvent>(this) { onTick(it) }
    }

    /**
     * An empty stack never counts, so an empty hand cannot pass even in All mode; any mode string
     * not matched below behaves like All.
     */
    private fun isAffected(stack: ItemStack): Boolean = when {
        stack.isEmpty -> false
        items == modeListed -> itemFilter.containsItem(stack)
        items == modeAllButListed -> !itemFilter.containsItem(stack)
        items == modePick -> matchesTypeSettings(stack)
        else -> true
    }

    /**
     * The first matching branch decides, so a stack gets exactly one toggle, and Others covers
     * whatever reaches the final branch.
     */
    private fun matchesTypeSettings(stack: ItemStack): Boolean = when {
        stack.`is`(Items.EXPERIENCE_BOTTLE) -> xpBottles
        stack.`is`(Items.END_CRYSTAL) -> crystals
        stack.item is BlockItem -> blocks
        throwableItems.any { stack.`is`(it) } -> throwables
        else -> others
    }

    private fun onTick(event: MinecraftTickEvent) {
        val client = event.client
        val player = client.player ?: return

        useTicks = if (client.options.keyUse.isDown) useTicks + 1 else 0
        if (useTicks <= startDelay) return
        if (onlyOnGround && !player.onGround()) return

        // One hand is enough: with a crystal in the offhand and a sword in the main hand, Pick
        // mode with Crystals on still passes.
        if (!isAffected(player.mainHandItem) && !isAffected(player.offhandItem)) return
        val cooldown = client as MinecraftClientAccessor
        if (cooldown.itemUseCooldown > delay) {
            cooldown.itemUseCooldown = delay
        }
    }

    private companion object {
        const val modeAll = "All"
        const val modePick = "Pick"
        const val modeListed = "Listed"
        const val modeAllButListed = "All But Listed"

        val throwableItems: List<Item> = listOf(
            Items.SNOWBALL,
            Items.EGG,
            Items.SPLASH_POTION,
            Items.LINGERING_POTION,
            Items.WIND_CHARGE
        )
    }
}
