/*
 * Runs a per-tick loop that works along a highway one column at a time. Each MinecraftStopEvent
 * update first lets the supply task run, then checks blocks and pickaxes, then the crystal aimer.
 * After that it clears, seals and floors the current column and picks a walking direction. That
 * direction is kept in driftX, driftZ and steering, and the MovementInputEvent handler turns it
 * into forward and strafe input relative to the player's yaw. The target lists are shared scratch
 * buffers that each collect step refills, so the collect calls in tryColumn must keep their fixed
 * order.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.ActionScheduler
import dev.delicate.util.TpsTracker
import dev.delicate.util.player.BlockBreaker2
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.world.highway.EndCrystalBowAimer
import dev.delicate.util.world.highway.HighwayBuilder
import dev.delicate.util.world.highway.HighwayFrame
import dev.delicate.util.world.highway.HighwayInventoryManager
import dev.delicate.util.world.highway.HighwaySupplyTask
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.tags.ItemTags
import net.minecraft.util.Mth
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.inventory.ShulkerBoxMenu
import net.minecraft.world.level.Level

/**
 * Every helper below shares the same config, and those that take cursor read the same frame that
 * onEnable reorients.
 */
@Suppress("UnusedPrivateProperty")
class HighwayBuilderModule : Module(
    "HighwayBuilder", "Digs, floors and repairs a highway along a locked axis",
    ModuleCategory.WORLD, 0,
) {
    val config = HighwayBuilder(this)

    private val blockBreaker = BlockBreaker2(this)

    private val cursor = HighwayFrame(config)

    private val supply = HighwayInventoryManager(config)

    /**
     * The aimer fires through blockBreaker as its shooter and reports through announce, with
     * STRICT_REACH and TOOL_SWITCH_DELAY as its priorities.
     */
    private val placer = EndCrystalBowAimer(
        owner = this,
        settings = config,
        highway = cursor,
        shooter = blockBreaker,
        rotationPriority = STRICT_REACH,
        slotPriority = TOOL_SWITCH_DELAY,
        onMessage = ::announce
    )

    /**
     * The trailing lambda lets the supply task request movement: it stores a direction as drift
     * and turns steering on only when walking is enabled, and onMove then applies it.
     */
    private val breaker = HighwaySupplyTask(
        owner = this,
        settings = config,
        geometry = cursor,
        inventory = supply,
        breaker = blockBreaker,
        priority = STRICT_REACH,
        onMessage = ::announce
    ) { dx, dz ->
        driftX = dx; driftZ = dz; steering = config.walk.value
    }

    /**
     * Index of the next column to work on, starting at 1. It only moves forward, either when
     * runColumns finishes a column or when onStuck skips one.
     */
    private var column = 1

    private var placed = 0

    private var broken = 0

    /**
     * Set only by stop. While it is true, onUpdate and onMove do nothing until onEnable clears it
     * again.
     */
    private var halted = false

    /**
     * Set when a target lies beyond reach. steer then drops the follow gap to 0 so the player
     * walks right up to the column.
     */
    private var outOfReach = false

    /**
     * Consecutive ticks on which the current column still had work. Any placement, break or column
     * advance resets it.
     */
    private var stuckTicks = 0

    /**
     * Ticks left before the next placement. It is set to placeDelay after placing and counts down
     * every update, even when halted.
     */
    private var cooldown = 0

    /**
     * Ticks spent waiting for a hotbar refill, capped at WAIT_TICKS.
     */
    private var waitTicks = 0

    private var lastReportMillis = 0L

    private var driftX = 0.0
    private var driftZ = 0.0
    private var steering = false

    override fun onEnable() {
        // Without a player there is nothing to build from, so the module turns itself back off.
        val player = mc.player ?: return disable()
        if (!player.onGround()) {
            announce("Stand on the floor you want to build from before enabling.")
            disable()
            return
        }
        // reorient must run before the announcement, because facing, origin and floorY are read
        // from the frame it sets.
        cursor.reorient(player)
        column = 1
        placed = 0
        broken = 0
        halted = false
        outOfReach = false
        stuckTicks = 0
        cooldown = 0
        waitTicks = 0
        steering = false
        target = null
        lastReportMillis = System.currentTimeMillis()
        breaker.reset()
        placer.reset()
        blockBreaker.clearState()
        blockBreaker.reach = STRICT_REACH
        blockBreaker.switchDelay = TOOL_SWITCH_DELAY
        blockBreaker.continuing = true
        announce(
            "Building ${cursor.facing.serializedName} from ${cursor.originX}, " +
                "${cursor.floorY + 1}, ${cursor.originZ}."
        )
        // The handlers are registered on each enable, and the main loop is driven by
        // MinecraftStopEvent.
        EventBus.register(this, MinecraftStopEvent::class, 0) { onUpdate(it) }
        EventBus.register(this, MovementInputEvent::class, 0) { onMove(it) }
    }

    override fun onDisable() {
        shutdown()
    }

    /**
     * Any routed game event tears the module down the same way disabling does.
     */
    override fun handleEvent(event: GameEventType) {
        shutdown()
    }

    private fun shutdown() {
        placer.releaseBow()
        if (mc.player?.containerMenu is ShulkerBoxMenu) mc.player?.closeContainer()
        breaker.stop()
        // Resetting the filter to accept every stack lifts the tool-only restriction that onUpdate
        // installs.
        blockBreaker.filter = { true }
        blockBreaker.stop()
        RotationManager.removeTarget(this)
        HotbarSwitcher.instance.removeRequest(this)
        ActionScheduler.cancel(this)
        steering = false
        target = null
        placeTargets.clear()
        breakTargets.clear()
        supportTargets.clear()
        usedPositions.clear()
    }

    private fun onUpdate(event: MinecraftStopEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        // Steering is cleared every tick, so the player moves only on ticks where steer or the
        // supply callback sets it again. On other ticks onMove zeroes the input.
        steering = false
        placer.nearCrystal = false
        if (cooldown > 0) cooldown--
        placer.tickCooldown()
        breaker.tickCooldown()
        if (halted) return
        // Pauses while the time since the last server tick exceeds LAG_PAUSE_TPS, but only once
        // TpsTracker has samples.
        if (config.pauseOnLag.value && TpsTracker.hasTpsSamples() &&
            TpsTracker.getTimeSinceLastTick() > LAG_PAUSE_TPS
        ) {
            blockBreaker.resetSlot()
            return
        }
        // Holding an item in use pauses work, unless the aimer itself is drawing the bow.
        if (config.pauseOnUse.value && player.isUsingItem && !placer.isDrawing) {
            blockBreaker.resetSlot()
            return
        }
        blockBreaker.rotationSpeed = config.rotateSpeed.value.toFloat()
        blockBreaker.swapTools = config.autoTool.value
        blockBreaker.keepRotation = config.swing.value
        blockBreaker.resetOnStart = config.noCooldown.value
        clearTargetIfBroken(level)
        blockBreaker.filter = { stack -> supply.isUsableTool(stack, skipSilkCheck = true) }
        // The supply task gets the first chance each tick. While it stays active it owns the tick
        // and column work waits.
        if (!breaker.isActive) breaker.start(level, player)
        if (breaker.isActive) {
            breaker.tick(level, player)
            return
        }
        // The block check comes before the pickaxe check, so running out of blocks stops the
        // module before tool wear is judged.
        if (!canContinue(player)) return
        if (!hasPickaxe(player)) return
        if (config.shootCrystals.value && placer.aimAndShoot(level, player)) return
        reportProgress(player)
        runColumns(level, player)
        steer(level, player)
    }

    /**
     * Handles up to skipRate columns per tick but never more than lookahead columns ahead of the
     * player. For example, with lane 10 and lookahead 3, column 14 gives 14 - 10 = 4 > 3 and the
     * loop returns. A column that still has work counts a stuck tick and ends the loop, while a
     * finished one advances column.
     */
    private fun runColumns(level: Level, player: LocalPlayer) {
        outOfReach = false
        for (skip in 0 until config.skipRate.value) {
            // Don't work further ahead of the player than the lookahead allows.
            if (column - cursor.lanePosition(player) > config.lookahead.value) return
            if (tryColumn(level, player, column)) {
                onStuck()
                return
            }
            column++
            resetStuck()
        }
    }

    /**
     * Returns true while the column still needs work this tick. Priority runs from sealing fluids,
     * to breaking, to filling the row, to railings. collectFluidTargets uses breakTargets as
     * scratch, so collectBreakTargets has to run after it and refill that list.
     */
    private fun tryColumn(level: Level, player: LocalPlayer, column: Int): Boolean {
        if (collectFluidTargets(level, column)) {
            // Block chosen with findBestHotbarBlock called with false, unlike the floor case
            // below.
            val pick = supply.findBestHotbarBlock(player, false)
            return tryInteract(level, player, pick)
        }
        collectBreakTargets(level, player, column)
        collectHeadroomTargets(level, column)
        if (tryBreak(level, player, column, breakTargets)) return true
        if (collectSupportTargets(level, column)) {
            val pick = supply.findSlotForPlacement(player)
            return tryInteract(level, player, pick)
        }
        if (collectFloorTargets(level, column)) {
            val pick = supply.findBestHotbarBlock(player)
            return tryInteract(level, player, pick)
        }
        // Nothing is left to do here, so breaking stops and false lets runColumns advance.
        blockBreaker.stop()
        return false
    }

    /**
     * Collects fluid cells that touch the column's row or pillars from outside the column and are
     * free to place in, skipping duplicates. placeTargets is cleared before the early return so
     * stale positions never carry over.
     */
    private fun collectFluidTargets(level: Level, column: Int): Boolean {
        placeTargets.clear()
        if (!config.sealLiquids.value) return false
        breakTargets.clear()
        cursor.collectRow(column, breakTargets)
        cursor.collectPillars(column, breakTargets)
        for (target in breakTargets) {
            for (side in Direction.entries) {
                val next = target.relative(side)
                if (!cursor.isInside(column, next) && !level.getFluidState(next).isEmpty &&
                    BlockPlacer.isSpaceFree(level, next) && next !in placeTargets
                ) {
                    placeTargets.add(next)
                }
            }
        }
        return placeTargets.isNotEmpty()
    }

    /**
     * Row positions still free to place in, so the floor can be filled. Nothing is collected when
     * floor is off.
     */
    private fun collectSupportTargets(level: Level, column: Int): Boolean {
        placeTargets.clear()
        if (!config.floor.value) return false
        cursor.collectRow(column, placeTargets)
        placeTargets.retainAll { BlockPlacer.isSpaceFree(level, it) }
        return placeTargets.isNotEmpty()
    }

    /**
     * Marks every non-air pillar block, plus any row block that is not air and not the block being
     * placed. It returns with only the pillars when no placeable block is found.
     */
    private fun collectBreakTargets(level: Level, player: LocalPlayer, column: Int) {
        breakTargets.clear()
        cursor.collectPillars(column, breakTargets)
        breakTargets.retainAll { !level.getBlockState(it).isAir }
        val block = supply.getBlockToPlace(player) ?: return
        val under = player.blockPosition().below()
        supportTargets.clear()
        cursor.collectRow(column, supportTargets)
        for (pos in supportTargets) {
            val state = level.getBlockState(pos)
            // Skipping the block directly below the player keeps the block being stood on.
            if (!state.isAir && state.block != block && pos != under) {
                breakTargets.add(pos)
            }
        }
    }

    /**
     * For each lateral offset, queues non-air blocks from 2 up to height above the column origin.
     * For example, height 3 checks y+2 and y+3.
     */
    private fun collectHeadroomTargets(level: Level, column: Int) {
        if (!config.railings.value || !config.clearAboveRailings.value) return
        val origin = cursor.positionAt(column)
        for (offset in cursor.lateralBounds()) for (y in 2..config.height.value) {
            val target = origin.relative(cursor.strafeDirection, offset).above(y)
            if (!level.getBlockState(target).isAir) breakTargets.add(target)
        }
    }

    /**
     * Railing spots sit one block above the column origin at each lateral offset.
     */
    private fun collectFloorTargets(level: Level, column: Int): Boolean {
        placeTargets.clear()
        if (!config.railings.value) return false
        val origin = cursor.positionAt(column)
        for (offset in cursor.lateralBounds()) {
            val pos = origin.relative(cursor.strafeDirection, offset).above()
            if (BlockPlacer.isSpaceFree(level, pos)) placeTargets.add(pos)
        }
        return placeTargets.isNotEmpty()
    }

    /**
     * Keeps the current target while it is still inside this column, still listed and still valid.
     * Otherwise it picks the first breakable target within interaction reach. It returns true
     * whenever a breakable target exists, even an unreachable one, so the column is not counted as
     * done. In that case it sets outOfReach instead.
     */
    private fun tryBreak(
        level: Level,
        player: LocalPlayer,
        column: Int,
        targets: List<BlockPos>,
    ): Boolean {
        val current = blockBreaker.target
        if (current != null && cursor.isInside(column, current) && current in targets &&
            blockBreaker.isTargetValid(level, player)
        ) {
            blockBreaker.updateTarget(level, player)
            return true
        }
        var reachable: BlockPos? = null
        var anyTarget = false
        for (pos in targets) {
            val state = level.getBlockState(pos)
            if (!BlockInteractor.isBreakableState(state, level, pos)) continue
            anyTarget = true
            if (BlockInteractor.canInteractWith(level, player, pos)) {
                reachable = pos
                break
            }
        }
        if (reachable == null) {
            // No breakable target is left, so breaking stops and false lets tryColumn move on to
            // placement.
            if (anyTarget) outOfReach = true else blockBreaker.stop()
            return anyTarget
        }
        if (config.debug.value && blockBreaker.target != reachable) {
            val name = level.getBlockState(reachable).block.name.string
            announce("Breaking $name at ${reachable.x}, ${reachable.y}, ${reachable.z}")
        }
        blockBreaker.target = reachable
        // target is recorded so clearTargetIfBroken can count the break once the block becomes
        // air.
        target = reachable
        blockBreaker.updateTarget(level, player)
        return true
    }

    /**
     * Always returns true, so waiting on cooldown or a missing slot still counts as unfinished
     * work. If that lasts long enough, onStuck skips the column.
     */
    private fun tryInteract(level: Level, player: LocalPlayer, slot: Int?): Boolean {
        blockBreaker.stop()
        if (cooldown > 0) return true
        if (slot == null) return true
        if (config.placeMode.value == 0) placeBlocks(level, player, slot) else placeBlocksBatch(level, player, slot)
        return true
    }

    /**
     * Places at most one block per call. It uses the first in-range target that has a placement
     * context, with strict rotation, then starts the cooldown.
     */
    private fun placeBlocks(level: Level, player: LocalPlayer, slot: Int) {
        for (pos in placeTargets) {
            if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                outOfReach = true
                continue
            }
            val context = BlockPlacer.findPlacementAvoiding(level, player, pos) ?: continue
            BlockPlacer.place(
                this, context, InteractionHand.MAIN_HAND, RotationMode.STRICT, STRICT_REACH,
                turnSpeed = config.rotateSpeed.value.toFloat(), switchSlot = slot,
            )
            placed++
            cooldown = config.placeDelay.value
            resetStuck()
            break
        }
    }

    /**
     * Places up to placesPerTick blocks inside a single hotbar switch using packet rotation. Each
     * context position used this tick is excluded from later lookups, and the current rotation is
     * sent once after the loop.
     */
    private fun placeBlocksBatch(level: Level, player: LocalPlayer, slot: Int) {
        usedPositions.clear()
        var count = 0
        val amount = config.placesPerTick.value
        HotbarSwitcher.instance.runInSlotDefault(slot) {
            for (pos in placeTargets) {
                if (count >= amount) break
                if (!player.isWithinBlockInteractionRange(pos, 0.0)) {
                    outOfReach = true
                    continue
                }
                val context = BlockPlacer.findPlacementAvoiding(level, player, pos, usedPositions) ?: continue
                BlockPlacer.place(this, context, InteractionHand.MAIN_HAND, RotationMode.PACKET, STRICT_REACH)
                usedPositions.add(context.pos)
                count++
            }
            if (count > 0) BlockPlacer.sendCurrentRotation()
        }
        placed += count
        if (count > 0) {
            cooldown = config.placeDelay.value
            resetStuck()
        }
    }

    /**
     * Counts a break when the tracked target has turned to air.
     */
    private fun clearTargetIfBroken(level: Level) {
        val current = target ?: return
        if (level.getBlockState(current).isAir) {
            broken++
            target = null
            resetStuck()
        }
    }

    private fun resetStuck() {
        stuckTicks = 0
    }

    /**
     * Once stuckTicks reaches STUCK_TICKS, it announces what was targeted, stops breaking and
     * moves to the next column.
     */
    private fun onStuck() {
        stuckTicks++
        if (stuckTicks < STUCK_TICKS) return
        val targetPos = blockBreaker.target
        val name = when {
            targetPos == null -> "nothing targeted"
            else -> "${mc.level?.getBlockState(targetPos)?.block?.name?.string ?: "?"} at ${targetPos.x}, ${targetPos.y}, ${targetPos.z}"
        }
        announce("Column $column made no progress for 30s ($name), skipping it.")
        blockBreaker.stop()
        column++
        resetStuck()
    }

    /**
     * Walks forward only when walking is on, no crystal is near and the player is on the ground.
     * The player must also be behind column minus the gap, and the pad ahead must not be air. For
     * example, column 12 with followGap 2 walks while the lane is below 10, or below 12 when
     * outOfReach is set.
     */
    private fun steer(level: Level, player: LocalPlayer) {
        if (!config.walk.value || placer.nearCrystal) return
        if (!player.onGround()) return
        val gap = if (outOfReach) 0 else config.followGap.value
        if (cursor.lanePosition(player) >= column - gap) return
        if (!isStepBlocked(level, player)) return
        // Negates the player's sideways offset and clamps it to one block. For example, a player
        // 0.4 off the axis gets a -0.4 sideways component.
        val offset = (-cursor.projectLateral(player.x, player.z)).coerceIn(-1.0, 1.0)
        // Add a sideways nudge that pulls the player back onto the locked axis.
        driftX = cursor.facing.stepX + cursor.strafeDirection.stepX * offset
        driftZ = cursor.facing.stepZ + cursor.strafeDirection.stepZ * offset
        steering = true
    }

    /**
     * Looks at the next lane position, at the player's rounded lateral offset clamped to the
     * frame's extents, and reports whether that block is not air.
     */
    private fun isStepBlocked(level: Level, player: LocalPlayer): Boolean {
        val next = cursor.lanePosition(player) + 1
        val offset = Mth.clamp(
            cursor.projectLateral(player.x, player.z).roundToInt(),
            cursor.leftExtent, cursor.rightExtent,
        )
        val pad = cursor.positionAt(next).relative(cursor.strafeDirection, offset)
        return !level.getBlockState(pad).isAir
    }

    /**
     * Whenever walking is enabled and the module is not halted, this takes over movement input and
     * forces sneaking, jumping and sprinting off.
     */
    private fun onMove(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (halted || !config.walk.value) return
        event.isSneaking = false
        if (!steering) {
            event.moveForward = 0f
            event.moveStrafe = 0f
            event.isJumping = false
            event.isSprinting = false
            return
        }
        // A drift length near zero leaves the input unchanged. Otherwise the world direction is
        // rotated into the player's frame. For example, yaw 0 with drift (0, 1) gives forward 1
        // and strafe 0, and yaw 90 with drift (-1, 0) gives forward 1 as well.
        val length = sqrt(driftX * driftX + driftZ * driftZ)
        if (length < 0.0001) return
        val dirX = driftX / length
        val dirZ = driftZ / length
        val yaw = Math.toRadians(player.yRot.toDouble())
        val sin = sin(yaw)
        val cos = cos(yaw)
        event.moveForward = (dirZ * cos - dirX * sin).toFloat()
        event.moveStrafe = (dirX * cos + dirZ * sin).toFloat()
        event.isJumping = false
        event.isSprinting = false
    }

    /**
     * Scratch buffers reused every tick. Their contents are only meaningful within one tryColumn
     * call and the placement it triggers.
     */
    private val placeTargets = ArrayList<BlockPos>(32)

    private val breakTargets = ArrayList<BlockPos>(64)

    private val supportTargets = ArrayList<BlockPos>(16)

    private val usedPositions = HashSet<BlockPos>(16)

    /**
     * Last block handed to blockBreaker by tryBreak.
     */
    private var target: BlockPos? = null

    /**
     * No blocks are needed when neither floor nor sealLiquids is on. With no hotbar block and a
     * refill still WAITING, it waits up to WAIT_TICKS ticks. After that it requires more than
     * minBlocks usable blocks and a hotbar block, and otherwise stops.
     */
    private fun canContinue(player: LocalPlayer): Boolean {
        if (!config.floor.value && !config.sealLiquids.value) return true
        if (supply.findBestHotbarBlock(player) == null && config.refillHotbar.value &&
            supply.refillHotbarBlock(player) == HighwayInventoryManager.ActionResult.WAITING &&
            waitTicks < WAIT_TICKS
        ) {
            waitTicks++
            blockBreaker.resetSlot()
            return false
        }
        waitTicks = 0
        val blocks = supply.countUsableBlocks(player)
        if (blocks > config.minBlocks.value && supply.findBestHotbarBlock(player) != null) return true
        if (blocks > config.minBlocks.value) {
            stop("$blocks blocks left but none in the hotbar, stopping at column $column.")
        } else {
            stop("Out of building blocks ($blocks left), stopping at column $column.")
        }
        warnShulker(player)
        return false
    }

    /**
     * Halts all work and announces the reason. It also disconnects when onHalt is set to
     * Disconnect.
     */
    private fun stop(reason: String) {
        halted = true
        blockBreaker.stop()
        placer.releaseBow()
        announce(reason)
        if (config.onHalt.selected == "Disconnect") {
            mc.connection?.connection?.disconnect(Component.literal("[HighwayBuilder] $reason"))
        }
    }

    /**
     * Only stops when at least one pickaxe exists in the main inventory and none of them passes
     * isUsableTool. Having no pickaxe at all lets work continue, as does a saveTools value of 0 or
     * less.
     */
    private fun hasPickaxe(player: LocalPlayer): Boolean {
        if (config.saveTools.value <= 0) return true
        val inventory = player.inventory
        var seen = false
        for (slot in 0 until Inventory.INVENTORY_SIZE) {
            val stack = inventory.getItem(slot)
            if (!stack.`is`(ItemTags.PICKAXES)) continue
            seen = true
            if (supply.isUsableTool(stack, skipSilkCheck = true)) return true
        }
        if (!seen) return true
        stop("Every pickaxe is below ${config.saveTools.value}% durability, stopping at column $column.")
        return false
    }

    /**
     * Reports only the first shulker box found, shown with a 1-based slot number.
     */
    private fun warnShulker(player: LocalPlayer) {
        val inventory = player.inventory
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            if (stack.`is`(ItemTags.SHULKER_BOXES)) {
                announce("A shulker in slot ${slot + 1} may still hold blocks, open it to refill.")
                return
            }
        }
    }

    /**
     * The interval is in seconds, so 30 means at least 30000 ms between reports.
     */
    private fun reportProgress(player: LocalPlayer) {
        if (config.statusInterval.value <= 0) return
        val now = System.currentTimeMillis()
        if (now - lastReportMillis < config.statusInterval.value * 1000L) return
        lastReportMillis = now
        val forward = cursor.projectForward(player.x, player.z)
        val left = supply.countUsableBlocks(player)
        announce("Column $column (${forward.roundToInt()} blocks) placed $placed, broke $broken, $left blocks left.")
    }

    private fun announce(message: String) {
        mc.player?.sendSystemMessage(Component.literal("[HighwayBuilder] $message"))
    }

    companion object {
        /**
         * Compared against TpsTracker.getTimeSinceLastTick in onUpdate.
         */
        private const val LAG_PAUSE_TPS = 1.5f

        /** Ticks without progress (30 s) before a column is skipped. */
        private const val STUCK_TICKS = 600
        /**
         * Ticks canContinue will wait for a refill to finish.
         */
        private const val WAIT_TICKS = 40
        private const val STRICT_REACH = 2
        private const val TOOL_SWITCH_DELAY = 6
    }
}
