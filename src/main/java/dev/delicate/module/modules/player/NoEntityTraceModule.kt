/*
 * Lets the crosshair look past chosen entities to the block behind them while a matching item is
 * in the main hand. The static clipThroughEntities takes an entity hit and finds the registered
 * instance of this module. It asks shouldIgnoreEntity, which checks the held item through
 * matchesHeldTool and then the entity's kind against the toggles. When the entity is to be
 * ignored, it casts a block ray from the viewer's eyes and returns that hit or a miss in place of
 * the entity hit; null means no replacement.
 */
package dev.delicate.module.modules.player

import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.visibleIf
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

class NoEntityTraceModule : Module(
    "NoEntityTrace",
    "Mine through entity hitboxes while holding a tool",
    ModuleCategory.PLAYER
) {

    /**
     * Index 0 needs a pickaxe and 1 any pickaxe, axe, shovel, hoe or shears; any other index
     * accepts every item.
     */
    private val holdingSetting = enumSetting(
        "Holding",
        listOf("Pickaxe", "Any Tool", "Anything"),
        0,
        "What you must hold for the crosshair to look past entities"
    )
    private val playersSetting = boolSetting("Players", "Look past players", true)
    /**
     * This only matters while Players is on; with it set, a player is looked past only when
     * FriendRegistry lists their UUID.
     */
    private val onlyFriendsSetting = (
        boolSetting("Only Friends", "Only look past friends, so you can still hit anyone else", false)
    ).visibleIf { playersSetting.value }
    private val crystalsSetting = boolSetting("Crystals", "Look past end crystals", false)
    private val mobsSetting = boolSetting("Mobs", "Look past other living entities", true)
    private val othersSetting = boolSetting(
        "Others",
        "Look past everything else: boats, minecarts, item frames, armor stands",
        true
    )

    companion object {
        /**
         * When the module looks past the entity that was hit, returns the block hit behind it within
         * block interaction range, or a miss; otherwise returns null.
         */
        @JvmStatic
        fun clipThroughEntities(
            player: LocalPlayer,
            result: HitResult?,
            entity: Entity,
            partialTicks: Float
        ): HitResult? {
            // Block hits and misses are never rewritten.
            val entityHit = result as? EntityHitResult ?: return null
            val module = ModuleRegistry.findModuleByClass(NoEntityTraceModule::class.java) ?: return null
            if (!module.isEnabled || !module.shouldIgnoreEntity(player, entityHit.entity)) {
                return null
            }

            val range = player.blockInteractionRange()
            val eye = entity.getEyePosition(partialTicks)
            // The block ray uses the same reach, so any block it finds is in range. When no block
            // is in reach, it ends at a point at the end of the ray, which then fails the strict
            // closerThan test.
            val clipped = entity.pick(range, partialTicks, false)
            if (clipped.location.closerThan(eye, range)) {
                return clipped
            }
            // Beyond reach the result becomes a miss at the ray's end, facing the direction
            // nearest the ray; a ray pointing mostly down gives DOWN.
            val direction = Direction.getApproximateNearest(
                clipped.location.x - eye.x,
                clipped.location.y - eye.y,
                clipped.location.z - eye.z
            )
            return BlockHitResult.miss(
                clipped.location,
                direction,
                BlockPos.containing(clipped.location)
            )
        }
    }

    private fun shouldIgnoreEntity(player: LocalPlayer, entity: Entity): Boolean {
        // The held-item check comes first, so with the wrong item nothing is looked past, whatever
        // the toggles say.
        if (!this.matchesHeldTool(player.mainHandItem)) return false
        // Player must come before LivingEntity, since a player is also living and would otherwise
        // fall under Mobs; end crystals are not living entities and get their own branch.
        return when (entity) {
            is Player -> this.playersSetting.value &&
                (!this.onlyFriendsSetting.value || FriendRegistry.instance.containsFriend(entity.uuid))
            is EndCrystal -> this.crystalsSetting.value
            is LivingEntity -> this.mobsSetting.value
            else -> this.othersSetting.value
        }
    }

    private fun matchesHeldTool(stack: ItemStack): Boolean {
        return when (this.holdingSetting.value) {
            // Only the main hand counts.
            0 -> stack.`is`(ItemTags.PICKAXES)
            1 -> stack.`is`(ItemTags.PICKAXES) ||
                stack.`is`(ItemTags.AXES) ||
                stack.`is`(ItemTags.SHOVELS) ||
                stack.`is`(ItemTags.HOES) ||
                stack.`is`(Items.SHEARS)
            else -> true
        }
    }
}
