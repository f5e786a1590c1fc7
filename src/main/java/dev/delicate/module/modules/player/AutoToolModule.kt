package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.util.player.BreakSpeedCalculator
import dev.delicate.util.player.HotbarSwitcher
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

/**
 * Holds the tool that digs the block you're breaking, instead of whatever
 * slot the hotbar was left on.
 *
 * Goes through [HotbarSwitcher.instance].
 */
class AutoToolModule : Module(
    "AutoTool",
    "Switches to the best tool while you mine",
    ModuleCategory.PLAYER,
) {
    private val preferredEnchant = enumSetting(
        "Prefer",
        listOf("Speed", "Silk Touch", "Fortune"),
        0,
        "Among tools that harvest the block, take one with this enchantment even if another is faster",
    )

    private val silkForEnderChest = boolSetting(
        "Silk Ender Chests",
        "Take a silk touch tool for an ender chest, so it drops itself and not obsidian",
        true,
    )

    private val fortuneForOres = boolSetting(
        "Fortune Ores",
        "Take a fortune tool for ores, whatever Prefer says",
        true,
    )

    private val minDurability = intSetting(
        "Min Durability",
        "Skip tools with this many uses left or fewer, so a switch never finishes one off",
        DEFAULT_MIN_DURABILITY,
        0,
        64,
    )

    private val returnToSlot = boolSetting(
        "Return",
        "Go back to the slot you were holding once you stop mining",
        true,
    )

    private val returnDelay = intSetting(
        "Return Delay",
        "Ticks to keep the tool after the last block, so mining a row does not flick",
        4,
        0,
        40,
    )

    private val pauseWhenSneaking = boolSetting(
        "Pause Sneaking",
        "Leave the hand alone while sneaking",
        false,
    )

    /**
     * Set to the current tick before switching turns true, so onTick never subtracts from this
     * starting value.
     */
    private var lastMiningTick = Int.MIN_VALUE
    private var switching = false
    /**
     * Runs only while attack is held on the block under the crosshair. A tool is picked from
     * hotbar slots 0 to 8. An enchanted pick beats a faster plain one.
     */
    private fun switchToolFor(pos: BlockPos) {
        val player = mc.player ?: return
        val level = mc.level ?: return
        // With instabuild every block breaks at once, so no tool would be faster.
        if (player.abilities.instabuild) return

        // There is nothing to switch to while the hand is busy using an item.
        if (player.isUsingItem) return
        if (pauseWhenSneaking.value && player.isShiftKeyDown) return

        // Only while attacking the block the crosshair is on.
        if (!mc.options.keyAttack.isDown) return
        val hit = mc.hitResult as? BlockHitResult ?: return
        // The attacked position has to be the one the crosshair is on, or the tool would suit a
        // different block.
        if (hit.blockPos != pos) return
        val state: BlockState = level.getBlockState(pos)
        if (state.isAir) return

        val inventory = player.inventory
        val wanted = getEnchantmentFor(state)
        var bestSlot = -1
        var bestSpeed = 0f
        var enchantedSlot = -1
        var enchantedSpeed = 0f

        for (slot in 0 until 9) {
            val stack = inventory.getItem(slot)
            // Worn-out tools are left out of both the fastest and the enchanted pick.
            if (!isUsable(stack)) continue
            val speed = BreakSpeedCalculator.getBreakProgress(player, level, pos, state, stack)
            // Strict comparison: on a tie the lowest slot wins, and a stack with zero progress is
            // never chosen because bestSpeed starts at 0.
            if (speed > bestSpeed) {
                bestSpeed = speed
                bestSlot = slot
            }
            // Only a tool that gives the drops at all, with the enchantment on
            // it.
            if (wanted != null && speed > enchantedSpeed &&
                stack.isCorrectToolForDrops(state) && getEnchantLevel(stack, wanted) > 0
            ) {
                enchantedSpeed = speed
                enchantedSlot = slot
            }
        }
        // A tool with the wanted enchantment is taken even when a plain one breaks faster.
        val chosen = if (enchantedSlot != -1) enchantedSlot else bestSlot
        if (chosen == -1) return

        val held = inventory.selectedSlot
        // Keep the hand when it's already as fast.
        if (chosen != held && enchantedSlot == -1) {
            val currentStack = inventory.getItem(held)
            val currentSpeed = if (isUsable(currentStack))
                BreakSpeedCalculator.getBreakProgress(player, level, pos, state, currentStack)
            else 0f
            // The small margin stops a switch between tools of equal speed. With a held speed of
            // 2.0, the best must exceed 2.0002.
            if (bestSpeed <= currentSpeed * 1.0001f) return
        }

        // Refreshed on every switch so the return delay counts from the latest block.
        lastMiningTick = player.tickCount
        if (returnToSlot.value) {
            switching = true
            // Only this path makes a request that stopSwitching later removes. The selectSlot path
            // leaves the hand on the tool.
            HotbarSwitcher.instance.requestSlot(this, chosen, 5)
            HotbarSwitcher.instance.flush()
        } else {
            HotbarSwitcher.instance.selectSlot(chosen)
        }
    }

    /** A tool at or below the minimum durability isn't usable. */
    private fun isUsable(stack: ItemStack): Boolean {
        // Stacks that take no damage are always usable.
        if (!stack.isDamageableItem || stack.maxDamage <= 0) return true
        // With maxDamage 250 and damageValue 245, 5 uses are left. That is not above the default
        // 5, so the tool is skipped.
        return stack.maxDamage - stack.damageValue > minDurability.value
    }

    /** Which enchantment the drops want, for what's being broken. Null means no preference. */
    private fun getEnchantmentFor(state: BlockState): ResourceKey<Enchantment>? {
        // The ender chest check comes before any fortune preference.
        if (silkForEnderChest.value && state.`is`(Blocks.ENDER_CHEST)) {
            return Enchantments.SILK_TOUCH
        }
        // Ores take fortune after the ender chest check and before the Prefer setting.
        if (fortuneForOres.value &&
            (ORE_BLOCKS.contains(state.block) || ORE_TAGS.any(state::`is`))
        ) {
            return Enchantments.FORTUNE
        }
        // Index into the Prefer list. 0 ("Speed") gives no enchantment preference.
        return when (preferredEnchant.value) {
            1 -> Enchantments.SILK_TOUCH
            2 -> Enchantments.FORTUNE
            else -> null
        }
    }

    private fun getEnchantLevel(stack: ItemStack, enchantment: ResourceKey<Enchantment>): Int {
        val level = mc.level ?: return 0
        // Enchantments are looked up through the level's registry. A key that is not present gives
        // level 0.
        return level.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(enchantment)
            .map { EnchantmentHelper.getItemEnchantmentLevel(it, stack) }
            .orElse(0)
    }

    private fun onTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        if (!switching) return
        val gameMode = event.client.gameMode
        // While the game mode reports destroying, the timer restarts, so the delay only runs once
        // mining stops.
        if (gameMode?.isDestroying == true) lastMiningTick = player.tickCount
        // With delay 4 and the last mining tick at 100, the slot request is released at tick 105.
        if (player.tickCount - lastMiningTick > returnDelay.value) stopSwitching()
    }

    private fun stopSwitching() {
        switching = false
        // Releases this module's slot request with the switcher.
        HotbarSwitcher.instance.removeRequest(this)
    }

    override fun onEnable() {
        EventBus.register(this, MinecraftUpdateEvent::class, 0) { onTick(it) }
    }

    override fun onDisable() {
        stopSwitching()
    }

    companion object {
        private const val DEFAULT_MIN_DURABILITY = 5
        private val ORE_TAGS = listOf(
            BlockTags.IRON_ORES,
            BlockTags.COPPER_ORES,
            BlockTags.GOLD_ORES,
        )
        private val ORE_BLOCKS = setOf(
            Blocks.COAL_ORE, Blocks.DEEPSLATE_COAL_ORE,
            Blocks.REDSTONE_ORE, Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.LAPIS_ORE, Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.DIAMOND_ORE, Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.EMERALD_ORE, Blocks.DEEPSLATE_EMERALD_ORE,
            Blocks.NETHER_QUARTZ_ORE,
        )

        /**
         * Switches to the best tool for [pos] when the module is enabled.
         */
        @JvmStatic
        fun onBlockAttack(pos: BlockPos) {
            // This is a static entry point, so it looks up the registered instance. Nothing
            // happens if the module isn't registered or enabled.
            val module = ModuleRegistry.findModuleByClass(AutoToolModule::class.java) ?: return
            if (module.isEnabled) module.switchToolFor(pos)
        }
    }
}
