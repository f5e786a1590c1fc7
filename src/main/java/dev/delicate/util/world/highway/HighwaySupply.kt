package dev.delicate.util.world.highway

import dev.delicate.util.ActionScheduler
import dev.delicate.util.anticheat.PacketLedger
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.MiningDriver
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationUtil

import kotlin.math.roundToInt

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

/**
 * The headless supply subsystem - places a reserved ender chest or shulker, mines or unpacks it, refills the reserves and cleans up behind.
 *
 * While it is [busy] the highway's column scan waits. Owner-tagged throughout.
 */
internal class HighwaySupply(
    private val owner: Any,
    private val cfg: HighwaySettings,
    private val course: HighwayCourse,
    private val stock: HighwayStock,
    private val driver: MiningDriver,
    private val rotationPriority: Int,
    private val announce: (String) -> Unit,
    private val walkToward: (Double, Double) -> Unit,
) {

    private enum class Step { NONE, PLACE, OPEN, TAKE, MINE, COLLECT }

    /** An unreachable reserve cell or stuck container marks the supply failed, not retried forever. */
    private var failed = false

    val busy: Boolean get() = step != Step.NONE

    private val mc get() = Minecraft.getInstance()

    private var step = Step.NONE
    private var echest = false
    private var cell: BlockPos? = null
    private var ticks = 0
    private var openCooldown = 0

    /** Counts down the delay between attempts to open the shulker. */
    fun tickCooldown() {
        if (openCooldown > 0) openCooldown--
    }

    fun start(world: Level, player: LocalPlayer) {
        if (failed) return
        val wantEnder = cfg.mineEnderChests.value &&
            stock.countItem(player, Items.OBSIDIAN) < cfg.obsidianLow.value.toInt() &&
            stock.countItem(player, Items.ENDER_CHEST) > cfg.keepEnderChests.value.toInt() &&
            stock.hasFreeSlot(player)
        // Shulker restock needs building blocks, so it only applies when the floor or liquid
        // sealing uses them. With minBlocks 64 it starts at 96 blocks or fewer.
        val wantShulker = !wantEnder && cfg.shulkerRestock.value &&
            (cfg.buildFloor.value || cfg.sealLiquids.value) &&
            stock.countBlocks(player) <= cfg.minBlocks.value.toInt() + RESTOCK_AHEAD &&
            stock.shulkerSlot(player) >= 0 && stock.hasFreeSlot(player)
        if (!wantEnder && !wantShulker) return
        echest = wantEnder
        cell = pickCell(world, player)
        if (cell == null) {
            // No usable cell: the supply stays failed until reset rather
            // than retrying every tick.
            failed = true
            announce("No room behind you to ${if (echest) "mine an ender chest" else "unpack a shulker"}.")
            return
        }
        step = Step.PLACE
        ticks = 0
        driver.stop()
        announce(if (echest) "Mining ender chests for obsidian." else "Restocking from a shulker.")
    }

    fun tick(world: Level, player: LocalPlayer) {
        val pos = cell ?: return end()
        // Every step change resets ticks, so SUPPLY_TIMEOUT limits each step separately, not the
        // whole supply.
        ticks++
        if (ticks > SUPPLY_TIMEOUT) {
            // A stuck supply step gives up instead of holding the highway forever.
            failed = true
            // Close a box left open so no menu stays up after giving up.
            if (player.containerMenu is ShulkerBoxMenu) player.closeContainer()
            announce("Supply step ${step.name.lowercase()} timed out at ${pos.x}, ${pos.y}, ${pos.z}.")
            return end()
        }
        when (step) {
            Step.PLACE -> supplyPlace(world, player, pos)
            Step.OPEN -> supplyOpen(world, player, pos)
            Step.TAKE -> supplyTake(player)
            Step.MINE -> supplyMine(world, player, pos)
            Step.COLLECT -> supplyCollect(world, player, pos)
            Step.NONE -> {}
        }
    }

    private fun supplyPlace(world: Level, player: LocalPlayer, pos: BlockPos) {
        // Once the container stands in the cell, move on to mining or opening it;
        // otherwise place it from a hotbar slot.
        val state = world.getBlockState(pos)
        // This check runs before the scheduler gate so a placement that already landed is seen at
        // once.
        if (state.`is`(Blocks.ENDER_CHEST) || state.block is ShulkerBoxBlock) {
            step = if (echest) Step.MINE else Step.OPEN
            ticks = 0
            return
        }
        // Wait while an earlier action is still queued, so the container is not placed twice.
        if (ActionScheduler.hasPending(owner)) return
        val slot = if (echest) InventoryManager.findHotbarSlot(Items.ENDER_CHEST) else stock.shulkerHotbarSlot(player)
        if (slot < 0) {
            // Move a matching stack into the hotbar; the slot is found on a later tick.
            stock.pullIntoHotbar(player) { if (echest) it.`is`(Items.ENDER_CHEST) else stock.holdsBuildingBlocks(it) }
            return
        }
        // With no placeable face this tick, retry next tick until the step times out.
        val pick = BlockPlacer.resolve(world, player, pos) ?: return
        BlockPlacer.submit(
            owner,
            pick,
            InteractionHand.MAIN_HAND,
            PlaceMode.STRICT,
            rotationPriority,
            cfg.rotationSpeed.value.toFloat(),
            hotbarSlot = slot,
        )
    }

    private fun supplyOpen(world: Level, player: LocalPlayer, pos: BlockPos) {
        if (player.containerMenu is ShulkerBoxMenu) {
            step = Step.TAKE
            ticks = 0
            return
        }
        if (world.getBlockState(pos).block !is ShulkerBoxBlock) return end() // lost the container
        // Open against the box's top face.
        val hit = Vec3.atCenterOf(pos).add(0.0, 0.5, 0.0)
        // Aim at the face, held until the click lands (settle gate).
        val eye = player.eyePosition
        val (yaw, pitch) = RotationUtil.rotationsTo(eye, hit)
        RotationManager.submit(owner, yaw, pitch, rotationPriority, cfg.rotationSpeed.value.toFloat())
        // Sneaking would make the click use the held item instead of opening the box. openCooldown
        // only counts down through tickCooldown, which must run every tick.
        if (openCooldown <= 0 && RotationManager.isSettled(owner) && !player.isShiftKeyDown) {
            mc.gameMode?.useItemOn(player, InteractionHand.MAIN_HAND, BlockHitResult(hit, Direction.UP, pos, false))
            openCooldown = OPEN_RETRY_TICKS
        }
    }

    private fun supplyTake(player: LocalPlayer) {
        // The menu closed before unpacking finished, so open it again. ticks is not reset, so the
        // timeout keeps running.
        val menu = player.containerMenu as? ShulkerBoxMenu ?: run {
            step = Step.OPEN
            return
        }
        // Without inventory packet budget, wait and retry next tick.
        if (!PacketLedger.canSend(PacketLedger.Category.INVENTORY)) return
        // Menu slots 0 to 26 are the box's own; the player's inventory comes after them.
        val source = (0 until SHULKER_SLOTS).firstOrNull { stock.isBuildingBlock(menu.getSlot(it).item) }
        if (source != null) {
            // Shift-click the stack straight into the inventory; with no room
            // left for it, stop unpacking and mine the box.
            if (
                !stock.hasFreeSlot(player) &&
                !stock.canMerge(player, menu.getSlot(source).item)
            ) {
                player.closeContainer()
                step = Step.MINE
                ticks = 0
                return
            }
            // Moves one stack per tick. The same slot is searched again next tick.
            mc.gameMode?.handleContainerInput(menu.containerId, source, 0, ContainerInput.QUICK_MOVE, player)
            return
        }
        player.closeContainer()
        step = Step.MINE
        ticks = 0
    }

    private fun supplyMine(world: Level, player: LocalPlayer, pos: BlockPos) {
        // Air means the block broke, so the drops are picked up next.
        if (world.getBlockState(pos).isAir) {
            driver.stop()
            step = Step.COLLECT
            ticks = 0
            return
        }
        driver.setToolFilter { stock.usableTool(it, !echest) }
        driver.target = pos
        driver.tick(world, player)
    }

    private fun supplyCollect(world: Level, player: LocalPlayer, pos: BlockPos) {
        // Walk to the nearest drop for a short while.
        val drops = world.getEntitiesOfClass(ItemEntity::class.java, AABB(pos).inflate(DROP_RADIUS))
        // ticks counts from entering COLLECT, so the walk is capped at COLLECT_TICKS (60, about 3
        // s).
        if (drops.isNotEmpty() && ticks < COLLECT_TICKS) {
            val drop = drops.minBy { it.distanceToSqr(player) }
            walkToward(drop.x - player.x, drop.z - player.z)
            return
        }
        // Keep mining reserve chests until obsidian reaches the target.
        val mineAgain = echest && stock.countItem(player, Items.OBSIDIAN) <
            cfg.obsidianTarget.value.toInt() && stock.countItem(player, Items.ENDER_CHEST) >
            cfg.keepEnderChests.value.toInt() && stock.hasFreeSlot(player)
        if (mineAgain) {
            // If no further cell is found, the supply ends without being marked failed.
            cell = pickCell(world, player) ?: return end()
            step = Step.PLACE
            ticks = 0
        } else {
            end()
        }
    }

    /**
     * Does not clear failed; only reset() does.
     */
    private fun end() {
        step = Step.NONE
        cell = null
        driver.stop()
        // Release the supply's own authorities.
        RotationManager.withdraw(owner)
        InventoryManager.releaseSlot(owner)
    }

    /**
     * Candidate spots: behind the player's column, on the reachable lane cell
     * nearest the player, with solid support below and clear space above.
     */
    private fun pickCell(world: Level, player: LocalPlayer): BlockPos? {
        // Rounded lane, clamped to the lane bounds.
        val lane = Mth.clamp(
            course.lateral(player.x, player.z).roundToInt(),
            course.lateralMin(),
            course.lateralMax(),
        )
        // Looks only one and two columns behind the player's column.
        for (diff in 1 until 3) {
            val base = course.columnBase(course.playerColumn(player) - diff)
            // The player's own lane is tried first, then the lane on each side; the first match
            // wins.
            for (xOff in intArrayOf(0, -1, 1)) {
                val x = lane + xOff
                if (x !in course.lateralMin()..course.lateralMax()) continue
                val candidate = base.relative(course.side, x).above()
                if (
                    world.getBlockState(candidate).isAir &&
                    BlockPlacer.canOccupy(world, candidate) &&
                    world.getBlockState(candidate.above()).isAir &&
                    !world.getBlockState(candidate.below()).getCollisionShape(world, candidate.below()).isEmpty &&
                    player.isWithinBlockInteractionRange(candidate, -REACH_SLACK)
                ) return candidate
            }
        }
        return null
    }

    /**
     * The only place failed is cleared, so after a failure start() does nothing until this runs.
     */
    fun reset() {
        step = Step.NONE
        cell = null
        failed = false
    }

    /** Forget an in-flight supply (mode teardown). */
    fun drop() {
        // Leaves cell, failed, the driver and rotation and slot claims as they are.
        step = Step.NONE
    }

    private companion object {
        /**
         * Restock starts 32 blocks before the stock falls to minBlocks.
         */
        const val RESTOCK_AHEAD = 32
        const val SUPPLY_TIMEOUT = 400        // ~20 s for any one supply step
        const val OPEN_RETRY_TICKS = 20       // missed open attempts retry after ~1 s
        const val COLLECT_TICKS = 60
        const val SHULKER_SLOTS = 27
        const val DROP_RADIUS = 2.5
        const val HALF = 0.5
        const val REACH_SLACK = 0.5
    }
}
