/*
 * Builds a highway along an axis fixed at enable time by moving a column cursor ahead of the
 * player and, for each column, sealing nearby fluids, mining the clear volume and any wrong floor
 * blocks, then placing floor and railing blocks. onEnable resets the counters and helpers and
 * subscribes a tick handler and a movement-input handler, and release undoes that work on disable
 * or reset. Each tick, restocking, material and tool checks and the bow helper run before column
 * work, and any of them can use up the tick. The tick handler picks a walk direction into
 * walkX/walkZ, and the input handler turns it into forward and sideways input relative to the
 * player's yaw.
 */
package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.ActionScheduler
import dev.delicate.util.ServerStats
import dev.delicate.util.player.BlockBreaker
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.MiningDriver
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.world.highway.HighwayBow
import dev.delicate.util.world.highway.HighwayCourse
import dev.delicate.util.world.highway.HighwaySettings
import dev.delicate.util.world.highway.HighwayStock
import dev.delicate.util.world.highway.HighwaySupply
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
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class HighwayBuilder : Module("HighwayBuilder", "Digs, floors and repairs a highway along a locked axis", Category.WORLD, 0) {
    val cfg = HighwaySettings(this)
    private val driver = MiningDriver(this)
    private val course = HighwayCourse(cfg)
    private val stock = HighwayStock(cfg)
    private val bow = HighwayBow(this, cfg, course, driver, ROTATION_PRIORITY, SLOT_PRIORITY, this::announce)
    /**
     * The supply helper gets a callback that sets the walk vector, so restocking steers through
     * the same input path as normal walking, and only while the walk setting is on.
     */
    private val supply = HighwaySupply(this, cfg, course, stock, driver, ROTATION_PRIORITY, this::announce) { forward, sideways ->
        walkX = forward
        walkZ = sideways
        walking = cfg.walk.value
    }

    /**
     * Index of the column being worked, counted along the course; it advances when a column needs
     * nothing more or when detectStall gives up on it.
     */
    private var cursor = 1
    private var placed = 0
    private var broken = 0
    /**
     * Set only by halt and cleared only by onEnable; while set, onTick returns early and onInput
     * stops steering.
     */
    private var halted = false
    /**
     * Set during a tick when a wanted cell is out of reach; updateWalk then drops the follow gap
     * to zero so the player moves closer.
     */
    private var reachBlocked = false
    /**
     * Ticks in a row spent on one column without progress; noteProgress and a cursor advance both
     * reset it.
     */
    private var stallTicks = 0
    private var placeCooldown = 0
    private var refillWait = 0
    private var lastStatus = 0L

    private var walkX = 0.0
    private var walkZ = 0.0
    private var walking = false

    /**
     * Last block handed to the driver; creditBrokenBlock counts it once it reads as air.
     */
    private var mining: BlockPos? = null
    /**
     * Reused per column to avoid allocation: pending holds cells to place and volume holds cells
     * to mine, but collectSeal also uses volume as scratch, so collectMining must clear it again
     * before mining.
     */
    private val pending = ArrayList<BlockPos>(32)
    private val volume = ArrayList<BlockPos>(64)
    private val scratch = ArrayList<BlockPos>(16)
    private val placedThisTick = HashSet<BlockPos>(16)

    override fun onEnable() {
        val player = mc.player ?: run {
            disable()
            return
        }
        // Enabling is refused unless the player stands on ground, because the course is begun from
        // the player's current position.
        if (!player.onGround()) {
            announce("Stand on the floor you want to build from before enabling.")
            disable()
            return
        }

        course.begin(player)
        cursor = 1
        placed = 0
        broken = 0
        halted = false
        reachBlocked = false
        stallTicks = 0
        placeCooldown = 0
        refillWait = 0
        walking = false
        mining = null
        lastStatus = System.currentTimeMillis()

        supply.reset()
        bow.reset()
        driver.reset()
        // The driver gets the same rotation priority as placements, so mining and placing ask for
        // rotation at one level.
        driver.rotationPriority = ROTATION_PRIORITY
        driver.slotPriority = SLOT_PRIORITY
        driver.stableFace = true
        announce("Building ${course.axis.serializedName} from ${course.originX}, ${course.floorY + 1}, ${course.originZ}.")

        EventBus.subscribe(this, TickEvent::class, 0) { onTick(it) }
        EventBus.subscribe(this, MovementInputEvent::class, 0) { onInput(it) }
    }

    override fun onDisable() {
        release()
    }

    override fun onReset(reason: ResetReason) {
        release()
    }

    private fun release() {
        bow.stopDrawing()
        // A shulker box screen left open by restocking is closed so no container stays open after
        // stopping.
        if (mc.player?.containerMenu is ShulkerBoxMenu) mc.player?.closeContainer()
        supply.drop()
        // Resets the filter to accept any tool, undoing the durability-aware filter that onTick
        // sets each tick.
        driver.toolFilter = { true }
        driver.stop()
        RotationManager.withdraw(this)
        InventoryManager.releaseSlot(this)
        ActionScheduler.cancel(this)
        walking = false
        mining = null
        pending.clear()
        volume.clear()
        scratch.clear()
        placedThisTick.clear()
    }

    private fun onTick(event: TickEvent) {
        val player = event.mc.player ?: return
        val world = event.mc.level ?: return
        // Both flags are cleared each tick and stay true only if set again this tick; otherwise
        // onInput zeroes movement.
        walking = false
        bow.hold = false

        // Cooldowns count down before any early return, so they keep running while halted or
        // paused.
        if (placeCooldown > 0) placeCooldown--
        bow.tickCooldown()
        supply.tickCooldown()

        if (halted) {
            return
        }

        // Pauses when server stats show more than 1.5 seconds since the last server tick.
        if (cfg.pauseOnLag.value && ServerStats.hasData && ServerStats.secondsSinceLastTick > LAG_SECONDS) {
            driver.idle()
            return
        }

        // Pauses while the player uses an item, except when the bow helper is the one drawing.
        if (cfg.pauseOnUse.value && player.isUsingItem && !bow.drawing) {
            driver.idle()
            return
        }

        // Settings are copied into the driver every tick so changes apply without re-enabling.
        driver.rotationSpeed = (cfg.rotationSpeed.value as Number).toFloat()
        driver.autoTool = cfg.autoTool.value
        driver.swing = cfg.swing.value
        driver.noCooldown = cfg.noCooldown.value

        // Runs before restocking so a block finished last tick is credited even if the rest of
        // this tick is skipped.
        creditBrokenBlock(world)
        driver.toolFilter = { stock.usableTool(it, wantSilk = true) }

        // Restocking gets first claim, and while it is busy nothing else runs this tick.
        if (!supply.busy) supply.start(world, player)
        if (supply.busy) {
            supply.tick(world, player)
            return
        }
        if (!ensureMaterials(player) || !ensureTools(player)) return

        if (cfg.shootCrystals.value && bow.handle(world, player)) return

        reportStatus(player)
        advanceWork(world, player)
        updateWalk(world, player)
    }

    /**
     * Works at most columnsPerTick columns and stops once the cursor is more than lookahead
     * columns past the player; for example, with the player at column 10 and lookahead 3, column
     * 13 is worked but column 14 returns. A column still needing work ends the loop and counts
     * toward a stall.
     */
    private fun advanceWork(world: Level, player: LocalPlayer) {
        reachBlocked = false
        var worked = 0
        while (worked < (cfg.columnsPerTick.value as Number).toInt()) {
            if (cursor - course.playerColumn(player) > (cfg.lookahead.value as Number).toInt()) return
            if (workColumn(world, player, cursor)) {
                detectStall()
                return
            }
            cursor++
            worked++
            stallTicks = 0
        }
    }

    /**
     * Returns true while the column still needs work this tick. Sealing comes first and uses a
     * building slot that excludes shulkers, then mining, then floor, then railings; placeCollected
     * always returns true, so the column is held until every collector finds nothing.
     */
    private fun workColumn(world: Level, player: LocalPlayer, d: Int): Boolean {
        if (collectSeal(world, d)) return placeCollected(world, player, stock.buildingSlot(player, allowShulker = false))

        collectMining(world, player, d)
        collectAboveRailings(world, d)
        if (driveMining(world, player, d, volume)) return true

        if (collectFloor(world, d)) return placeCollected(world, player, stock.floorSlot(player))
        if (collectRailings(world, d)) return placeCollected(world, player, stock.buildingSlot(player))

        driver.stop()
        return false
    }

    /**
     * For each floor and clear cell, checks all six neighbours that lie outside the column and
     * hold fluid, adding each placeable one only once.
     */
    private fun collectSeal(world: Level, d: Int): Boolean {
        pending.clear()
        if (!cfg.sealLiquids.value) return false
        volume.clear()
        course.floorCells(d, volume)
        course.clearCells(d, volume)
        for (cell in volume) {
            for (face in Direction.entries) {
                val neighbor = cell.relative(face)
                if (course.insideColumn(d, neighbor)) continue
                if (world.getFluidState(neighbor).isEmpty) continue
                if (BlockPlacer.canOccupy(world, neighbor) && neighbor !in pending) pending.add(neighbor)
            }
        }
        return pending.isNotEmpty()
    }

    private fun collectFloor(world: Level, d: Int): Boolean {
        pending.clear()
        if (!cfg.buildFloor.value) return false
        course.floorCells(d, pending)
        pending.retainAll { BlockPlacer.canOccupy(world, it) }
        return pending.isNotEmpty()
    }

    private fun collectMining(world: Level, player: LocalPlayer, d: Int) {
        volume.clear()
        course.clearCells(d, volume)
        // Only non-air cells need mining.
        volume.retainAll { !world.getBlockState(it).isAir }

        // Without a wanted floor block, existing floor cells are left alone; otherwise any floor
        // cell holding a different block is mined for re-flooring, except the block under the
        // player's feet.
        val wanted = stock.wantedFloorBlock(player) ?: return
        val markerFeet = player.blockPosition().below()
        scratch.clear()
        course.floorCells(d, scratch)
        for (cell in scratch) {
            val state = world.getBlockState(cell)
            if (!state.isAir && state.block != wanted && cell != markerFeet) volume.add(cell)
        }
    }

    /**
     * Mines from two blocks up to the configured height over each railing lane, because one block
     * up is the railing itself.
     */
    private fun collectAboveRailings(world: Level, d: Int) {
        if (!cfg.railings.value || !cfg.mineAboveRailings.value) return
        val c = course.columnBase(d)
        for (s in course.railingLanes()) {
            for (y in 2..(cfg.height.value as Number).toInt()) {
                val cell = c.relative(course.side, s).above(y)
                if (!world.getBlockState(cell).isAir) volume.add(cell)
            }
        }
    }

    private fun collectRailings(world: Level, d: Int): Boolean {
        pending.clear()
        if (!cfg.railings.value) return false
        val c = course.columnBase(d)
        for (s in course.railingLanes()) {
            val cell = c.relative(course.side, s).above()
            if (BlockPlacer.canOccupy(world, cell)) pending.add(cell)
        }
        return pending.isNotEmpty()
    }

    /**
     * Keeps the current target if it is still in this column, among the cells and valid for the
     * driver; otherwise it picks the first breakable cell the player can break. It returns true
     * while anything breakable remains, even out of reach (marking reachBlocked), and it stops the
     * driver and returns false only when nothing breakable is left, letting placement proceed.
     */
    private fun driveMining(world: Level, player: LocalPlayer, d: Int, cells: List<BlockPos>): Boolean {
        val locked = driver.target
        if (
            locked != null &&
            course.insideColumn(d, locked) &&
            locked in cells &&
            driver.hasTarget(world, player)
        ) {
            driver.tick(world, player)
            return true
        }

        var destroyable = false
        var reachable: BlockPos? = null
        for (cell in cells) {
            val state = world.getBlockState(cell)
            if (!BlockBreaker.isBreakable(state, world, cell)) continue
            destroyable = true
            if (BlockBreaker.canBreak(world, player, cell)) {
                reachable = cell
                break
            }
        }
        if (reachable == null) {
            if (destroyable) reachBlocked = true else driver.stop()
            return destroyable
        }

        if (cfg.debug.value && driver.target != reachable) {
            val state = world.getBlockState(reachable)
            val name = state.block.name.string
            announce("Breaking $name at ${reachable.x}, ${reachable.y}, ${reachable.z}")
        }

        driver.target = reachable
        mining = reachable
        driver.tick(world, player)
        return true
    }

    /**
     * Returns true even during cooldown or with no slot, so the column waits; if it waits
     * STALL_LIMIT ticks, detectStall skips it.
     */
    private fun placeCollected(world: Level, player: LocalPlayer, slot: Int?): Boolean {
        driver.stop()
        if (placeCooldown > 0) return true
        if (slot == null) return true

        // Mode 0 selects strict placement; any other value selects burst.
        if ((cfg.placeMode.value as Number).toInt() == 0) placeStrict(world, player, slot) else placeBurst(world, player, slot)
        return true
    }

    /**
     * Places only the first in-reach cell that resolves, with a rotated STRICT placement, then
     * starts the place cooldown.
     */
    private fun placeStrict(world: Level, player: LocalPlayer, slot: Int) {
        for (want in pending) {
            if (!player.isWithinBlockInteractionRange(want, 0.0)) {
                reachBlocked = true
                continue
            }
            val placement = BlockPlacer.resolveOrSupport(world, player, want) ?: continue
            BlockPlacer.submit(
                this,
                placement,
                InteractionHand.MAIN_HAND,
                PlaceMode.STRICT,
                ROTATION_PRIORITY,
                (cfg.rotationSpeed.value as Number).toFloat(),
                slot = slot,
            )
            placed++
            placeCooldown = (cfg.placeDelay.value as Number).toInt()
            noteProgress()
            return
        }
    }

    /**
     * Places up to blocksPerTick cells as packet placements inside a single slot switch, and
     * passes the positions already submitted this tick to resolveOrSupport.
     */
    private fun placeBurst(world: Level, player: LocalPlayer, slot: Int) {
        placedThisTick.clear()
        var placedTick = 0
        val perTick = (cfg.blocksPerTick.value as Number).toInt()
        InventoryManager.withSlot(slot) {
            for (want in pending) {
                if (placedTick >= perTick) break
                if (!player.isWithinBlockInteractionRange(want, 0.0)) {
                    reachBlocked = true
                    continue
                }
                val placement = BlockPlacer.resolveOrSupport(world, player, want, placedThisTick) ?: continue
                BlockPlacer.submit(this, placement, InteractionHand.MAIN_HAND, PlaceMode.PACKET, ROTATION_PRIORITY)
                placedThisTick.add(placement.pos)
                placedTick++
            }
            // The look is restored only if a placement actually happened.
            if (placedTick > 0) BlockPlacer.restoreLook()
        }
        placed += placedTick
        if (placedTick > 0) {
            placeCooldown = (cfg.placeDelay.value as Number).toInt()
            noteProgress()
        }
    }

    /**
     * Counts each mined target once, the first tick it reads as air, and then forgets it.
     */
    private fun creditBrokenBlock(world: Level) {
        val at = mining ?: return
        if (!world.getBlockState(at).isAir) return
        broken++
        mining = null
        noteProgress()
    }

    private fun noteProgress() {
        stallTicks = 0
    }

    /**
     * STALL_LIMIT is 20 × 30 = 600 ticks, which is 30 seconds at 20 ticks per second; after that
     * the column is skipped by moving the cursor on.
     */
    private fun detectStall() {
        stallTicks++
        if (stallTicks < STALL_LIMIT) return
        val stuck = driver.target
        val description = if (stuck == null) "nothing targeted" else {
            val name = mc.level?.getBlockState(stuck)?.block?.name?.string ?: "?"
            "$name at ${stuck.x}, ${stuck.y}, ${stuck.z}"
        }
        announce("Column $cursor made no progress for 30s ($description), skipping it.")
        driver.stop()
        cursor++
        stallTicks = 0
    }

    private fun updateWalk(world: Level, player: LocalPlayer) {
        if (!cfg.walk.value || bow.hold) return
        if (!player.onGround()) return

        // Keeps the player followGap columns behind the cursor; for example, with cursor 20 and
        // gap 3 it walks while the player's column is below 17, but with reachBlocked it walks
        // until column 20.
        val lag = if (reachBlocked) 0 else (cfg.followGap.value as Number).toInt()
        if (course.playerColumn(player) >= cursor - lag) return
        if (!floorAheadIsSafe(world, player)) return

        // The negated lateral offset, clamped to ±1, steers back toward the centre line; for
        // example, an offset of 0.4 gives a side step of −0.4.
        val side = (-course.lateral(player.x, player.z)).coerceIn(-1.0, 1.0)
        walkX = course.axis.stepX + course.side.stepX * side
        walkZ = course.axis.stepZ + course.side.stepZ * side
        walking = true
    }

    /**
     * Looks at the floor one column ahead in the player's rounded lane, clamped to the course's
     * lane range, and refuses to walk onto air.
     */
    private fun floorAheadIsSafe(world: Level, player: LocalPlayer): Boolean {
        val lane = Mth.clamp(
            course.lateral(player.x, player.z).roundToInt(),
            course.lateralMin(),
            course.lateralMax()
        )
        val floor = course.columnBase(course.playerColumn(player) + 1).relative(course.side, lane)
        return !world.getBlockState(floor).isAir
    }

    private fun onInput(event: MovementInputEvent) {
        val player = mc.player ?: return
        if (halted || !cfg.walk.value) return

        // Sprint is always off while walk is enabled, and when not walking all movement is zeroed
        // so the player holds still.
        event.sprint = false
        if (!walking) {
            event.forward = 0f
            event.sideways = 0f
            event.jump = false
            event.sneak = false
            return
        }

        // Normalises the world direction and projects it onto the player's facing; for example, at
        // yaw 0 (facing +Z) a walk of (0, 1) gives forward 1 and sideways 0.
        val magnitude = sqrt(walkX * walkX + walkZ * walkZ)
        if (magnitude < 1.0E-4) return
        val dx = walkX / magnitude
        val dz = walkZ / magnitude

        val yaw = Math.toRadians(player.yRot.toDouble())
        val sinYaw = sin(yaw)
        val cosYaw = cos(yaw)
        event.forward = (dz * cosYaw - dx * sinYaw).toFloat()
        event.sideways = (dx * cosYaw + dz * sinYaw).toFloat()
        event.jump = false
        event.sneak = false
    }

    /**
     * Skipped when neither floor nor sealing is enabled. With no building slot it may pull blocks
     * into the hotbar, waiting up to 40 ticks while the refill reports WAITING. It then needs more
     * than minBlocks blocks and a usable slot, or it halts.
     */
    private fun ensureMaterials(player: LocalPlayer): Boolean {
        if (!cfg.buildFloor.value && !cfg.sealLiquids.value) return true

        if (stock.buildingSlot(player) == null && cfg.refillHotbar.value) {
            if (stock.pullBlocksIntoHotbar(player) == HighwayStock.Refill.WAITING && refillWait < REFILL_WAIT_LIMIT) {
                refillWait++
                driver.idle()
                return false
            }
        }
        refillWait = 0

        val remaining = stock.countBlocks(player)
        if (remaining > (cfg.minBlocks.value as Number).toInt() && stock.buildingSlot(player) != null) return true

        if (remaining > (cfg.minBlocks.value as Number).toInt()) {
            halt("$remaining blocks left but none in the hotbar, stopping at column $cursor.")
        } else {
            halt("Out of building blocks (${remaining} left), stopping at column $cursor.")
        }
        reportShulker(player)
        return false
    }

    /**
     * With the Disconnect halt action, it also drops the server connection and shows the same
     * message.
     */
    private fun halt(message: String) {
        halted = true
        driver.stop()
        bow.stopDrawing()
        announce(message)
        if (cfg.haltAction.current == "Disconnect") {
            mc.connection?.connection?.disconnect(Component.literal("[HighwayBuilder] $message"))
        }
    }

    /**
     * A threshold of 0 or less turns the check off. The main inventory slots are scanned, and the
     * check passes if there is no pickaxe at all; it halts only when pickaxes exist and none is
     * usable.
     */
    private fun ensureTools(player: LocalPlayer): Boolean {
        val threshold = (cfg.saveTools.value as Number).toInt()
        if (threshold <= 0) return true

        val inventory = player.inventory
        var anyPickaxe = false
        for (i in 0 until Inventory.INVENTORY_SIZE) {
            val stack = inventory.getItem(i)
            if (!stack.`is`(ItemTags.PICKAXES)) continue
            anyPickaxe = true
            if (stock.usableTool(stack, wantSilk = true)) return true
        }
        if (!anyPickaxe) return true

        halt("Every pickaxe is below ${cfg.saveTools.value}% durability, stopping at column $cursor.")
        return false
    }

    /**
     * Reports the first shulker box found, using a one-based slot number.
     */
    private fun reportShulker(player: LocalPlayer) {
        val inventory = player.inventory
        for (i in 0 until inventory.containerSize) {
            if (inventory.getItem(i).`is`(ItemTags.SHULKER_BOXES)) {
                announce("A shulker in slot ${i + 1} may still hold blocks, open it to refill.")
                return
            }
        }
    }

    /**
     * Announces progress every statusEvery seconds, and a value of 0 or less turns it off.
     */
    private fun reportStatus(player: LocalPlayer) {
        if ((cfg.statusEvery.value as Number).toInt() <= 0) return
        val now = System.currentTimeMillis()
        if (now - lastStatus < (cfg.statusEvery.value as Number).toLong() * 1000L) return
        lastStatus = now

        val along = course.along(player.x, player.z).roundToInt()
        announce(
            "Column $cursor ($along blocks) placed $placed, broke $broken, ${stock.countBlocks(player)} blocks left."
        )
    }

    fun announce(message: String) {
        mc.player?.sendSystemMessage(Component.literal("[HighwayBuilder] $message"))
    }

    /**
     * Tick-based limits assume 20 ticks per second; for example, REFILL_WAIT_LIMIT of 40 is two
     * seconds.
     */
    private companion object {
        const val LAG_SECONDS = 1.5f
        const val STALL_LIMIT = 20 * 30
        const val REFILL_WAIT_LIMIT = 40
        const val ROTATION_PRIORITY = 2
        const val SLOT_PRIORITY = 6
    }
}
