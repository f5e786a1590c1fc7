/*
 * Plugs fluid sources near the player, one block per tick once the delay has passed. Each update
 * looks for a hotbar slot with the chosen fill block, then for the nearest wanted source that is
 * reachable and has a placement. If either search fails, this module's rotation target and
 * scheduled action are released. Packet mode switches slot, places and sends the rotation at once,
 * then resets the timer. Strict mode hands slot switching and turning to BlockPlacer and resets
 * the timer only when the placement completes.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.tags.FluidTags
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.BlockItem
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks

/**
 * Fills lava and water sources around the player.
 *
 * Only fluid blocks that are full sources are filled.
 */
class SourceFill : Module(
    name = "SourceFill",
    description = "Plugs lava and water sources around you with blocks",
    category = ModuleCategory.WORLD,
) {
    private val lava = boolSetting("Lava", "Fill lava sources", true)
    private val water = boolSetting("Water", "Fill water sources", false)
    private val radius = intSetting("Radius", "How far around you to fill", 4, 1, 5)
    /**
     * Index 0 to 2 picks a fixed block in findSlot; index 3, Any, falls to its else branch.
     */
    private val block = enumSetting(
        "Block", listOf("Netherrack", "Cobblestone", "Obsidian", "Any"), 0,
        "What to fill with; Any uses whatever full block is in the hotbar",
    )
    /**
     * In place, value 1 takes the Packet path and any other value takes Strict.
     */
    private val mode = enumSetting(
        "Mode", listOf("Strict", "Packet"), 0,
        "Strict turns to each spot first; Packet does not",
    )
    private val delay = intSetting("Delay", "Milliseconds between placements", 80, 0, 1000)

    private val timer = Stopwatch()

    override fun onEnable() {
        // Resetting here makes the first placement wait a full delay after enabling.
        timer.reset()
        onEvent<MinecraftUpdateEvent> { event ->
            val player = event.client.player ?: return@onEvent
            val world = event.client.level ?: return@onEvent
            if (!timer.hasElapsed(delay.value)) return@onEvent

            val slot = findSlot()
            if (slot == null) {
                release()
                return@onEvent
            }
            val spot = nextSource(world, player)
            if (spot == null) {
                release()
                return@onEvent
            }
            place(world, player, spot, slot)
        }
    }

    override fun onDisable() = release()
    /**
     * Any event delivered here drops the rotation target and cancels pending actions.
     */
    override fun handleEvent(event: GameEventType) = release()

    private fun release() {
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
    }

    /** The closest fluid block that is a full source of something we should fill. */
    private fun nextSource(world: Level, player: LocalPlayer): BlockPos? {
        val origin = player.blockPosition()
        val r = radius.value
        var best: BlockPos? = null
        var bestDist = Double.MAX_VALUE

        // The cube has 2r+1 blocks per side, so radius 4 scans 9×9×9 = 729 positions. The iterator
        // reuses one mutable position, which is why a kept result is copied with immutable().
        for (pos in BlockPos.betweenClosed(origin.offset(-r, -r, -r), origin.offset(r, r, r))) {
            val fluid = world.getFluidState(pos)
            if (!fluid.isSource) continue
            val wanted = (lava.value && fluid.`is`(FluidTags.LAVA)) ||
                (water.value && fluid.`is`(FluidTags.WATER))
            if (!wanted) continue
            // Skip sources we cannot reach or cannot place into.
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue
            if (BlockPlacer.findPlacement(world, player, pos) == null) continue

            // The comparison is strict, so on equal distances the first position scanned wins.
            val dist = pos.distToCenterSqr(player.x, player.y, player.z)
            if (dist < bestDist) {
                bestDist = dist
                best = pos.immutable()
            }
        }
        return best
    }

    private fun place(world: Level, player: LocalPlayer, pos: BlockPos, slot: Int) {
        // The placement is looked up again because nextSource keeps only the position; if none is
        // found now, nothing happens this tick.
        val target = BlockPlacer.findPlacement(world, player, pos) ?: return

        if (mode.value == 1) {
            HotbarSwitcher.runWithSlot(slot) {
                BlockPlacer.place(this, target, InteractionHand.MAIN_HAND, RotationMode.PACKET, ROTATION_PRIORITY)
                BlockPlacer.sendCurrentRotation()
            }
            // Packet placement finishes inside runWithSlot, so the delay restarts right away.
            timer.reset()
            return
        }

        // While a Strict placement is still pending, later ticks do nothing. The timer restarts
        // only through onPlaced.
        if (ActionScheduler.isScheduled(this)) return
        BlockPlacer.place(
            module = this,
            placement = target,
            hand = InteractionHand.MAIN_HAND,
            rotationMode = RotationMode.STRICT,
            priority = ROTATION_PRIORITY,
            switchSlot = slot,
            onPlaced = { timer.reset() },
        )
    }

    private fun findSlot(): Int? {
        val wanted = when (block.value) {
            0 -> Blocks.NETHERRACK
            1 -> Blocks.COBBLESTONE
            2 -> Blocks.OBSIDIAN
            else -> null
        }
        // The slot lookup returns -1 when nothing matches. takeIf turns that into null, which
        // makes the update release and stop.
        return HotbarSwitcher.findHotbarSlotWhere { stack ->
            val item = stack.item as? BlockItem ?: return@findHotbarSlotWhere false
            if (wanted != null) {
                item.block == wanted
            } else {
                // Any: accept any block with a full collision shape.
                item.block.defaultBlockState().isCollisionShapeFullBlock(mc.level ?: return@findHotbarSlotWhere false, BlockPos.ZERO)
            }
        }.takeIf { it != -1 }
    }

    private companion object {
        /**
         * This is the priority passed with every placement's rotation request.
         */
        const val ROTATION_PRIORITY = 20
    }
}
