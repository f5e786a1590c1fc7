package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.world.SpeedMine
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.ActionScheduler
import dev.delicate.util.combat.Holes
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.player.BlockBreaker
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.util.Mth
import net.minecraft.world.entity.Pose
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB

/**
 * Mines you out of traps, opens enemies up, and farms obsidian from ender chests.
 *
 * Every break is requested from SpeedMine, which has to accept requests. Each tick
 * the checks run in a fixed order, and the first one that gets a break accepted
 * ends the tick:
 *  - Try Crawl (in a fight) - mine the block you stand in when a blast-resistant
 *    block is over it, so you drop into a crawl.
 *  - Crawl Escape - mine the block that forces you to crawl, or with Down the
 *    block under you when that drops you into a safe hole.
 *  - Face - mine a block your head is stuck in.
 *  - Untrap (in a fight) - mine your roof when you are walled in at head height.
 *  - Enemy EChests (in a fight) - mine the nearest ender chest in reach.
 *  - Head (enemy player) - open the enemy's head height or roof, or with In Crawl
 *    the block holding a crawling enemy down.
 *  - EChest Farm - place ender chests beside you and mine them until enough
 *    obsidian is carried. Never with a Silk Touch tool.
 */
class AutoMine : Module(
    name = "AutoMine",
    description = "Mines you out of traps, opens enemies up, and farms obsidian from ender chests. Needs SpeedMine in Packet mode",
    category = Category.COMBAT
) {
    private val enemyRange = float("Enemy Range", "How close an enemy counts as a fight", 8f, 2f, 16f)
    private val ignoreNaked = bool("Ignore Naked",
        "An enemy wearing no armour does not count as a fight", false)
    private val untrap = bool("Untrap",
        "Mine the block over your head when an enemy has walled and roofed you in", true)
    private val crawlEscape = bool("Crawl Escape",
        "When a block over you forces you to crawl, mine it so you can stand, in a fight or out of one", true)
    private val down = bool("Down",
        "Crawl Escape mines the block under you instead, when that drops you into a hole: a floor below it and blast-proof blocks around it, with the block that held you down for a roof", true)
        .visibleWhen { crawlEscape.value }
    private val tryCrawl = bool("Try Crawl",
        "In a fight, stay flat under cover: burrowed with a blast-proof block over your head, mine the burrow so you drop into a crawl beneath it, and hold Crawl Escape back until the fight is over", false)
    private val face = bool("Face",
        "Mine a block your head is stuck in, as after being pushed into one. Off while you phase on purpose", false)
    private val head = bool("Head",
        "In a fight, mine the block at the enemy's head height nearest you, or their roof, so crystals and anchors reach them", false)
    private val inCrawl = bool("In Crawl",
        "Also mine the block holding a crawling enemy down, so they stand up into reach", false)
        .visibleWhen { head.value }
    private val enemyChests = bool("Enemy EChests",
        "In a fight, mine ender chests in reach: enemies wall and roof themselves in with them", false)
    private val farm = bool("EChest Farm",
        "Place ender chests beside you and mine them for obsidian", false)
    private val obsidian = int("Obsidian",
        "Stop farming once you carry this much obsidian", 64, 8, 576)
        .visibleWhen { farm.value }
    private val pauseInCombat = bool("Pause In Combat",
        "Hold off farming while an enemy is within Enemy Range", true)
        .visibleWhen { farm.value }

    /** The ender chest currently being farmed - placed, awaiting the server, or being mined. */
    private var chest: BlockPos? = null

    /** The last cell farmed, so it gets tried first. */
    private var lastCell: BlockPos? = null

    /** The game tick the farmed chest left the world; starts far in the past. */
    private var minedTick = Int.MIN_VALUE / 2

    /** The message last sent to chat, so a missing requirement is reported once. */
    private var warned: String? = null

    override fun onEnable() {
        chest = null
        lastCell = null
        warned = null
        // The handler does nothing until both a player and a level exist, so no check runs outside
        // a world.
        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val level = event.mc.level ?: return@onEvent
            tick(player, level)
        }
    }

    /**
     * Cancels this module's queued placements and forgets the farmed chest. lastCell and minedTick
     * are kept.
     */
    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    private fun release() {
        ActionScheduler.cancel(this)
        chest = null
    }

    private fun tick(player: LocalPlayer, level: Level) {
        // All breaks go through SpeedMine. Without it accepting requests, nothing runs this tick,
        // and the message is sent only once.
        val speedMine = ModuleManager.get<SpeedMine>()
        if (speedMine == null || !speedMine.acceptsRequests()) {
            warn("AutoMine needs SpeedMine on, in Packet mode")
            return
        }

        // A non-null result means a fight. It need not be a Player, which is why Head checks the
        // type separately.
        val engaged = TargetManager.query(
            TargetManager.Filter(range = enemyRange.value, players = true, skipFriends = true, ignoreNaked = ignoreNaked.value)
        )
        // In a fight, Try Crawl goes first and holds Crawl Escape back.
        if (tryCrawl.value && engaged != null && dropToCrawl(player, level, speedMine)) return
        // While Try Crawl is on in a fight, this check is skipped entirely, so it cannot mine the
        // cover Try Crawl dropped you under.
        if (crawlEscape.value && !(tryCrawl.value && engaged != null) && escapeCrawl(player, level, speedMine)) return
        if (face.value && freeFace(player, level, speedMine)) return
        if (untrap.value && engaged != null && untrapRoof(player, level, speedMine)) return
        if (enemyChests.value && engaged != null && mineEnemyChest(player, level, speedMine)) return
        // The order is fixed: each check runs only when every earlier one got no break accepted
        // this tick.
        if (head.value && engaged is Player && openHead(player, level, engaged, speedMine)) return
        // Farming runs last and returns nothing, so it never blocks an earlier check.
        if (farm.value && !(pauseInCombat.value && engaged != null)) farm(player, level, speedMine)
    }

    /**
     * Mine the block that forces you to crawl.
     *
     * With Down, the block under you is tried first, when mining it drops you
     * into a safe hole.
     */
    private fun escapeCrawl(player: LocalPlayer, level: Level, speedMine: SpeedMine): Boolean {
        // Swimming and elytra flight share the crawl pose, so water and flight are excluded to
        // leave only a real crawl.
        if (player.pose != Pose.SWIMMING || player.isInWater || player.isFallFlying) return false
        // For a crawling player at y = 64.0 this is the block at y = 65.
        val above = BlockPos.containing(player.x, player.y + CRAWL_HEAD, player.z)
        if (!solid(level, above)) return false
        if (down.value) {
            val drop = safeDrop(player, level)
            // If SpeedMine refuses the drop, the block above is still tried.
            if (drop != null && speedMine.request(drop)) return true
        }
        if (!player.isWithinBlockInteractionRange(above, 0.0)) return false
        return speedMine.request(above)
    }

    /**
     * The block under you, when mining it drops you into a hole: you stand on a
     * single block, there is a floor under it, and blast-resistant blocks on all
     * four sides of it.
     */
    private fun safeDrop(player: LocalPlayer, level: Level): BlockPos? {
        // With a 0.05 inset on each side, a 0.6-wide box at x 10.2–10.8 becomes 10.25–10.75. Both
        // ends floor to 10, so it is one column. A box at 10.7–11.3 spans two columns and is
        // rejected.
        val box = player.boundingBox.deflate(FOOT_INSET, 0.0, FOOT_INSET)
        if (Mth.floor(box.minX) != Mth.floor(box.maxX) || Mth.floor(box.minZ) != Mth.floor(box.maxZ)) return null
        // Sampling 0.05 below the feet picks the block stood on. At y = 64.0 that is the block at
        // y = 63.
        val below = BlockPos.containing(player.x, player.y - FOOT_INSET, player.z)
        if (!solid(level, below)) return null
        val state = level.getBlockState(below)
        if (!BlockBreaker.isBreakable(state, level, below)) return null
        if (!player.isWithinBlockInteractionRange(below, 0.0)) return null
        // The drop needs a floor to land on.
        if (!solid(level, below.below())) return null
        for (dir in Direction.Plane.HORIZONTAL) {
            // The block that held you down becomes the hole's roof, so only the four sides are
            // checked here.
            if (!Holes.blastResistant(level.getBlockState(below.relative(dir)))) return null
        }
        return below
    }

    /**
     * Mine the block you stand in, so you drop into a crawl beneath the
     * blast-resistant block over it.
     */
    private fun dropToCrawl(player: LocalPlayer, level: Level, speedMine: SpeedMine): Boolean {
        // Only while standing on the ground and not already crawling.
        if (player.pose == Pose.SWIMMING || player.isFallFlying || !player.onGround()) return false
        // Sampling 0.05 up picks the block the feet are inside, even when y sits a hair under a
        // block boundary.
        val feet = BlockPos.containing(player.x, player.y + FOOT_INSET, player.z)
        if (!solid(level, feet)) return false
        val state = level.getBlockState(feet)
        if (!BlockBreaker.isBreakable(state, level, feet)) return false
        // Only with a blast-resistant block overhead.
        if (!Holes.blastResistant(level.getBlockState(feet.above()))) return false
        if (!player.isWithinBlockInteractionRange(feet, 0.0)) return false
        return speedMine.request(feet)
    }

    /** Mine the block your head is stuck in. */
    private fun freeFace(player: LocalPlayer, level: Level, speedMine: SpeedMine): Boolean {
        if (player.pose == Pose.SWIMMING || player.isFallFlying) return false
        val eyes = BlockPos.containing(player.eyePosition)
        if (!solid(level, eyes)) return false
        val state = level.getBlockState(eyes)
        if (!BlockBreaker.isBreakable(state, level, eyes)) return false
        // The block's shape has to actually overlap your hitbox.
        val shape = level.getBlockState(eyes).getCollisionShape(level, eyes)
        // Only the shape's outer bounds are compared with your box, so a partial block counts only
        // when those bounds reach you.
        if (!shape.bounds().move(eyes).intersects(player.boundingBox)) return false
        if (!player.isWithinBlockInteractionRange(eyes, 0.0)) return false
        return speedMine.request(eyes)
    }

    /**
     * Mine the nearest ender chest in reach, skipping the one being farmed and
     * the last farmed cell.
     */
    private fun mineEnemyChest(player: LocalPlayer, level: Level, speedMine: SpeedMine): Boolean {
        val reach = player.blockInteractionRange()
        // The box spans reach in every direction from the eyes, so it covers all candidates. The
        // exact range filter below then drops its corners. The stream reuses one mutable position,
        // hence immutable() before collecting.
        return BlockPos.betweenClosedStream(
            AABB(player.eyePosition, player.eyePosition).inflate(reach)
        )
            .filter { level.getBlockState(it).`is`(Blocks.ENDER_CHEST) && it != chest && it != lastCell }
            .filter { player.isWithinBlockInteractionRange(it, 0.0) }
            .map { it.immutable() }
            .toList()
            .minByOrNull { it.distToCenterSqr(player.x, player.eyeY, player.z) }
            ?.let { return speedMine.request(it) }
        return false
    }

    /**
     * Open an enemy to crystals and anchors.
     *
     * A crawling enemy gets their roof mined, if In Crawl is on. A standing one
     * in an open cell gets the solid block beside their head nearest you mined,
     * else the block over their head.
     */
    private fun openHead(player: LocalPlayer, level: Level, enemy: Player, speedMine: SpeedMine): Boolean {
        if (enemy.pose == Pose.SWIMMING) return inCrawl.value && openCrawlRoof(player, level, enemy, speedMine)
        val feet = enemy.blockPosition()
        // An enemy whose own feet cell is solid is skipped.
        if (solid(level, feet)) return false
        val head = feet.above()
        // Sides nearest your eyes first, the block over the head last.
        for (candidate in Direction.Plane.HORIZONTAL.map { head.relative(it) }
                .sortedBy { it.distToCenterSqr(player.x, player.eyeY, player.z) } + head.above()) {
            if (!solid(level, candidate)) continue
            if (!BlockBreaker.isBreakable(level.getBlockState(candidate), level, candidate)) continue
            if (!player.isWithinBlockInteractionRange(candidate, 0.0)) continue
            // The first usable candidate decides the result. If SpeedMine refuses it, the later
            // candidates are not tried this tick.
            return speedMine.request(candidate)
        }
        return false
    }

    /** Mine the block holding a crawling enemy down, so they stand into reach. */
    private fun openCrawlRoof(player: LocalPlayer, level: Level, enemy: Player, speedMine: SpeedMine): Boolean {
        if (enemy.isInWater || enemy.isFallFlying) return false
        val roof = BlockPos.containing(enemy.x, enemy.y + CRAWL_HEAD, enemy.z)
        if (!solid(level, roof)) return false
        if (!BlockBreaker.isBreakable(level.getBlockState(roof), level, roof)) return false
        if (!player.isWithinBlockInteractionRange(roof, 0.0)) return false
        return speedMine.request(roof)
    }

    /** Mine the block over your head when you are walled in. */
    private fun untrapRoof(player: LocalPlayer, level: Level, speedMine: SpeedMine): Boolean {
        // Leave the roof alone while SelfTrap is on.
        if (ModuleManager.get<SelfTrap>()?.enabled == true) return false
        // Two blocks above the feet cell, just over head height.
        val roof = player.blockPosition().above(2)
        if (!solid(level, roof)) return false
        // Only when all four sides at head height are solid.
        val wall = player.blockPosition().above()
        for (dir in Direction.Plane.HORIZONTAL) {
            if (!solid(level, wall.relative(dir))) return false
        }
        if (!player.isWithinBlockInteractionRange(roof, 0.0)) return false
        return speedMine.request(roof)
    }

    private fun farm(player: LocalPlayer, level: Level, speedMine: SpeedMine) {
        // Once the target is carried, tracking of the farmed chest stops. A chest still standing
        // is left unmined.
        if (carried(player) >= obsidian.value) {
            chest = null
            return
        }
        // A placement of ours is still queued.
        if (ActionScheduler.hasPending(this)) return

        chest?.let { target ->
            val state = level.getBlockState(target)
            when {
                // The chest is in place: mine it.
                state.`is`(Blocks.ENDER_CHEST) && player.isWithinBlockInteractionRange(target, 0.0) -> {
                    // The request result is ignored, so the farm waits on this chest either way.
                    speedMine.request(target)
                    return
                }
                // Still placing, or still mining: wait them out.
                BlockPlacer.awaitingServer(target) || speedMine.isMining(target) -> return
                // Gone: start the clock for its drop.
                else -> {
                    chest = null
                    // minedTick starts at Int.MIN_VALUE / 2, so tickCount - minedTick cannot
                    // overflow before the first chest is mined. At tickCount 0 it is about 1.07e9,
                    // well past the wait.
                    minedTick = player.tickCount
                }
            }
        }
        // Give the obsidian from the last chest time to be picked up before placing another.
        if (player.tickCount - minedTick < PICKUP_WAIT_TICKS && dropsAt(level, lastCell)) return

        val slot = InventoryManager.findHotbarSlot(arrayOf(Items.ENDER_CHEST))
        if (slot == -1) {
            warn("AutoMine: no ender chests in the hotbar")
            return
        }
        // A Silk Touch tool would drop the chest itself instead of obsidian.
        if (silkTouchTool(player)) {
            warn("AutoMine: your best pickaxe has Silk Touch, so ender chests would drop as chests")
            return
        }

        val target = spot(level, player) ?: return
        // With no valid way to place at the cell, nothing is tracked and the next tick tries
        // again.
        val placement = BlockPlacer.resolve(level, player, target) ?: return
        // Clearing the last message lets a later missing requirement be reported again.
        warned = null
        chest = target
        lastCell = target
        // The placement is queued under this module, so hasPending and cancel in release() find
        // it.
        BlockPlacer.submit(this, placement, mode = PlaceMode.STRICT, priority = 2, slot = slot)
    }

    /** A cell to set a chest in: the last one if still usable, else the nearest usable one beside you. */
    private fun spot(level: Level, player: LocalPlayer): BlockPos? {
        // The last farmed cell is reused while it is still usable.
        lastCell?.takeIf { usable(level, player, it) }?.let { return it }
        return player.blockPosition().let { feet ->
            Direction.Plane.HORIZONTAL.map { feet.relative(it) }
                .filter { usable(level, player, it) }
                .minByOrNull { it.distToCenterSqr(player.x, player.eyeY, player.z) }
        }
    }

    /**
     * A cell needs room for the chest, something under it and to be within reach.
     */
    private fun usable(level: Level, player: LocalPlayer, target: BlockPos): Boolean =
        BlockPlacer.canOccupy(level, target) &&
            solid(level, target.below()) &&
            player.isWithinBlockInteractionRange(target, 0.0)

    /**
     * Anything with a collision shape counts, slabs included. Air and blocks you walk through do
     * not.
     */
    private fun solid(level: Level, pos: BlockPos): Boolean =
        !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty

    /** Whether obsidian items lie around the cell. */
    private fun dropsAt(level: Level, cell: BlockPos?): Boolean =
        cell != null && level.getEntitiesOfClass(ItemEntity::class.java, AABB(cell).inflate(DROP_RADIUS))
            .any { it.item.`is`(Items.OBSIDIAN) }

    /** Obsidian carried, offhand included. */
    private fun carried(player: LocalPlayer): Int {
        // Offhand plus main inventory slots 0–35. Armour slots are not counted.
        val inventory = player.inventory
        return (if (player.offhandItem.`is`(Items.OBSIDIAN)) player.offhandItem.count else 0) +
            (0 until MAIN_SLOTS).sumOf { slot ->
                val stack = inventory.getItem(slot)
                if (stack.`is`(Items.OBSIDIAN)) stack.count else 0
            }
    }

    /**
     * Whether the tool that would mine the ender chest has Silk Touch: the best
     * tool slot, or the main hand when there is none.
     */
    private fun silkTouchTool(player: LocalPlayer): Boolean {
        val slot = InventoryManager.findBestToolSlot(Blocks.ENDER_CHEST.defaultBlockState())
        // With no best-tool slot (-1), the main hand is what would mine the chest.
        val stack = if (slot == -1) player.mainHandItem else player.inventory.getItem(slot)
        return stack.enchantments.keySet()
            .any { it.`is`(Enchantments.SILK_TOUCH) }
    }

    private fun warn(message: String) {
        if (warned == message) return
        warned = message
        // §c shows the message in red.
        CommandManager.chat("§c$message")
    }

    private companion object {
        /**
         * The 9 hotbar slots plus the 27 storage slots.
         */
        const val MAIN_SLOTS = 36
        /** Height above the feet of the block that holds a crawling player down. */
        const val CRAWL_HEAD = 1.0
        /** Small inset so positions stay inside the player's footprint. */
        const val FOOT_INSET = 0.05
        /** Ticks to wait for a mined chest's obsidian to be picked up. */
        const val PICKUP_WAIT_TICKS = 30
        /**
         * Added on every side of the cell when looking for dropped obsidian.
         */
        const val DROP_RADIUS = 0.5
    }
}
