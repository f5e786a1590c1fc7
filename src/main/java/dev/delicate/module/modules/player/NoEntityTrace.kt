package dev.delicate.module.modules.player

import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.visibleWhen

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.HitResult

/**
 * Lets the crosshair look past selected entities while you hold a tool, so the
 * block behind them is targeted instead.
 */
class NoEntityTrace : Module(
    "NoEntityTrace",
    "Mine through entity hitboxes while holding a tool",
    Category.PLAYER,
) {
    /**
     * Index 0 needs a pickaxe, 1 any pickaxe, axe, shovel, hoe or shears, and any other index
     * accepts whatever is held, even an empty hand.
     */
    private val tools = enum_(
        "Holding",
        listOf("Pickaxe", "Any Tool", "Anything"),
        0,
        "What you must hold for the crosshair to look past entities",
    )
    private val players = bool("Players", "Look past players", true)
    /**
     * With this on, players who are not friends still block the crosshair, so they can be hit.
     */
    private val onlyFriends = bool(
        "Only Friends",
        "Only look past friends, so you can still hit anyone else",
        false,
    ).visibleWhen { players.value }
    private val crystals = bool("Crystals", "Look past end crystals", false)
    private val mobs = bool("Mobs", "Look past other living entities", true)
    private val others = bool(
        "Others",
        "Look past everything else: boats, minecarts, item frames, armor stands",
        true,
    )

    /**
     * Only the main hand is checked, so a tool in the off hand does not count.
     */
    private fun ignores(player: LocalPlayer, entity: Entity): Boolean {
        if (!holdingTool(player.mainHandItem)) return false

        // Player is tested before LivingEntity because players are living entities too; swapping
        // them would let the Mobs setting decide for players.
        return when (entity) {
            is Player -> players.value && (!onlyFriends.value || FriendManager.isFriend(entity.uuid))
            is EndCrystal -> crystals.value
            is LivingEntity -> mobs.value
            else -> others.value
        }
    }

    private fun holdingTool(stack: ItemStack): Boolean = when (tools.value) {
        0 -> stack.`is`(ItemTags.PICKAXES)
        1 -> stack.`is`(ItemTags.PICKAXES) ||
            stack.`is`(ItemTags.AXES) ||
            stack.`is`(ItemTags.SHOVELS) ||
            stack.`is`(ItemTags.HOES) ||
            stack.`is`(Items.SHEARS)
        else -> true
    }

    companion object {
        /**
         * Returns the hit result to use instead of [result] when it landed on an
         * entity the enabled module ignores, or null to keep the original.
         *
         * The replacement is a block pick over the player's block interaction
         * range; if no block is within range, a miss is built at the point the
         * ray ended.
         */
        @JvmStatic
        fun replace(
            player: LocalPlayer,
            result: HitResult?,
            camera: Entity,
            partialTicks: Float,
        ): HitResult? {
            // Block hits, misses and null results pass through unchanged.
            val hit = result as? EntityHitResult ?: return null
            val module = ModuleManager.getModule<NoEntityTrace>() ?: return null
            if (!module.enabled || !module.ignores(player, hit.entity)) return null

            val range = player.blockInteractionRange()
            val from = camera.getEyePosition(partialTicks)
            // Fluids are not included, so the ray looks through water and lava.
            val block = camera.pick(range, partialTicks, false)
            // The distance check is strict, so a block exactly at the range, for example 4.5 of
            // 4.5, becomes a miss.
            return if (block.location.closerThan(from, range)) {
                block
            } else {
                val at = block.location
                // The face is the axis nearest the ray, so a ray ending 3 down and 1 forward gives
                // DOWN.
                BlockHitResult.miss(
                    at,
                    Direction.getApproximateNearest(at.x - from.x, at.y - from.y, at.z - from.z),
                    BlockPos.containing(at),
                )
            }
        }
    }
}
