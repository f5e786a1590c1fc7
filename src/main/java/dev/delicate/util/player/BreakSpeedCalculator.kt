package dev.delicate.util.player

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.Registries
import net.minecraft.tags.FluidTags
import net.minecraft.world.effect.MobEffectUtil
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState

/**
 * Estimates how much of a block a player breaks per tick.
 */
object BreakSpeedCalculator {

    /** Block-break progress per tick holding [stack], using the Efficiency enchantment bonus. */
    fun getBreakProgress(player: Player, level: Level, pos: BlockPos, state: BlockState, stack: ItemStack): Float {
        return computeBreakProgress(player, level, pos, state, stack, getEfficiencyBonus(level, stack))
    }

    /** Block-break progress per tick holding [stack], using the player's mining efficiency attribute as bonus. */
    fun getBreakProgressBase(player: Player, level: Level, pos: BlockPos, state: BlockState, stack: ItemStack): Float {
        return computeBreakProgress(
            player, level, pos, state, stack,
            player.getAttributeValue(Attributes.MINING_EFFICIENCY).toFloat()
        )
    }

    private fun computeBreakProgress(
        player: Player,
        level: Level,
        pos: BlockPos,
        state: BlockState,
        stack: ItemStack,
        efficiencyBonus: Float
    ): Float {
        val blockHardness = state.getDestroySpeed(level, pos)
        return when {
            blockHardness < 0f -> 0f
            blockHardness == 0f -> 1f
            else -> {
                val correctTool = !state.requiresCorrectToolForDrops() || stack.isCorrectToolForDrops(state)
                getDigSpeed(player, state, stack, efficiencyBonus) / blockHardness / if (correctTool) 30f else 100f
            }
        }
    }

    private fun getEfficiencyBonus(level: Level, stack: ItemStack): Float {
        val efficiencyLevel = level.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(Enchantments.EFFICIENCY)
            .map { EnchantmentHelper.getItemEnchantmentLevel(it, stack) }
            .orElse(0)
        return if (efficiencyLevel > 0) (efficiencyLevel * efficiencyLevel + 1).toFloat() else 0f
    }

    private fun getDigSpeed(player: Player, state: BlockState, stack: ItemStack, efficiencyBonus: Float): Float {
        var baseSpeed = stack.getDestroySpeed(state)
        if (baseSpeed > 1f) baseSpeed += efficiencyBonus
        if (MobEffectUtil.hasDigSpeed(player)) {
            baseSpeed *= 1f + (MobEffectUtil.getDigSpeedAmplification(player) + 1) * 0.2f
        }
        val miningFatigue = player.getEffect(MobEffects.MINING_FATIGUE)
        if (miningFatigue != null) {
            baseSpeed *= when (miningFatigue.amplifier) {
                0 -> 0.3f
                1 -> 0.09f
                2 -> 0.0027f
                else -> 8.1E-4f
            }
        }
        baseSpeed *= player.getAttributeValue(Attributes.BLOCK_BREAK_SPEED).toFloat()
        if (player.isEyeInFluid(FluidTags.WATER)) {
            baseSpeed *= player.getAttributeValue(Attributes.SUBMERGED_MINING_SPEED).toFloat()
        }
        if (!player.onGround()) baseSpeed /= 5f
        return baseSpeed
    }
}
