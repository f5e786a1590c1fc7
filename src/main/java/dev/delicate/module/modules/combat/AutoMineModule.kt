package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.ActionScheduler
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BlockInteractor
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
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

class AutoMineModule : Module(
    name = "AutoMine",
    description = "Mines you out of traps, opens enemies up, and farms obsidian from ender chests. Needs SpeedMine in Packet mode",
    category = ModuleCategory.COMBAT,
) {
    private val enemyRange = floatSetting("Enemy Range", "How close an enemy counts as a fight", 8f, 2f, 16f)
    private val ignoreNaked = boolSetting("Ignore Naked", "An enemy wearing no armour does not count as a fight", false)
    private val untrap = boolSetting(
        "Untrap",
        "Mine the block over your head when an enemy has walled and roofed you in",
        true,
    )
    private val crawlEscape = boolSetting(
        "Crawl Escape",
        "When a block over you forces you to crawl, mine it so you can stand, in a fight or out of one",
        true,
    )
    private val down = boolSetting(
        "Down",
        "Crawl Escape mines the block under you instead, when that drops you into a hole: " +
            "a floor below it and blast-proof blocks around it, with the block that held you down for a roof",
        true,
    ).visibleIf { crawlEscape.value }
    private val tryCrawl = boolSetting(
        "Try Crawl",
        "In a fight, stay flat under cover: burrowed with a blast-proof block over your head, " +
            "mine the burrow so you drop into a crawl beneath it, and hold Crawl Escape back until the fight is over",
        false,
    )
    private val face = boolSetting(
        "Face",
        "Mine a block your head is stuck in, as after being pushed into one. Off while you phase on purpose",
        false,
    )
    private val head = boolSetting(
        "Head",
        "In a fight, mine the block at the enemy's head height nearest you, or their roof, so crystals and anchors reach them",
        false,
    )
    private val inCrawl = boolSetting(
        "In Crawl",
        "Also mine the block holding a crawling enemy down, so they stand up into reach",
        false,
    ).visibleIf { head.value }
    private val enemyEChests = boolSetting(
        "Enemy EChests",
        "In a fight, mine ender chests in reach: enemies wall and roof themselves in with them",
        false,
    )
    private val eChestFarm = boolSetting("EChest Farm", "Place ender chests beside you and mine them for obsidian", false)
    private val obsidianLimit = intSetting("Obsidian", "Stop farming once you carry this much obsidian", 64, 8, 576)
        .visibleIf { eChestFarm.value }
    private val pauseInCombat = boolSetting("Pause In Combat", "Hold off farming while an enemy is within Enemy Range", true)
        .visibleIf { eChestFarm.value }

    private var targetPos: BlockPos? = null
    private var farmPos: BlockPos? = null

    // Far in the past, so the drop cooldown starts out expired.
    private var lastFarmTick = -1073741824
    private var lastStatus: String? = null

    override fun onEnable() {
        targetPos = null
        farmPos = null
        lastStatus = null
        EventBus.register(this, MinecraftUpdateEvent::class) { onUpdate(it) }
    }

    override fun onDisable() = resetState()

    /**
     * Any game event cancels this module's scheduled placement and forgets the pending chest.
     * farmPos is kept.
     */
    override fun handleEvent(event: GameEventType) = resetState()

    private fun resetState() {
        ActionScheduler.cancel(this)
        targetPos = null
    }

    private fun onUpdate(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return
        tick(player, level)
    }

    private fun tick(player: LocalPlayer, level: Level) {
        val speedMine = ModuleRegistry.findModuleOfType<SpeedMineModule>()
        if (speedMine == null || !speedMine.isMiningActive) {
            warn("AutoMine needs SpeedMine on, in Packet mode")
            return
        }

        // Passive mobs count too, so a nearby animal can pause farming and enable Untrap and Enemy
        // EChests. Head still needs a Player.
        val enemy = TargetFinder.findTarget(
            TargetFinder.TargetFilter(
                range = enemyRange.value,
                players = true,
                animals = true,
                ignoreNaked = ignoreNaked.value,
            ),
        )
        // Only true with Try Crawl on. With Try Crawl off, a nearby enemy never holds Crawl Escape
        // back.
        val fighting = tryCrawl.value && enemy != null

        // Try Crawl: in a fight, drop out of the burrow into a crawl.
        if (fighting && tryCrawlEscape(player, level, speedMine)) return

        // Crawl Escape is held back while Try Crawl is active in a fight.
        if (crawlEscape.value && !fighting && tryEscapeSwimming(player, level, speedMine)) return

        if (face.value && tryFaceEscape(player, level, speedMine)) return

        if (untrap.value && enemy != null && tryUntrap(player, level, speedMine)) return

        if (enemyEChests.value && enemy != null && tryMineEnderChestInReach(player, level, speedMine)) return

        if (head.value && enemy is Player && tryOpenEnemy(player, level, enemy, speedMine)) return

        if (eChestFarm.value && !(pauseInCombat.value && enemy != null)) {
            farmEnderChests(player, level, speedMine)
        }
    }

    /**
     * Crawl Escape: while crawling on land, mine the solid block one above your feet so you can stand,
     * or with Down, the hole below you first.
     */
    private fun tryEscapeSwimming(player: LocalPlayer, level: Level, speedMine: SpeedMineModule): Boolean {
        // On land the swimming pose means crawling. Water and elytra flight are excluded.
        if (player.pose != Pose.SWIMMING || player.isInWater || player.isFallFlying) return false
        // The block one above the feet is what keeps a crawling player from standing up.
        val pos = BlockPos.containing(player.x, player.y + ONE, player.z)
        if (!isSolid(level, pos)) return false
        // The hole is tried before the block overhead, so the overhead block is mined only when no
        // usable hole is found.
        if (down.value) {
            val below = findHoleBelow(player, level)
            if (below != null && speedMine.tryAddTarget(below)) return true
        }
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        return speedMine.tryAddTarget(pos)
    }

    // The block under you, when you stand within a single column, it can be broken and reached,
    // there is a floor below it and every horizontal neighbour is blast-resistant.
    private fun findHoleBelow(player: LocalPlayer, level: Level): BlockPos? {
        // Shrinking by 0.05 on X and Z lets a box flush with a block edge count as one column. A
        // box at x 9.97..10.57 becomes 10.02..10.52, which is column 10 only.
        val deflated = player.boundingBox.deflate(EDGE_INSET, 0.0, EDGE_INSET)
        if (Mth.floor(deflated.minX) != Mth.floor(deflated.maxX) ||
            Mth.floor(deflated.minZ) != Mth.floor(deflated.maxZ)
        ) return null

        // Feet at y 64.0 probe 63.95, which is block 63, the one under you.
        val hole = BlockPos.containing(player.x, player.y - EDGE_INSET, player.z)
        if (!isSolid(level, hole)) return null
        if (!BlockInteractor.isBreakableState(level.getBlockState(hole), level, hole)) return null
        if (!player.isWithinBlockInteractionRange(hole, 0.0)) return null

        val floor = hole.below()
        if (!isSolid(level, floor)) return null
        // These are the walls around you once you drop into the hole.
        if (Direction.Plane.HORIZONTAL.any { !SafeSpots.isBlastResistant(level.getBlockState(hole.relative(it))) }) return null
        return hole
    }

    /**
     * Try Crawl: standing on the ground inside a burrow block with a blast-resistant block above it,
     * mine the burrow so you drop into a crawl beneath the cover.
     */
    private fun tryCrawlEscape(player: LocalPlayer, level: Level, speedMine: SpeedMineModule): Boolean {
        if (player.pose == Pose.SWIMMING || player.isFallFlying || !player.onGround()) return false

        // Feet at y 64.0 probe 64.05, which is the block your feet stand inside, the burrow.
        val pos = BlockPos.containing(player.x, player.y + EDGE_INSET, player.z)
        if (!isSolid(level, pos)) return false
        if (!BlockInteractor.isBreakableState(level.getBlockState(pos), level, pos)) return false

        // With the burrow mined, this cover leaves a one-block gap that forces a crawl.
        if (!SafeSpots.isBlastResistant(level.getBlockState(pos.above()))) return false
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        return speedMine.tryAddTarget(pos)
    }

    /** Face: mine the block at your eyes when its collision box overlaps your hitbox. */
    private fun tryFaceEscape(player: LocalPlayer, level: Level, speedMine: SpeedMineModule): Boolean {
        if (player.pose == Pose.SWIMMING || player.isFallFlying) return false
        val pos = BlockPos.containing(player.eyePosition)
        if (!isSolid(level, pos)) return false
        if (!BlockInteractor.isBreakableState(level.getBlockState(pos), level, pos)) return false

        val shape = level.getBlockState(pos).getCollisionShape(level, pos)
        // The collision shape is reduced to its overall box, so only a block whose box reaches
        // into your hitbox counts.
        if (!shape.bounds().move(pos).intersects(player.boundingBox)) return false

        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        return speedMine.tryAddTarget(pos)
    }

    /** Enemy EChests: mine the nearest ender chest in reach that was not placed for farming. */
    private fun tryMineEnderChestInReach(
        player: LocalPlayer,
        level: Level,
        speedMine: SpeedMineModule,
    ): Boolean {
        val reach = player.blockInteractionRange()
        // This scans a cube of twice the reach around the eyes. The stream yields one mutable
        // position, so each match is copied with immutable() before it is collected.
        val chest = BlockPos.betweenClosedStream(AABB(player.eyePosition, player.eyePosition).inflate(reach))
            .filter { isFarmableChest(level, it) }
            .filter { isInReach(player, it) }
            .map { it.immutable() }
            .toList()
            .minByOrNull { it.distToCenterSqr(player.x, player.eyeY, player.z) }
            ?: return false
        return speedMine.tryAddTarget(chest)
    }

    /**
     * Head: mine a block beside the enemy's head, nearest first, or their roof. Nothing is done while
     * their feet are inside a solid block; a crawling enemy is handled by In Crawl.
     */
    private fun tryOpenEnemy(
        player: LocalPlayer,
        level: Level,
        enemy: Player,
        speedMine: SpeedMineModule,
    ): Boolean {
        // A crawling enemy never falls through to the side and roof checks.
        if (enemy.pose == Pose.SWIMMING) return inCrawl.value && tryMineSwimmingEnemy(player, level, enemy, speedMine)

        val feet = enemy.blockPosition()
        // Nothing is mined while the enemy's feet are inside a solid block.
        if (isSolid(level, feet)) return false
        val head = feet.above()
        fun open(pos: BlockPos): Boolean = isSolid(level, pos) &&
            BlockInteractor.isBreakableState(level.getBlockState(pos), level, pos) &&
            player.isWithinBlockInteractionRange(pos, 0.0)

        // Sides nearest to you first, the roof last.
        val openings = Direction.Plane.HORIZONTAL
            .map { head.relative(it) }
            .sortedWith(DistanceComparator(player))
            .plus(head.above())

        val pos = openings.firstOrNull(::open) ?: return false
        return speedMine.tryAddTarget(pos)
    }

    /** In Crawl: mine the block one above a crawling enemy's feet so they stand up. */
    private fun tryMineSwimmingEnemy(
        player: LocalPlayer,
        level: Level,
        enemy: Player,
        speedMine: SpeedMineModule,
    ): Boolean {
        if (enemy.isInWater || enemy.isFallFlying) return false

        val pos = BlockPos.containing(enemy.x, enemy.y + ONE, enemy.z)
        if (!isSolid(level, pos)) return false
        if (!BlockInteractor.isBreakableState(level.getBlockState(pos), level, pos)) return false
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return false
        return speedMine.tryAddTarget(pos)
    }

    private fun tryUntrap(player: LocalPlayer, level: Level, speedMine: SpeedMineModule): Boolean {
        // Skipped while SelfTrap is enabled.
        val selfTrap = ModuleRegistry.findModuleOfType<SelfTrapModule>()
        // Untrap would otherwise mine the roof that SelfTrap builds.
        if (selfTrap?.isEnabled == true) return false

        // The block above your head.
        val body = player.blockPosition().above()
        val over = body.above()
        if (!isSolid(level, over)) return false
        // Walled in as well as roofed. A ceiling with a way out is not a trap.
        if (Direction.Plane.HORIZONTAL.any { !isSolid(level, body.relative(it)) }) return false
        if (!player.isWithinBlockInteractionRange(over, 0.0)) return false
        return speedMine.tryAddTarget(over)
    }

    private fun farmEnderChests(
        player: LocalPlayer,
        level: Level,
        speedMine: SpeedMineModule,
    ) {
        // Reaching the limit drops the pending chest. farmPos stays, so Enemy EChests still skips
        // a chest left there.
        if (countObsidian(player) >= obsidianLimit.value) {
            targetPos = null
            return
        }

        // Wait until a scheduled placement has finished.
        if (ActionScheduler.isScheduled(this)) return

        // A chest present and in reach is re-queued every tick. An unconfirmed placement, or a
        // block SpeedMine is still on, means wait. Anything else means the chest is gone.
        targetPos?.let { pending ->
            when {
                level.getBlockState(pending).`is`(Blocks.ENDER_CHEST) && player.isWithinBlockInteractionRange(pending, 0.0) -> {
                    speedMine.tryAddTarget(pending)
                    return
                }
                BlockPlacer.awaitingServer(pending) -> return
                speedMine.isTargetingPos(pending) -> return
                else -> {
                    // The chest is gone: forget it and start the drop cooldown.
                    targetPos = null
                    // The drop cooldown starts when the chest is found missing, not when the
                    // mining started.
                    lastFarmTick = player.tickCount
                }
            }
        }

        // Shortly after a chest was broken, wait while its obsidian still lies on the ground.
        if (player.tickCount - lastFarmTick < FARM_COOLDOWN_TICKS && hasDroppedObsidian(level, farmPos)) return

        val slot = HotbarSwitcher.findHotbarSlot(Items.ENDER_CHEST)
        if (slot == -1) {
            warn("AutoMine: no ender chests in the hotbar")
            return
        }

        // Silk Touch would drop the chest instead of obsidian.
        if (hasSilkTouchPickaxe(player)) {
            warn("AutoMine: your best pickaxe has Silk Touch, so ender chests would drop as chests")
            return
        }

        // Without a spot or a placement, nothing is tracked and the attempt repeats next tick.
        val spot = findFarmSpot(level, player) ?: return
        val placement = BlockPlacer.findPlacement(level, player, spot) ?: return

        lastStatus = null
        // targetPos is the chest being worked. farmPos outlives it for the drop check, spot reuse
        // and chest exclusion.
        targetPos = spot
        farmPos = spot
        BlockPlacer.place(
            module = this,
            placement = placement,
            rotationMode = RotationMode.STRICT,
            priority = 2,
            switchSlot = slot,
        )
    }

    /** The last farm spot if still usable, else the free tile beside you with solid ground under it, nearest your eyes. */
    private fun findFarmSpot(level: Level, player: LocalPlayer): BlockPos? {
        // Reusing the last spot keeps every drop in one place for the drop check.
        farmPos?.let { if (isFarmSpot(level, player, it)) return it }
        val start = player.blockPosition()
        return Direction.Plane.HORIZONTAL
            .map { start.relative(it) }
            .filter { isFarmSpot(level, player, it) }
            .minByOrNull { it.distToCenterSqr(player.x, player.eyeY, player.z) }
    }

    private fun isFarmSpot(level: Level, player: LocalPlayer, pos: BlockPos): Boolean =
        BlockPlacer.isSpaceFree(level, pos) &&
            isSolid(level, pos.below()) &&
            player.isWithinBlockInteractionRange(pos, 0.0)

    private fun isInReach(player: LocalPlayer, pos: BlockPos): Boolean = player.isWithinBlockInteractionRange(pos, 0.0)

    private fun isSolid(level: Level, pos: BlockPos): Boolean =
        !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty

    /** An ender chest at neither of the positions tracked for farming. */
    private fun isFarmableChest(level: Level, pos: BlockPos): Boolean =
        level.getBlockState(pos).`is`(Blocks.ENDER_CHEST) && pos != targetPos && pos != farmPos

    /** Whether an obsidian item entity lies near [spot]; false when there is no spot. */
    private fun hasDroppedObsidian(level: Level, spot: BlockPos?): Boolean {
        if (spot == null) return false
        return level.getEntitiesOfClass(ItemEntity::class.java, AABB(spot).inflate(ITEM_SEARCH_RADIUS))
            .any { it.item.`is`(Items.OBSIDIAN) }
    }

    private fun countObsidian(player: LocalPlayer): Int {
        val inv = player.inventory
        // This counts the offhand plus main slots 0 to 35. Armour slots are not counted.
        var total = if (player.offhandItem.`is`(Items.OBSIDIAN)) player.offhandItem.count else 0
        for (slot in 0 until INVENTORY_SIZE) {
            val stack = inv.getItem(slot)
            if (stack.`is`(Items.OBSIDIAN)) total += stack.count
        }
        return total
    }

    private fun hasSilkTouchPickaxe(player: LocalPlayer): Boolean {
        val slot = HotbarSwitcher.findBestToolSlot(Blocks.ENDER_CHEST.defaultBlockState())
        // Without a suitable tool in the inventory, the item in the main hand is checked instead.
        val held = if (slot == -1) player.mainHandItem else player.inventory.getItem(slot)
        return held.enchantments.keySet().any { it.`is`(Enchantments.SILK_TOUCH) }
    }

    private fun warn(message: String) {
        // A message repeats only after a different one is shown. Clearing lastStatus on enable or
        // on placement lets the same warning show again.
        if (lastStatus == message) return
        lastStatus = message
        CommandManager.sendChatMessage("§c$message")
    }

    /**
     * Ordering is by squared distance from each block's centre to your eye position.
     */
    private inner class DistanceComparator(private val player: LocalPlayer) : Comparator<BlockPos> {
        override fun compare(a: BlockPos, b: BlockPos): Int =
            compareValues(a.distToCenterSqr(player.x, player.eyeY, player.z), b.distToCenterSqr(player.x, player.eyeY, player.z))
    }

    private companion object {
        const val INVENTORY_SIZE = 36
        const val ONE = 1.0

        const val FARM_COOLDOWN_TICKS = 30
        const val ITEM_SEARCH_RADIUS = 0.5

        /** Small offset used to shrink the hitbox and to probe just above or below the feet. */
        const val EDGE_INSET = 0.05
    }
}
