package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.misc.VisualRange
import dev.delicate.module.modules.world.AirPlaceModule
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.entity.EntityOffset
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
import dev.delicate.util.Stopwatch
import dev.delicate.util.rotation.RotationManager

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Traps a target in obsidian, head first.
 *
 * The head shape places a cap and a ring at head height. The full shape also
 * rings the block they stand in. A target that is crawling gets boxed in at
 * the height they crawl, lid first.
 */
class AutoTrapModule : Module(
    name = "AutoTrap",
    description = "Traps a target in obsidian, head first",
    category = ModuleCategory.COMBAT,
    keyCode = 0,
) {
    /** The tabs the settings are grouped under. */
    val trapGroup: OptionSetting = pageSetting("Trap", "Place", "Targets", "Misc")

    val shape: OptionSetting = enumSetting(
        "Shape", shapeOptions, 0,
        "Cap and head ring, or a full box including the feet",
    ).visibleIfSetting(trapGroup, "Trap")

    val cap = boolSetting(
        "Cap", "Place the block above their head first", true,
    ).visibleIfSetting(trapGroup, "Trap")

    val range = floatSetting("Range", "How far a target may be", 4.5f, 2f, 6f)
        .visibleIfSetting(trapGroup, "Trap")

    private val crawlTrap = boolSetting(
        "Crawl Trap",
        "A crawling target is boxed in at the height they crawl, lid first: "
            + "with the lid down they cannot stand up",
        true,
    ).visibleIfSetting(trapGroup, "Trap")

    private val predict = boolSetting(
        "Predict", "Trap where the target is about to be rather than where they stand", false,
    ).visibleIfSetting(trapGroup, "Trap")

    private val predictTicks = intSetting("Predict Ticks", "How many ticks ahead", 2, 1, 6)
        .visibleIfSetting(trapGroup, "Trap") { predict.value }

    private val below = boolSetting(
        "Below", "Also fill the block under them, so they cannot dig down and out", false,
    ).visibleIfSetting(trapGroup, "Trap")

    private val antiStep = boolSetting(
        "Anti Step",
        "Also place the block over the cap, so mining the cap alone does not let them jump out",
        false,
    ).visibleIfSetting(trapGroup, "Trap")

    val mode: OptionSetting = enumSetting(
        "Mode", modeOptions, 0, "Strict waits for the turn, Packet does not",
    ).visibleIfSetting(trapGroup, "Place")

    val delay: IntSetting = intSetting("Delay", "Milliseconds between placements", 80, 0, 1000)
        .visibleIfSetting(trapGroup, "Place")

    val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
        .visibleIfSetting(trapGroup, "Place")

    val onlyGrounded = boolSetting(
        "Only Grounded", "Skip targets that are flying or falling, unless AirPlace is on", true,
    ).visibleIfSetting(trapGroup, "Targets")

    val disableWhenDone = boolSetting(
        "Disable When Done", "Turn off once the box is closed", false,
    ).visibleIfSetting(trapGroup, "Targets")

    private val onlyHoled = boolSetting(
        "Only Holed",
        "Only trap a target standing in a hole, who cannot just walk out of it",
        false,
    ).visibleIfSetting(trapGroup, "Targets")

    private val priority: OptionSetting = enumSetting(
        "Priority", listOf("Distance", "Health"), 0, "Which target to trap when several are in range",
    ).visibleIfSetting(trapGroup, "Targets")

    private val ignoreNaked = boolSetting("Ignore Naked", "Leave players wearing no armour alone", false)
        .visibleIfSetting(trapGroup, "Targets")

    private val ignoreCrawl = boolSetting("Ignore Crawl", "Leave a crawling target alone", false)
        .visibleIfSetting(trapGroup, "Targets")

    private val onlyPhased = boolSetting(
        "Only Phased",
        "Only trap a target standing inside a block, phased in or burrowed, who cannot step out of it",
        false,
    ).visibleIfSetting(trapGroup, "Targets")

    /** With no target around, trap a logout spot marked by VisualRange instead. */
    private val logouts = boolSetting(
        "Logouts",
        "With no one else to trap, box in a spot where an enemy logged out, "
            + "as VisualRange marked it, so they log back in trapped. "
            + "Needs VisualRange on with Logout Spots",
        false,
    ).visibleIfSetting(trapGroup, "Targets")

    private val enderChest: BooleanSetting = boolSetting(
        "Ender Chest", "Use ender chests when you run out of obsidian", true,
    ).visibleIfSetting(trapGroup, "Misc")

    private val render: BooleanSetting = boolSetting("Render", "Draw the blocks the trap still needs", true)
        .visibleIfSetting(trapGroup, "Misc")

    private val renderColor: ColorSetting = colorSetting(
        "Render Color", color = ModColor(255, 90, 90, 160),
    ).visibleIfSetting(trapGroup, "Misc") { render.value }

    private val targetTracker = leaveDetector {
        this.trapGroup.selected == "Targets"
    }

    private val delayTimer = Stopwatch()
    /**
     * 11 is one cap, four head sides, four foot sides, one below and one anti step.
     */
    private val trapBlocks = ArrayList<BlockPos>(11) // cap, both rings, below and anti step
    private val predictedPos = EntityOffset()
    private val targetCandidates = ArrayList<LivingEntity>()
    private val logoutSpots = ArrayList<Vec3>()

    override fun onEnable() {
        delayTimer.reset()
        targetTracker.reset()
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            // A non-null result from targetTracker turns the module off before anything is placed
            // this tick.
            if (targetTracker.detect(player) != null) {
                disable()
                return@register
            }
            updateTrap(player, level)
        }
        EventBus.register<WorldRenderEvent>(this) { event ->
            if (event.pipeline != RenderPhase.END_MAIN || !render.value || trapBlocks.isEmpty()) return@register
            // The 0 to 255 alpha becomes 0 to 1, so 160 gives about 0.63.
            val rgb = renderColor.computeColor().rgb
            val alpha = renderColor.computeColor().alpha / 255f
            event.context.submit { builder ->
                for (pos in trapBlocks) {
                    BoxRenderer.renderBox(
                        b = builder,
                        aabb = AABB(pos),
                        rgb = rgb,
                        animFactor = alpha,
                    )
                }
            }
        }
    }

    override fun onDisable() {
        resetState()
    }

    override fun handleEvent(event: GameEventType) {
        resetState()
    }

    /**
     * This releases everything the module holds in the shared helpers. Emptying trapBlocks also
     * stops the box render.
     */
    private fun resetState() {
        CombatTracker.instance.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        HotbarSwitcher.releaseSlot(this)
        trapBlocks.clear()
    }

    private fun updateTrap(player: LocalPlayer, level: Level) {
        val target = findTarget(level)
        // Logout spots are looked at only when no living target qualifies.
        val spot = if (target == null && logouts.value) findLogoutSpot(player) else null
        if (target == null && spot == null) {
            resetState()
            return
        }
        // An airborne target is kept only when AirPlace is present and its canAirPlace() returns
        // true. A missing AirPlace counts as false.
        if (target != null && onlyGrounded.value && !target.onGround()) {
            val airPlace = ModuleRegistry.findModuleByClass(
                AirPlaceModule::class.java
            )
            if (airPlace?.canAirPlace() != true) {
                resetState()
                return
            }
        }
        // spot is non-null here, since the null, null case returned above.
        val center = if (target != null) getTargetPos(target) else BlockPos.containing(spot!!)
        // The hole check applies to logout spots as well as living targets.
        if (onlyHoled.value && !SafeSpots.isFullyEnclosed(level, center)) {
            resetState()
            return
        }
        // A logout spot is never treated as crawling; only a living target can be.
        val crawler = target != null && crawlTrap.value && isCrawling(target)
        collectTrapBlocks(level, player, center, crawler)

        // Empty means every position was filled, out of reach or already claimed, and that is
        // treated as done.
        if (trapBlocks.isEmpty()) {
            resetState()
            if (disableWhenDone.value) disable()
            return
        }

        // Obsidian comes first. Ender chests are a fallback only when that setting is on. A
        // negative slot from findHotbarSlot means the item is not in the hotbar, and that ends the
        // tick.
        val slot = HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN)
            .takeIf { it >= 0 }
            ?: if (enderChest.value) HotbarSwitcher.findHotbarSlot(Items.ENDER_CHEST) else -1
        if (slot < 0) {
            resetState()
            return
        }
        // The delay gates only placement. Target choice and trapBlocks are still rebuilt every
        // tick, so the render keeps up while waiting.
        if (!delayTimer.hasElapsed(delay.value)) return
        placeBlocks(level, player, slot)
    }

    private fun findTarget(level: Level): LivingEntity? {
        // The search reaches 1.5 past Range. Each block is still held to the player's interaction
        // range in addPlaceable.
        val filter = TargetFinder.TargetFilter(
            range = range.value + 1.5f,
            players = true,
            sort = if (priority.value == 1) TargetFinder.SortMode.HEALTH else TargetFinder.SortMode.DISTANCE,
            ignoreNaked = ignoreNaked.value,
        )
        val nearest = TargetFinder.findTarget(filter)
            ?: return null
        // The filter's pick is used when it passes the crawl and phase checks. Otherwise every
        // candidate is checked and re-ranked by the same priority.
        if (isValidTarget(level, nearest)) return nearest
        val player = mc.player ?: return null
        TargetFinder.collectTargets(filter, targetCandidates)
        targetCandidates.removeIf { !isValidTarget(level, it) }
        return if (priority.value == 1) {
            // Health priority counts absorption too, so 10 health plus 4 absorption ranks as 14.
            targetCandidates.minByOrNull { it.health + it.absorptionAmount }
        } else {
            targetCandidates.minByOrNull { player.distanceToSqr(it) }
        }
    }

    private fun isValidTarget(level: Level, entity: LivingEntity): Boolean {
        if (ignoreCrawl.value && isCrawling(entity)) return false
        return !onlyPhased.value || isPhased(level, entity)
    }

    /** Shorter than a block while neither swimming nor gliding. */
    private fun isCrawling(entity: LivingEntity): Boolean =
        entity.bbHeight < 1.0f && !entity.isInWater && !entity.isFallFlying

    /** Whether a thin slice of the target's box just above their feet overlaps a block. */
    private fun isPhased(level: Level, entity: LivingEntity): Boolean {
        val box = entity.boundingBox
        // The slice runs from 0.1 to 0.2 above the feet, across the full width of the box, so any
        // collision there counts as phased.
        val slice = AABB(
            box.minX,
            entity.y + 0.1,
            box.minZ,
            box.maxX,
            entity.y + 0.2,
            box.maxZ,
        )
        return level.getBlockCollisions(entity, slice).iterator().hasNext()
    }

    /** The nearest logout spot VisualRange knows of within reach, if any. */
    private fun findLogoutSpot(player: LocalPlayer): Vec3? {
        val visualRange = ModuleRegistry.findModuleByClass(
            VisualRange::class.java
        ) ?: return null
        visualRange.fillSpotPositions(logoutSpots)
        val reach = range.value + 1.5f
        // Distances are compared squared: Range 4.5 gives reach 6, so a spot up to 36 squared away
        // counts.
        return logoutSpots
            .filter { it.distanceToSqr(player.position()) <= reach * reach }
            .minByOrNull { it.distanceToSqr(player.position()) }
    }

    private fun getTargetPos(entity: LivingEntity): BlockPos {
        // The predicted point is floored to the block that contains it.
        if (!predict.value) return entity.blockPosition()
        MotionPredictor.predictInto(entity, predictTicks.value, predictedPos)
        return BlockPos.containing(
            predictedPos.offsetX,
            predictedPos.offsetY,
            predictedPos.offsetZ,
        )
    }

    private fun collectTrapBlocks(
        level: Level,
        player: LocalPlayer,
        targetPos: BlockPos,
        crawling: Boolean,
    ) {
        trapBlocks.clear()
        // A crawling target is ringed at their own height, a standing one at head height.
        val ringY = if (crawling) targetPos else targetPos.above()
        // A crawler always gets the lid, whatever Cap says, because the lid is what keeps them
        // from standing.
        if (cap.value || crawling) {
            addPlaceable(level, player, ringY.above())
        }
        val sides = listOf(ringY.north(), ringY.south(), ringY.east(), ringY.west())
        // Order in trapBlocks is placement order: cap first, then the sides nearest the player.
        for (side in sides.sortedBy { it.distToCenterSqr(player.x, player.y, player.z) }) {
            addPlaceable(level, player, side)
        }
        // Index 1 is Full. A crawler skips the foot ring because their ring is already at foot
        // height.
        if (shape.value == 1 && !crawling) { // Full
            val positions = listOf(
                targetPos.north(),
                targetPos.south(),
                targetPos.east(),
                targetPos.west(),
            )
            for (foot in positions.sortedBy { it.distToCenterSqr(player.x, player.y, player.z) }) {
                addPlaceable(level, player, foot)
            }
        }
        if (below.value) addPlaceable(level, player, targetPos.below())

        if (antiStep.value) {
            addPlaceable(level, player, ringY.above(2))
        }
    }

    /** Queues a block that has room, is within reach and is not already claimed. */
    private fun addPlaceable(level: Level, player: LocalPlayer, pos: BlockPos) {
        if (!BlockPlacer.isSpaceFree(level, pos)) return
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return
        if (CombatTracker.instance.isPositionTracked(pos)) return
        trapBlocks.add(pos)
    }

    private fun placeBlocks(level: Level, player: LocalPlayer, slot: Int) {
        CombatTracker.instance.track(this, trapBlocks)
        // Placement is found through AirPlace. Without it nothing is placed, though the positions
        // were tracked on the line above.
        val airPlace = ModuleRegistry.findModuleByClass(AirPlaceModule::class.java) ?: return

        // At most one block is started per call. Positions that AirPlace finds no placement for
        // are skipped, and the first one that has a placement ends the loop.
        for (blockPos in trapBlocks) {
            val placement = airPlace.findPlacement(level, player, blockPos) ?: continue
            // Packet places right away inside a temporary slot switch and restarts the delay at
            // once. Strict hands the turn to BlockPlacer and restarts the delay only once the
            // block is placed.
            if (mode.value == 1) { // Packet
                HotbarSwitcher.runInSlotDefault(slot) {
                    BlockPlacer.place(
                        this@AutoTrapModule, placement, InteractionHand.MAIN_HAND, RotationMode.PACKET,
                        rotationTicks = 50,
                        onPlaced = { airPlace.applyPlacement(level, player, placement) },
                    )
                    BlockPlacer.sendCurrentRotation()
                }
                delayTimer.reset()
                return
            }
            // While a scheduled action from this module is still running, no later block is tried
            // either.
            if (ActionScheduler.isScheduled(this)) return
            BlockPlacer.place(
                this, placement, InteractionHand.MAIN_HAND, RotationMode.STRICT,
                rotationTicks = 50, turnSpeed = rotateSpeed.value, switchSlot = slot,
                onPlaced = {
                    delayTimer.reset()
                    airPlace.applyPlacement(level, player, placement)
                },
            )
            return
        }
    }

    private companion object {
        val shapeOptions = listOf("Head", "Full")
        val modeOptions = listOf("Strict", "Packet")
    }
}
