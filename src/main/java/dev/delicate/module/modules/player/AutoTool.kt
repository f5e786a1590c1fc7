/*
 * Switches the hotbar to a better tool whenever a block is about to be destroyed, and can hold
 * that tool only while mining continues. The static onDestroyBlock hook passes each destroy to the
 * enabled module's beforeDestroy. That method scores hotbar stacks with MiningMath.progressWith
 * and gets an enchantment choice from enchantmentFor. With Return on, the slot is requested
 * through InventoryManager. A pre-tick listener then keeps lastDestroyTick current while the game
 * mode reports destroying, and releases the request once more than Return Delay ticks pass.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.MiningMath
import kotlin.jvm.JvmStatic
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.BlockTags
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult

class AutoTool : Module(
    name = "AutoTool",
    description = "Switches to the best tool while you mine",
    category = Category.PLAYER,
) {
    /**
     * Index 0 means no preferred enchantment; enchantmentFor maps 1 to silk touch and 2 to
     * fortune.
     */
    private val prefer: EnumSetting = enum(
        "Prefer",
        listOf("Speed", "Silk Touch", "Fortune"),
        0,
        "Among tools that harvest the block, take one with this enchantment even if another is faster",
    )

    private val silkChests: BooleanSetting = bool(
        "Silk Ender Chests",
        "Take a silk touch tool for an ender chest, so it drops itself and not obsidian",
        true,
    )

    private val fortuneOres: BooleanSetting = bool("Fortune Ores", "Take a fortune tool for ores, whatever Prefer says", true)

    private val minDurability: IntSetting = int(
        "Min Durability",
        "Skip tools with this many uses left or fewer, so a switch never finishes one off",
        5, 0, 64,
    )

    private val returnSlot: BooleanSetting = bool(
        "Return",
        "Go back to the slot you were holding once you stop mining",
        true,
    )

    private val returnDelay: IntSetting = int(
        "Return Delay",
        "Ticks to keep the tool after the last block, so mining a row does not flick",
        4, 0, 40,
    )

    private val pauseSneaking: BooleanSetting = bool("Pause Sneaking", "Leave the hand alone while sneaking", false)

    /**
     * Only read while holding is true, and beforeDestroy always sets it before setting holding, so
     * the starting value is never compared.
     */
    private var lastDestroyTick = Int.MIN_VALUE
    private var holding = false

    override fun onEnable() {
        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            // With no slot held there is nothing to release, so the listener stays registered but
            // does nothing.
            if (!holding) return@onEvent

            if (event.mc.gameMode?.isDestroying == true) lastDestroyTick = player.tickCount
            // Example: with a delay of 4 and the last destroying tick at 100, the slot is released
            // at tick 105, since 105 - 100 = 5 > 4.
            if (player.tickCount - lastDestroyTick > returnDelay.value) release()
        }
    }

    /**
     * Drops any slot request so disabling does not leave the hand pinned to the tool.
     */
    override fun onDisable() = release()

    private fun release() {
        holding = false
        InventoryManager.releaseSlot(this)
    }

    companion object {
        @JvmStatic
        fun onDestroyBlock(pos: BlockPos) {
            // Does nothing if the module is not registered; a disabled module ignores the call.
            val module = ModuleManager.getModule(AutoTool::class.java) ?: return
            if (module.enabled) module.beforeDestroy(pos)
        }

        private const val SLOT_PRIORITY = 5
        /**
         * These ores are matched by tag; the ones in ORES are matched by block.
         */
        private val ORE_TAGS = listOf(BlockTags.IRON_ORES, BlockTags.COPPER_ORES, BlockTags.GOLD_ORES)
        private val ORES = setOf(
            Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE,
            Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE,
            Blocks.NETHER_QUARTZ_ORE,
        )
    }

    private fun beforeDestroy(pos: BlockPos) {
        val player = mc.player ?: return
        val level = mc.level ?: return
        // Creative instant breaking and item use never trigger a switch.
        if (player.abilities.instabuild || player.isUsingItem) return
        if (pauseSneaking.value && player.isShiftKeyDown) return
        if (!mc.options.keyAttack.isDown) return

        val hit = mc.hitResult as? BlockHitResult ?: return
        // Acts only when the block under the crosshair is the one being destroyed.
        if (hit.blockPos != pos) return

        val state = level.getBlockState(pos)
        if (state.isAir) return

        val inventory = player.inventory
        val preferred = enchantmentFor(state)

        var bestSlot = -1
        var bestSpeed = 0f
        var preferredSlot = -1
        var preferredSpeed = 0f

        // Only hotbar slots 0 to 8 are scored. Strict comparisons keep the lowest slot on ties and
        // never pick a speed of 0.
        for (i in 0..8) {
            val stack = inventory.getItem(i)
            if (!usable(stack)) continue
            val speed = MiningMath.progressWith(player, level, pos, state, stack)
            if (speed > bestSpeed) {
                bestSpeed = speed
                bestSlot = i
            }
            // A preferred tool must both harvest the block and carry the wanted enchantment at
            // level 1 or higher.
            if (preferred != null && speed > preferredSpeed && stack.isCorrectToolForDrops(state) && level(stack, preferred) > 0) {
                preferredSpeed = speed
                preferredSlot = i
            }
        }

        // A harvesting tool with the wanted enchantment beats a faster one without it.
        val slot = if (preferredSlot != -1) preferredSlot else bestSlot
        if (slot == -1) return

        // Without such a tool, only switch when the best one mines faster than the one in hand.
        val current = inventory.selectedSlot
        if (slot != current && preferredSlot == -1) {
            val held = inventory.getItem(current)
            val heldSpeed = if (usable(held)) MiningMath.progressWith(player, level, pos, state, held) else 0f
            // Example: with the held tool at 2.0, a best speed of 2.0001 is within 2.0 * 1.0001 =
            // 2.0002, so near-equal tools do not cause a switch. An unusable held item counts as
            // 0, so any scored tool wins.
            if (bestSpeed <= heldSpeed * 1.0001f) return
        }

        // Starts the return delay from this switch.
        lastDestroyTick = player.tickCount
        if (returnSlot.value) {
            holding = true
            InventoryManager.requestSlot(this, slot, SLOT_PRIORITY)
            // Applies the request at once, so the new tool is in hand for this destroy.
            InventoryManager.resolve()
        } else {
            InventoryManager.select(slot)
        }
    }

    /**
     * Items that cannot be damaged always pass. Example: max damage 250, damage 245 and Min
     * Durability 5 leaves 5 uses, which fails the strict check.
     */
    private fun usable(stack: ItemStack): Boolean =
        if (!stack.isDamageableItem || stack.maxDamage <= 0) true else stack.maxDamage - stack.damageValue > minDurability.value

    /**
     * The ender chest rule is checked first, and both block rules override Prefer.
     */
    private fun enchantmentFor(state: BlockState): ResourceKey<Enchantment>? = when {
        silkChests.value && state.`is`(Blocks.ENDER_CHEST) -> Enchantments.SILK_TOUCH
        fortuneOres.value && (state.block in ORES || ORE_TAGS.any { state.`is`(it) }) -> Enchantments.FORTUNE
        else -> when (prefer.value) {
            1 -> Enchantments.SILK_TOUCH
            2 -> Enchantments.FORTUNE
            else -> null
        }
    }

    /**
     * Looks the enchantment up in the level's registry; without a level, or if the key is not in
     * the registry, the result is 0.
     */
    private fun level(stack: ItemStack, key: ResourceKey<Enchantment>): Int {
        val level = mc.level ?: return 0
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
            .get(key).map { EnchantmentHelper.getItemEnchantmentLevel(it, stack) }.orElse(0)
    }
}
