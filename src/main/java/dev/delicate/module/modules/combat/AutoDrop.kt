package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.item.FallingBlockEntity
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.AnvilBlock
import net.minecraft.world.level.block.FallingBlock
import net.minecraft.world.phys.AABB

/**
 * Drops an anvil, or sand, on a target from as high up as the block can still be placed.
 */
class AutoDrop : Module(
    "AutoDrop",
    "Drops anvils or sand on your target from as high as you can reach",
    ModuleCategory.COMBAT,
) {
    private val range = floatSetting("Range", "How far a target may be", 5.0f, 2.0f, 7.0f)

    private val blockSetting = enumSetting(
        "Block",
        options = listOf(anvilName, sandName, anyName),
        default = 0,
        description = "Anvil hurts by height, up to 40. Sand fills a holed target's feet, and a second one their head. Any takes whichever is in the hotbar",
    )

    private val holedOnly = boolSetting("Holed Only", "Only drop on a target standing in a hole", false)

    private val minHeight = intSetting("Min Height", "Lowest drop above the target's head, in blocks", 2, 1, 6)

    private val delay = intSetting("Delay", "Milliseconds between drops", 400, 0, 2000)

    private val airPlace = boolSetting("Air Place", "Place with nothing beside the block, as 2b2t allows; stock Grim cancels it", false)

    private val dropTimer = Stopwatch()

    override fun onEnable() {
        dropTimer.reset()

        EventBus.register(this, MinecraftUpdateEvent::class, 0) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register

            tryDrop(player, level)
        }
    }

    override fun onDisable() = cancelPending()

    override fun handleEvent(event: GameEventType) = cancelPending()

    private fun cancelPending() {
        ActionScheduler.cancel(this)
    }

    private fun tryDrop(player: LocalPlayer, level: Level) {
        if (ActionScheduler.isScheduled(this) || !dropTimer.hasElapsed(delay.value.toLong())) return

        val slot = HotbarSwitcher.findHotbarSlotWhere(this::accepts)
        if (slot == -1) return

        val target = TargetFinder.findTarget(
            TargetFinder.TargetFilter(range = range.value + 2.0f, players = true),
        ) ?: return

        if (holedOnly.value && !SafeSpots.isFullyEnclosed(level, target.blockPosition())) return

        // Skip while an earlier drop is still falling onto the target.
        if (hasFallingBlockAbove(level, target)) return

        val placement = findPlacement(level, player, target) ?: return

        BlockPlacer.place(
            this,
            placement,
            rotationMode = RotationMode.STRICT,
            priority = 50,
            switchSlot = slot,
            onPlaced = { dropTimer.reset() },
        )
    }

    // The highest reachable placement over the target's head, scanning up through air only.
    private fun findPlacement(level: Level, player: LocalPlayer, target: LivingEntity): PlacementHit? {
        // The block holding the top of the target's bounding box.
        val base = BlockPos.containing(target.x, target.boundingBox.maxY - BLOCK_SAMPLE_OFFSET, target.z)

        var best: PlacementHit? = null
        for (up in 1..maxScanDepth) {
            val candidate = base.above(up)
            if (!level.getBlockState(candidate).isAir) break
            if (up < minHeight.value) continue

            if (!player.isWithinBlockInteractionRange(candidate, 0.0)) continue
            val hit = BlockPlacer.findPlacement(level, player, candidate)
                ?: if (airPlace.value) BlockPlacer.findPlacementWithMode(level, player, candidate, BlockPlacer.chooseMode()) else null
            if (hit != null && isInReach(player, hit)) best = hit
        }
        return best
    }

    // The eye to hit point distance measured against the player's block interaction range, less a
    // small margin.
    private fun isInReach(player: LocalPlayer, hit: PlacementHit): Boolean =
        hit.hitVec.distanceTo(player.eyePosition) <= player.blockInteractionRange() - REACH_MARGIN

    // Whether a falling block entity is already in the column above the target.
    private fun hasFallingBlockAbove(level: Level, target: LivingEntity): Boolean {
        val search = AABB(
            target.x - 0.5,
            target.y,
            target.z - 0.5,
            target.x + 0.5,
            target.y + maxScanDepth + rangePadding,
            target.z + 0.5,
        )
        return level.getEntitiesOfClass(FallingBlockEntity::class.java, search).isNotEmpty()
    }

    private fun accepts(item: ItemStack): Boolean {
        val block = (item.item as? BlockItem)?.block as? FallingBlock ?: return false
        return when (blockSetting.selected) {
            anvilName -> block is AnvilBlock
            sandName -> block !is AnvilBlock
            else -> true
        }
    }

    private companion object {
        const val anvilName = "Anvil"
        const val sandName = "Sand"
        const val anyName = "Any"
        const val maxScanDepth = 8
        const val rangePadding = 2.0f
        // Sampled just under the top of the target's bounding box.
        const val BLOCK_SAMPLE_OFFSET = 0.01
        // Held back from the block interaction range.
        const val REACH_MARGIN = 0.05
    }
}
