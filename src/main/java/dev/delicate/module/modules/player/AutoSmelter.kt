/*
 * While a furnace-type menu is open, each event makes at most one shift-click move, in a fixed
 * order: take out the result, top up fuel, top up the ingredient, and otherwise react to having
 * nothing left. Every move goes through quickMove, which restarts the stopwatch, so the Delay
 * setting spaces out clicks rather than events. The slot search only looks past the three furnace
 * slots, in the player's inventory part of the menu.
 */
package dev.delicate.module.modules.player

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.inventory.AbstractFurnaceMenu
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack

/**
 * Feeds whatever furnace is open, then collects what it smelted.
 */
class AutoSmelter : Module(
    name = "AutoSmelter",
    description = "Feeds an open furnace, smoker or blast furnace with listed fuel and items, and takes out what is done",
    category = ModuleCategory.PLAYER,
) {

    private val fuelSetting = itemsSetting(
        "Fuel Items",
        "What it burns",
        setOf("minecraft:coal", "minecraft:charcoal", "minecraft:coal_block"),
    )

    private val smeltableSetting = itemsSetting(
        "Smeltable Items",
        "What it smelts",
        setOf(
            "minecraft:raw_iron",
            "minecraft:raw_gold",
            "minecraft:raw_copper",
            "minecraft:ancient_debris",
        ),
    )

    private val delayMs = intSetting("Delay", "Milliseconds between clicks", 100, min = 0, max = 1_000)
    private val disableWhenOut =
        boolSetting("Disable When Out", "Switch off once nothing is left to smelt", false)
    private val autoClose = boolSetting("Auto Close", "Close the furnace once nothing is left to smelt", false)

    private val timer = Stopwatch()

    private companion object {
        const val SLOT_INGREDIENT = 0
        const val SLOT_FUEL = 1
        const val SLOT_RESULT = 2
        const val FIRST_INVENTORY_SLOT = 3
    }

    override fun onEnable() {
        EventBus.register(this, MinecraftStopEvent::class, 0) { event ->
            val player = event.client.player ?: return@register
            val menu = player.containerMenu as? AbstractFurnaceMenu ?: return@register

            if (!timer.hasElapsed(delayMs.value)) return@register

            // When canAct is false nothing is clicked this event and the stopwatch keeps running
            // from the last click.
            if (!HotbarSwitcher.canAct(player, HotbarSwitcher.PauseMode.WAIT)) return@register

            tendFurnace(player, menu)
        }
    }

    private fun tendFurnace(player: LocalPlayer, menu: AbstractFurnaceMenu) {
        // Finished items come out first
        if (menu.getSlot(SLOT_RESULT).hasItem()) {
            quickMove(player, menu, SLOT_RESULT)
            return
        }

        val fuel = menu.getSlot(SLOT_FUEL)
        // Fuel is topped up only when the slot is empty or short of a full stack, for example 40
        // coal of 64; a full slot goes straight to the ingredient step.
        if (!fuel.hasItem() || fuel.item.count < fuel.item.maxStackSize) {
            // A stack must be the same item already in the fuel slot, since a different item
            // cannot join that stack.
            val source = findSlot(menu) { stack -> matchesFuel(fuel, stack) }
            // Items that are also smeltable are left for the ingredient slot
            if (source >= 0 && !smeltableSetting.isItemAllowed(menu.getSlot(source).item.item)) {
                quickMove(player, menu, source)
                return
            }
        }

        val ingredient = menu.getSlot(SLOT_INGREDIENT)
        // Same top-up rule for the ingredient: with 60 raw iron of 64 it looks for more raw iron,
        // and with an empty slot it takes any listed smeltable item.
        if (!ingredient.hasItem() || ingredient.item.count < ingredient.item.maxStackSize) {
            val source = findSlot(menu) { stack -> matchesSmeltable(ingredient, stack) }
            if (source >= 0) {
                quickMove(player, menu, source)
                return
            }
        }

        // Ingredient slot empty and no smeltable items left in the inventory
        if (!ingredient.hasItem() &&
            findSlot(menu) { stack -> isSmeltable(stack) } < 0
        ) {
            if (disableWhenOut.value) {
                CommandManager.sendChatMessage("§dAutoSmelter §7nothing left to smelt")
                disable()
            }
            // Closing the menu ends the work, since the handler returns early unless a furnace
            // menu is open.
            if (autoClose.value) player.closeContainer()
        }
    }

    private fun matchesFuel(fuelSlot: Slot, stack: ItemStack): Boolean =
        fuelSetting.isItemAllowed(stack.item) &&
            (!fuelSlot.hasItem() || stack.item == fuelSlot.item.item)

    private fun matchesSmeltable(ingredientSlot: Slot, stack: ItemStack): Boolean =
        smeltableSetting.isItemAllowed(stack.item) &&
            (!ingredientSlot.hasItem() || stack.item == ingredientSlot.item.item)

    private fun isSmeltable(stack: ItemStack): Boolean =
        smeltableSetting.isItemAllowed(stack.item)

    /** The first container slot, past the furnace's own, satisfying [predicate]. */
    private fun findSlot(menu: AbstractFurnaceMenu, predicate: (ItemStack) -> Boolean): Int {
        // Index 3 is the first slot after the ingredient, fuel and result slots at 0 to 2; -1
        // means no inventory slot matched.
        for (i in FIRST_INVENTORY_SLOT until menu.slots.size) {
            val stack = menu.getSlot(i)
            if (stack.hasItem() && predicate(stack.item)) return i
        }
        return -1
    }

    private fun quickMove(player: LocalPlayer, menu: AbstractFurnaceMenu, slot: Int) {
        // Button 0 with QUICK_MOVE acts as a shift-click on the given slot; the stopwatch restart
        // here is the only place the delay is started.
        mc.gameMode?.handleContainerInput(menu.containerId, slot, 0, ContainerInput.QUICK_MOVE, player)
        timer.reset()
    }
}
