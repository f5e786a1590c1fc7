/*
 * Drives a tick-by-tick supply routine that either places an ender chest and mines it for
 * obsidian, or places a shulker holding usable blocks, opens it, quick-moves those blocks into the
 * inventory and then breaks it. start decides whether either restock is due and picks a floor spot
 * behind the player. tick then dispatches on the current step, and each step handler advances
 * state and zeroes the per-step tick counter when its goal is reached. A step running past
 * MAX_TICKS, or a start with no free spot, sets failed, which blocks further starts until reset.
 * tickCooldown must be called separately so the shulker-opening cooldown counts down.
 */
package dev.delicate.util.world.highway

import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.PacketStateTracker
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.ShulkerBoxMenu
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.ShulkerBoxBlock
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.roundToInt

/**
 * Manages acquiring supplies: placing and mining an ender chest for
 * obsidian, or placing and unpacking a shulker for blocks. Owns its own state
 * machine, advanced through the public API.
 */
class HighwaySupplyTask(
    private val owner: Any,
    private val settings: HighwayBuilder,
    private val geometry: HighwayFrame,
    private val inventory: HighwayInventoryManager,
    private val breaker: BlockBreaker2,
    private val priority: Int,
    private val onMessage: (String) -> Unit,
    private val onMoveDelta: (dx: Double, dz: Double) -> Unit
) {

    private fun minecraft(): Minecraft = Minecraft.getInstance()

    /** What the supply system is doing. Advanced each tick via [tick]. */
    private enum class SupplyStep { NONE, PLACE, OPEN, TAKE, MINE, COLLECT }

    /**
     * Current step. NONE means idle, and the routine returns here through abort, stop or reset.
     */
    private var state = SupplyStep.NONE
    /**
     * True on the ender chest path and false on the shulker path. It is chosen in start and read
     * by placing, mining and the repeat check in collectDrops.
     */
    private var mineEnderChest = false
    /**
     * Block position where the container goes. tick aborts at once if it is null.
     */
    private var target: BlockPos? = null
    /**
     * Ticks spent in the current step. It is zeroed on each transition, so MAX_TICKS and
     * COLLECT_TICKS measure a single step rather than the whole run.
     */
    private var ticks = 0
    /**
     * Decremented only by tickCooldown. openShulker sets it to USE_COOLDOWN after each use so the
     * open request is not resent every tick.
     */
    private var cooldown: Int = 0

    /** Disables resupply after a failure until [reset] is called. */
    private var failed = false

    val isActive: Boolean get() = state != SupplyStep.NONE

    /**
     * Returns to idle and clears failed. Unlike abort, it does not stop the breaker or release
     * rotation and hotbar requests.
     */
    fun reset() {
        state = SupplyStep.NONE
        target = null
        failed = false
    }

    /**
     * Only idles the step machine; target, failed and any held breaker, rotation or hotbar
     * requests are left as they are.
     */
    fun stop() {
        state = SupplyStep.NONE
    }

    fun tickCooldown() {
        if (cooldown > 0) cooldown--
    }

    /** Starts obsidian mining or shulker unpacking when inventory falls below thresholds. */
    fun start(level: Level, player: LocalPlayer) {
        if (failed) return

        // Obsidian wins when both could apply. It needs ender chest mining enabled, obsidian below
        // obsidianLow, more ender chests than keepEnderChests so one can be spent, and a free slot
        // for the drops.
        val wantsObsidian = settings.mineEnderChests.value
            && inventory.countItem(player, Items.OBSIDIAN) < settings.obsidianLow.value
            && inventory.countItem(player, Items.ENDER_CHEST) > settings.keepEnderChests.value
            && inventory.hasEmptyInventorySlot(player)
        // Restocking from a shulker only applies when floor or liquid sealing consumes blocks.
        // BLOCK_MARGIN widens the threshold: with minBlocks at 64, it starts once 96 or fewer
        // usable blocks remain.
        val wantsShulker = !wantsObsidian
            && settings.shulkerRestock.value
            && (settings.floor.value || settings.sealLiquids.value)
            && inventory.countUsableBlocks(player) <= settings.minBlocks.value + BLOCK_MARGIN
            && inventory.findUsableBlockSlot(player) >= 0
            && inventory.hasEmptyInventorySlot(player)
        if (!wantsObsidian && !wantsShulker) return

        mineEnderChest = wantsObsidian
        target = findPlaceSpot(level, player)
        // With no spot, failed stays set, so start does nothing more until reset.
        if (target == null) {
            failed = true
            onMessage("No room behind you to " + (if (wantsObsidian) "mine an ender chest" else "unpack a shulker") + ".")
            return
        }
        state = SupplyStep.PLACE
        ticks = 0
        // Any breaking already under way is stopped before placement begins.
        breaker.stop()
        onMessage(if (wantsObsidian) "Mining ender chests for obsidian." else "Restocking from a shulker.")
    }

    fun tick(level: Level, player: LocalPlayer) {
        val spot = target ?: run { abort(); return }
        ticks++
        if (ticks > MAX_TICKS) {
            // A timed-out step disables resupply until the next reset.
            failed = true
            // Without this, a shulker screen would stay open after the routine goes idle.
            if (player.containerMenu is ShulkerBoxMenu) player.closeContainer()
            onMessage("Supply step ${state.name.lowercase()} timed out at ${spot.x}, ${spot.y}, ${spot.z}.")
            abort()
            return
        }

        when (state) {
            SupplyStep.PLACE -> placeContainer(level, player, spot)
            SupplyStep.OPEN -> openShulker(level, player, spot)
            SupplyStep.TAKE -> takeItems(player)
            SupplyStep.MINE -> mineContainer(level, player, spot)
            SupplyStep.COLLECT -> collectDrops(level, player, spot)
            SupplyStep.NONE -> Unit
        }
    }

    /**
     * Finishes as soon as the spot holds an ender chest or any shulker box, switching to MINE or
     * OPEN. Until then it makes at most one hotbar swap or placement attempt per tick.
     */
    private fun placeContainer(level: Level, player: LocalPlayer, spot: BlockPos) {
        val state = level.getBlockState(spot)
        if (state.`is`(Blocks.ENDER_CHEST) || state.block is ShulkerBoxBlock) {
            this.state = if (mineEnderChest) SupplyStep.MINE else SupplyStep.OPEN
            ticks = 0
            return
        }
        // Wait while an earlier action for this owner is still scheduled.
        if (ActionScheduler.isScheduled(owner)) return

        val slot = if (mineEnderChest)
            HotbarSwitcher.findHotbarSlot(Items.ENDER_CHEST)
        else
            inventory.findHotbarBlockSlot(player)

        if (slot < 0) {
            // The container isn't in the hotbar — pull one from the main inventory,
            // then place it on a later tick.
            inventory.swapMatchingToHotbar(player) { stack ->
                if (mineEnderChest) stack.`is`(Items.ENDER_CHEST)
                else inventory.shulkerContainsBlock(stack)
            }
            return
        }

        // With no placement face available it retries next tick, which stays bounded by MAX_TICKS.
        val placement = BlockPlacer.findPlacement(level, player, spot) ?: return
        BlockPlacer.place(
            owner, placement, InteractionHand.MAIN_HAND, RotationMode.STRICT,
            priority, settings.rotateSpeed.value.toFloat(), slot
        )
    }

    /**
     * Aims at the shulker and, once the rotation is stable, the cooldown has expired and the
     * player is not sneaking, sends a use on its top face. The step advances when a ShulkerBoxMenu
     * appears.
     */
    private fun openShulker(level: Level, player: LocalPlayer, spot: BlockPos) {
        if (player.containerMenu is ShulkerBoxMenu) {
            state = SupplyStep.TAKE
            ticks = 0
            return
        }
        if (level.getBlockState(spot).block !is ShulkerBoxBlock) {
            abort()
            return
        }

        // Block centre plus 0.5 on y is the middle of the top face, matching Direction.UP in the
        // hit result.
        val hitPoint = Vec3.atCenterOf(spot).add(0.0, 0.5, 0.0)
        val (yaw, pitch) = RotationMath.getAngleTo(player.eyePosition, hitPoint)
        RotationManager.updateTarget(owner, yaw.toFloat(), pitch.toFloat(), priority, settings.rotateSpeed.value.toFloat())
        if (cooldown > 0 || !RotationManager.isStableFor(owner) || player.isShiftKeyDown) return

        minecraft().gameMode?.let {
            it.useItemOn(
                player, InteractionHand.MAIN_HAND,
                BlockHitResult(hitPoint, Direction.UP, spot, false)
            )
        }
        cooldown = USE_COOLDOWN
    }

    /** Quick-moves usable blocks out of the open shulker into the inventory. */
    private fun takeItems(player: LocalPlayer) {
        // If the menu has closed, it goes back to OPEN without zeroing ticks, so the step timeout
        // still applies.
        val menu = player.containerMenu as? ShulkerBoxMenu ?: run {
            state = SupplyStep.OPEN
            return
        }
        // Throttle inventory actions.
        if (!PacketStateTracker.canPerformAction(PacketStateTracker.ActionCategory.INVENTORY)) return

        // Slots 0 to 26 are the shulker's own slots in the menu. When none holds a usable block,
        // unpacking is done and the shulker is closed and mined.
        val slot = (0 until SHULKER_SLOTS).firstOrNull {
            inventory.isUsableBlock(menu.getSlot(it).item)
        } ?: run {
            player.closeContainer()
            state = SupplyStep.MINE
            ticks = 0
            return
        }

        // With no empty slot, the move goes ahead only if the stack can merge into an existing
        // one. Otherwise unpacking stops and the shulker is mined.
        if (!inventory.hasEmptyInventorySlot(player)) {
            val stack = menu.getSlot(slot).item
            if (!inventory.hasMergeableSlot(player, stack)) {
                player.closeContainer()
                state = SupplyStep.MINE
                ticks = 0
                return
            }
        }
        // One quick-move per permitted tick. The next tick rescans from slot 0.
        minecraft().gameMode?.handleContainerInput(
            menu.containerId, slot, 0, ContainerInput.QUICK_MOVE, player
        )
    }

    /**
     * Keeps the breaker on the spot until the block turns to air, then moves on to collecting
     * drops.
     */
    private fun mineContainer(level: Level, player: LocalPlayer, spot: BlockPos) {
        if (level.getBlockState(spot).isAir) {
            breaker.stop()
            state = SupplyStep.COLLECT
            ticks = 0
            return
        }
        // Tools are chosen by isUsableTool, with its flag true for a shulker and false for an
        // ender chest.
        breaker.filter = { stack -> inventory.isUsableTool(stack, !mineEnderChest) }
        breaker.target = spot
        breaker.updateTarget(level, player)
    }

    private fun collectDrops(level: Level, player: LocalPlayer, spot: BlockPos) {
        // Drops are searched within the spot's block box grown by 2.5 on every side.
        val drops = level.getEntitiesOfClass(ItemEntity::class.java, AABB(spot).inflate(ITEM_RADIUS))
        if (drops.isNotEmpty() && ticks < COLLECT_TICKS) {
            // Route toward the nearest drop until it is collected (or give up after 60 ticks).
            val drop = drops.minBy { it.distanceToSqr(player) }
            onMoveDelta(drop.x - player.x, drop.z - player.z)
            return
        }

        // The repeat check compares against obsidianTarget rather than obsidianLow. So a run that
        // started below the low mark keeps placing and mining chests until the target is reached
        // or the chest reserve or free slots run out.
        if (mineEnderChest
            && inventory.countItem(player, Items.OBSIDIAN) < settings.obsidianTarget.value
            && inventory.countItem(player, Items.ENDER_CHEST) > settings.keepEnderChests.value
            && inventory.hasEmptyInventorySlot(player)
        ) {
            val next = findPlaceSpot(level, player)
            if (next == null) {
                // Unlike in start, having no spot here aborts without setting failed.
                abort()
                return
            }
            target = next
            state = SupplyStep.PLACE
            ticks = 0
        } else {
            abort()
        }
    }

    /**
     * Full teardown: it clears the state and target and releases the breaker, rotation target and
     * hotbar request for this owner. failed is left untouched.
     */
    private fun abort() {
        state = SupplyStep.NONE
        target = null
        breaker.stop()
        RotationManager.removeTarget(owner)
        HotbarSwitcher.removeRequest(owner)
    }

    /** Finds open floor a block or two behind the worker to place a container. */
    private fun findPlaceSpot(level: Level, player: LocalPlayer): BlockPos? {
        // The player's sideways position across the highway is rounded to a column and clamped
        // within the build width.
        val lane = Mth.clamp(geometry.projectLateral(player.x, player.z).roundToInt(),
            geometry.leftExtent, geometry.rightExtent)
        // The rows one and then two behind the player's lane position are tried. In each row the
        // player's own column comes first, then one to either side, so the nearest spot in line
        // wins.
        for (back in 1..2) {
            val row = geometry.positionAt(geometry.lanePosition(player) - back)
            for (offset in intArrayOf(0, -1, 1)) {
                val column = lane + offset
                if (column > geometry.rightExtent || column < geometry.leftExtent) continue
                // Each candidate sits one block above the row position, offset sideways along
                // strafeDirection by the column.
                val candidate = row.relative(geometry.strafeDirection, column).above()
                // A spot needs air in it and above it, free space per isSpaceFree, and a non-empty
                // collision shape below to rest on. It must also be within interaction range less
                // half a block of margin.
                if (level.getBlockState(candidate).isAir
                    && BlockPlacer.isSpaceFree(level, candidate)
                    && level.getBlockState(candidate.above()).isAir
                    && !level.getBlockState(candidate.below()).getCollisionShape(level, candidate.below()).isEmpty
                    && player.isWithinBlockInteractionRange(candidate, -REACH_MARGIN.toDouble())
                ) return candidate
            }
        }
        return null
    }

    /**
     * MAX_TICKS bounds each step, USE_COOLDOWN spaces shulker open attempts, and COLLECT_TICKS
     * caps walking after drops.
     */
    private companion object {
        const val BLOCK_MARGIN = 32
        const val MAX_TICKS = 400
        const val USE_COOLDOWN = 20
        const val COLLECT_TICKS = 60
        const val SHULKER_SLOTS = 27
        const val ITEM_RADIUS = 2.5
        const val REACH_MARGIN = 0.5
        const val CENTER_OFFSET = 0.5
    }
}
