/*
 * Automates a brewing stand the player has open, acting at most once per MinecraftStopEvent and no
 * sooner than the delay setting allows. Each pass rebuilds the ingredient chain from the settings
 * and rates every bottle by how far along that chain it is. It then takes the first action that
 * applies: pull out finished or foreign bottles, top up empty bottle slots with water bottles,
 * load fuel, or insert the ingredient that the least advanced bottle needs. Every click goes
 * through the game mode and resets a shared timer and status. The module disables itself once no
 * bottle is in the stand and no water bottle is left in the inventory.
 */
package dev.delicate.module.modules.player

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.BrewingStandMenu
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.Potion
import net.minecraft.world.item.alchemy.Potions

class AutoBrewer : Module(
    "AutoBrewer",
    "Brews the chosen potion in an open brewing stand from water bottles, refilling until they run out",
    ModuleCategory.PLAYER,
) {

    /**
     * One brewing step: putting item into the stand turns a bottle into potion. splash marks the
     * step whose result must be a splash potion.
     */
    private class BrewIngredient(
        val item: Item,
        val potion: Holder<Potion>,
        val splash: Boolean = false,
    )

    /**
     * The ingredient chain for one potion, starting from a water bottle, plus the optional
     * redstone and glowstone results. A null variant means that upgrade adds no step for this
     * potion.
     */
    private class BrewRecipe(
        val name: String,
        val ingredients: List<BrewIngredient>,
        val longVariant: Holder<Potion>? = null,
        val strongVariant: Holder<Potion>? = null,
    )

    /**
     * The position of each recipe is the value the Potion setting stores, so reordering this list
     * changes which recipe a given setting value picks.
     */
    private val recipes =
        listOf(
            createRecipe("Strength", Items.BLAZE_POWDER, Potions.STRENGTH, Potions.LONG_STRENGTH, Potions.STRONG_STRENGTH),
            createRecipe("Swiftness", Items.SUGAR, Potions.SWIFTNESS, Potions.LONG_SWIFTNESS, Potions.STRONG_SWIFTNESS),
            createRecipe("Fire Resistance", Items.MAGMA_CREAM, Potions.FIRE_RESISTANCE, Potions.LONG_FIRE_RESISTANCE, null),
            createRecipe("Healing", Items.GLISTERING_MELON_SLICE, Potions.HEALING, null, Potions.STRONG_HEALING),
            createRecipe("Regeneration", Items.GHAST_TEAR, Potions.REGENERATION, Potions.LONG_REGENERATION, Potions.STRONG_REGENERATION),
            createRecipe("Night Vision", Items.GOLDEN_CARROT, Potions.NIGHT_VISION, Potions.LONG_NIGHT_VISION, null),
            createRecipe("Water Breathing", Items.PUFFERFISH, Potions.WATER_BREATHING, Potions.LONG_WATER_BREATHING, null),
            createRecipe("Leaping", Items.RABBIT_FOOT, Potions.LEAPING, Potions.LONG_LEAPING, Potions.STRONG_LEAPING),
            createRecipe("Slow Falling", Items.PHANTOM_MEMBRANE, Potions.SLOW_FALLING, Potions.LONG_SLOW_FALLING, null),
            createRecipe("Turtle Master", Items.TURTLE_HELMET, Potions.TURTLE_MASTER, Potions.LONG_TURTLE_MASTER, Potions.STRONG_TURTLE_MASTER),
            createRecipe("Poison", Items.SPIDER_EYE, Potions.POISON, Potions.LONG_POISON, Potions.STRONG_POISON),
            BrewRecipe(
                "Invisibility",
                listOf(
                    BrewIngredient(Items.NETHER_WART, Potions.AWKWARD),
                    BrewIngredient(Items.GOLDEN_CARROT, Potions.NIGHT_VISION),
                    BrewIngredient(Items.FERMENTED_SPIDER_EYE, Potions.INVISIBILITY),
                ),
                longVariant = Potions.LONG_INVISIBILITY,
            ),
            BrewRecipe(
                "Harming",
                listOf(
                    BrewIngredient(Items.NETHER_WART, Potions.AWKWARD),
                    BrewIngredient(Items.GLISTERING_MELON_SLICE, Potions.HEALING),
                    BrewIngredient(Items.FERMENTED_SPIDER_EYE, Potions.HARMING),
                ),
                strongVariant = Potions.STRONG_HARMING,
            ),
            BrewRecipe(
                "Slowness",
                listOf(
                    BrewIngredient(Items.NETHER_WART, Potions.AWKWARD),
                    BrewIngredient(Items.SUGAR, Potions.SWIFTNESS),
                    BrewIngredient(Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS),
                ),
                longVariant = Potions.LONG_SLOWNESS,
                strongVariant = Potions.STRONG_SLOWNESS,
            ),
            BrewRecipe(
                "Weakness",
                listOf(BrewIngredient(Items.FERMENTED_SPIDER_EYE, Potions.WEAKNESS)),
                longVariant = Potions.LONG_WEAKNESS,
            ),
        )

    /**
     * Options are the recipe names in list order, and the value is used directly as an index into
     * recipes.
     */
    private val potionSetting =
        enumSetting(
            "Potion",
            recipes.map { it.name },
            default = 0,
            description = "What to brew",
        )

    private val upgradeSetting =
        enumSetting(
            "Upgrade",
            listOf(OPTION_NONE, OPTION_LONGER, OPTION_STRONGER),
            default = 0,
            description = "Redstone for a longer potion, glowstone for a stronger one, where the potion has it",
        )

    private val splashSetting = boolSetting("Splash", "Gunpowder last, for a splash potion", false)
    private val delaySetting = intSetting("Delay", "Milliseconds between clicks", 100, 0, 1000)

    /**
     * Gates every action: the handler runs only after delaySetting milliseconds since the last
     * reset. Both clicks and newly shown status messages reset it.
     */
    private val clickTimer = Stopwatch()
    private var lastStatus = ""

    override fun onEnable() {
        // Returns early when there is no player, when the open menu is not a brewing stand, before
        // the delay has passed, or while HotbarSwitcher.instance.canAct refuses with
        // PauseMode.WAIT.
        EventBus.register<MinecraftStopEvent>(owner = this) { event ->
            val player = event.client.player ?: return@register
            val menu = player.containerMenu as? BrewingStandMenu ?: return@register
            if (!clickTimer.hasElapsed(delaySetting.value)) return@register
            if (!HotbarSwitcher.instance.canAct(player, HotbarSwitcher.PauseMode.WAIT)) return@register
            brewTick(player, menu)
        }
    }

    /** The recipe: base through the main potion, and for splash the gunpowder at the end. */
    private fun buildIngredients(): List<BrewIngredient> {
        val recipe = recipes[potionSetting.value]
        // Copies the recipe's list, so the upgrade and gunpowder steps added below leave the
        // shared recipe untouched.
        val list = ArrayList(recipe.ingredients)
        // Example: Night Vision with Longer and Splash gives nether wart to awkward, golden carrot
        // to night vision, redstone to long night vision, then gunpowder to splash long night
        // vision.
        val base = list.last().potion

        // None matches no branch. An upgrade the recipe lacks, such as Longer on Healing, adds
        // nothing, so the plain potion is brewed.
        when (upgradeSetting.mode) {
            OPTION_LONGER -> recipe.longVariant?.let { list.add(BrewIngredient(Items.REDSTONE, it)) }
            OPTION_STRONGER -> recipe.strongVariant?.let { list.add(BrewIngredient(Items.GLOWSTONE_DUST, it)) }
        }

        if (splashSetting.value) {
            // The gunpowder step keeps the potion of the step before it, upgraded if an upgrade
            // was added. Only the splash flag tells the two apart in findStepIndex.
            list.add(BrewIngredient(Items.GUNPOWDER, list.lastOrNull()?.potion ?: base, splash = true))
        }
        return list
    }

    /** Which recipe step this bottle has reached: equal to the list size means done. */
    private fun findStepIndex(stack: ItemStack, list: List<BrewIngredient>): Int {
        // Items without potion contents belong to no step.
        val contents = stack.get(DataComponents.POTION_CONTENTS) ?: return -1
        val splash = stack.`is`(Items.SPLASH_POTION)
        // A plain water bottle is step 0 and needs the first ingredient. A splash water bottle
        // falls through and gets -1 unless a chain step matches it.
        if (!splash && stack.`is`(Items.POTION) && contents.`is`(Potions.WATER)) return 0
        // Searching from the end returns the furthest step whose potion and splash flag both
        // match. In the Night Vision chain above, a non-splash long night vision bottle matches
        // index 2 and returns 3, so gunpowder is next.
        for (i in list.indices.reversed()) {
            val ingredient = list[i]
            if (contents.`is`(ingredient.potion) && splash == ingredient.splash) return i + 1
        }
        return -1
    }

    private fun brewTick(player: net.minecraft.client.player.LocalPlayer, menu: BrewingStandMenu) {
        // Nothing is touched while a brew is in progress.
        if (menu.brewingTicks > 0) return

        val ingredients = buildIngredients()
        val bottles = (0 until BOTTLE_SLOT_COUNT).map { menu.getSlot(it).item }

        // Take finished or wrong bottles out first.
        val retire = (0 until BOTTLE_SLOT_COUNT).firstOrNull { index ->
            if (bottles[index].isEmpty) {
                false
            } else {
                val step = findStepIndex(bottles[index], ingredients)
                step == ingredients.size || step < 0
            }
        }
        if (retire != null) {
            clickSlot(player, menu, retire, ContainerInput.QUICK_MOVE)
            return
        }

        // Fill an empty bottle slot with a water bottle from the inventory.
        if (bottles.any { it.isEmpty }) {
            // Only step-0 bottles are pulled from the inventory; partly brewed bottles there are
            // never put back in.
            val water = findSlot(menu) { findStepIndex(it, ingredients) == 0 }
            if (water >= 0) {
                clickSlot(player, menu, water, ContainerInput.QUICK_MOVE)
                return
            }
        }

        val hasBottle = bottles.any { !it.isEmpty }
        if (!hasBottle) {
            // Reached only when the fill step above found no water bottle, so an empty stand here
            // means the job is over.
            if (findSlot(menu) { findStepIndex(it, ingredients) == 0 } < 0) finishBrewing()
            return
        }

        // Make sure fuel is going in.
        if (menu.fuel == 0 && !menu.getSlot(FUEL_SLOT).hasItem()) {
            val blaze = findSlot(menu) { it.`is`(Items.BLAZE_POWDER) }
            if (blaze >= 0) {
                swapSlots(player, menu, blaze, FUEL_SLOT)
            } else {
                setStatus("out of blaze powder for fuel")
            }
            return
        }

        // An ingredient still in the slot has not been brewed yet, so nothing more is added.
        if (menu.getSlot(INGREDIENT_SLOT).hasItem()) return

        // Bottles at step -1 or at the final step were already retired, so every step here lies
        // from 0 to size - 1, and hasBottle keeps minOf from running on an empty list. With
        // bottles at steps 1 and 2, ingredient 1 goes in next.
        val nextStep = bottles.filter { !it.isEmpty }.minOf { findStepIndex(it, ingredients) }
        val ingredient = ingredients.getOrNull(nextStep) ?: return
        val slot = findSlot(menu) { it.`is`(ingredient.item) }
        if (slot < 0) {
            setStatus("out of ${ItemStack(ingredient.item).hoverName.string}")
            return
        }
        swapSlots(player, menu, slot, INGREDIENT_SLOT)
    }

    private fun clickSlot(
        player: net.minecraft.client.player.LocalPlayer,
        menu: BrewingStandMenu,
        slot: Int,
        input: ContainerInput,
    ) {
        // Uses button 0. Resetting the timer and status afterwards spaces out the next action and
        // lets the next shortage message show.
        mc.gameMode?.handleContainerInput(menu.containerId, slot, 0, input, player)
        clickTimer.reset()
        lastStatus = ""
    }

    private fun swapSlots(
        player: net.minecraft.client.player.LocalPlayer,
        menu: BrewingStandMenu,
        fromSlot: Int,
        toSlot: Int,
    ) {
        // Picks up the stack at fromSlot, right-clicks toSlot with button 1 to place a single
        // item, then clicks fromSlot again to put the rest back. Without a game mode, nothing is
        // clicked and the timer is not reset.
        val gameMode = mc.gameMode ?: return
        gameMode.handleContainerInput(menu.containerId, fromSlot, 0, ContainerInput.PICKUP, player)
        gameMode.handleContainerInput(menu.containerId, toSlot, 1, ContainerInput.PICKUP, player)
        gameMode.handleContainerInput(menu.containerId, fromSlot, 0, ContainerInput.PICKUP, player)
        clickTimer.reset()
        lastStatus = ""
    }

    private fun findSlot(menu: BrewingStandMenu, predicate: (ItemStack) -> Boolean): Int {
        // Scans only from FIRST_PLAYER_SLOT on, so the stand's own bottle, ingredient and fuel
        // slots are never chosen. Returns the first matching index, or -1.
        for (i in FIRST_PLAYER_SLOT until menu.slots.size) {
            if (menu.getSlot(i).hasItem() && predicate(menu.getSlot(i).item)) return i
        }
        return -1
    }

    /** Prints a status message once, re-armed after any click. */
    private fun setStatus(status: String) {
        // The message is suppressed while the same shortage persists between clicks.
        if (lastStatus == status) return
        lastStatus = status
        CommandManager.instance.sendChatMessage("§dAutoBrewer §7$status")
        // The timer is reset here too, so a shortage is rechecked only after the delay.
        clickTimer.reset()
    }

    private fun finishBrewing() {
        CommandManager.instance.sendChatMessage("§dAutoBrewer §7no water bottles left; done")
        disable()
    }

    /**
     * Builds the common two-step chain: nether wart makes an awkward potion, then item makes
     * potion.
     */
    private fun createRecipe(
        name: String,
        item: net.minecraft.world.item.Item,
        potion: Holder<Potion>,
        longVariant: Holder<Potion>?,
        strongVariant: Holder<Potion>?,
    ): BrewRecipe {
        return BrewRecipe(
            name,
            listOf(BrewIngredient(Items.NETHER_WART, Potions.AWKWARD), BrewIngredient(item, potion)),
            longVariant,
            strongVariant,
        )
    }

    companion object {
        /**
         * Slot layout of BrewingStandMenu as used here: bottles at 0 to 2, ingredient at 3, fuel
         * at 4, and the player's inventory from 5.
         */
        private const val BOTTLE_SLOT_COUNT = 3
        private const val INGREDIENT_SLOT = 3
        private const val FUEL_SLOT = 4
        private const val FIRST_PLAYER_SLOT = 5
        private const val OPTION_NONE = "None"
        private const val OPTION_LONGER = "Longer"
        private const val OPTION_STRONGER = "Stronger"
    }
}
