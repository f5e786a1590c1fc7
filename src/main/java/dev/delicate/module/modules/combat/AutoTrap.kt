package dev.delicate.module.modules.combat

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.misc.VisualRange
import dev.delicate.module.modules.world.AirPlace
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.BoxStyle
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
import dev.delicate.util.combat.CombatCoordinator
import dev.delicate.util.combat.Holes
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.entity.EntityTracker
import dev.delicate.util.entity.MotionPrediction
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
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
 * Traps a target head-first in obsidian.
 *
 * Two shapes. [shape] `Head` places the cap and the head ring; `Full` adds the feet ring too,
 * boxing the body. [cap] places the block above the head before the walls.
 *
 * A crawling target is boxed in at the height they crawl, lid first. With [predict] the box is
 * built where the target is about to be rather than where they stand.
 *
 * [below] also fills the block they stand on, and [antiStep] the block over the cap.
 *
 * Crystal space is never filled.
 */
class AutoTrap : Module(
    "AutoTrap",
    "Traps a target in obsidian, head first",
    Category.COMBAT,
    0,
) {

    val page = pages(PAGE_TRAP, PAGE_PLACE, PAGE_TARGETS, PAGE_MISC)

    val shape = enum("Shape", SHAPES, SHAPE_HEAD, "Cap and head ring, or a full box including the feet")
        .on(page, PAGE_TRAP)

    val cap = bool("Cap", "Place the block above their head first", true).on(page, PAGE_TRAP)

    val range = float("Range", "How far a target may be", 4.5f, 2f, 6f).on(page, PAGE_TRAP)

    private val crawlTrap = bool(
        "Crawl Trap",
        "A crawling target is boxed in at the height they crawl, lid first: with the lid down they cannot stand up",
        true,
    ).on(page, PAGE_TRAP)

    private val predict = bool("Predict", "Trap where the target is about to be rather than where they stand", false)
        .on(page, PAGE_TRAP)
    private val predictTicks = int("Predict Ticks", "How many ticks ahead", 2, 1, 6)
        .on(page, PAGE_TRAP) { predict.value }

    private val below = bool("Below", "Also fill the block under them, so they cannot dig down and out", false)
        .on(page, PAGE_TRAP)

    private val antiStep = bool(
        "Anti Step",
        "Also place the block over the cap, so mining the cap alone does not let them jump out",
        false,
    ).on(page, PAGE_TRAP)

    /** Strict waits for the turn; Packet places without waiting. */
    val mode = enum("Mode", MODES, 0, "Strict waits for the turn, Packet does not").on(page, PAGE_PLACE)

    /** Minimum spacing between placements. */
    val delay = int("Delay", "Milliseconds between placements", 80, 0, 1_000).on(page, PAGE_PLACE)

    /** Degrees per tick the head may turn while aiming. */
    val rotationSpeed = float("Rotate Speed", "Degrees per tick while aiming", 175f, 20f, 180f)
        .on(page, PAGE_PLACE)

    val onlyGrounded = bool(
        "Only Grounded",
        "Skip targets that are flying or falling, unless AirPlace is on",
        true,
    ).on(page, PAGE_TARGETS)

    val disableWhenDone = bool("Disable When Done", "Turn off once the box is closed", false)
        .on(page, PAGE_TARGETS)

    private val onlyHoled = bool(
        "Only Holed",
        "Only trap a target standing in a hole, who cannot just walk out of it",
        false,
    ).on(page, PAGE_TARGETS)

    private val priority = enum("Priority", listOf("Distance", "Health"), 0, "Which target to trap when several are in range")
        .on(page, PAGE_TARGETS)

    private val ignoreNaked = bool(
        "Ignore Naked",
        "Leave players wearing no armour alone",
        false,
    ).on(page, PAGE_TARGETS)

    private val ignoreCrawl = bool("Ignore Crawl", "Leave a crawling target alone", false)
        .on(page, PAGE_TARGETS)

    private val onlyPhased = bool(
        "Only Phased",
        "Only trap a target standing inside a block, phased in or burrowed, who cannot step out of it",
        false,
    ).on(page, PAGE_TARGETS)

    private val logouts = bool(
        "Logouts",
        "With no one else to trap, box in a spot where an enemy logged out, as VisualRange marked it, " +
            "so they log back in trapped. Needs VisualRange on with Logout Spots",
        false,
    ).on(page, PAGE_TARGETS)

    /** What to keep filling the box from once the obsidian runs out. */
    private val enderChest = bool("Ender Chest", "Use ender chests when you run out of obsidian", true)
        .on(page, PAGE_MISC)

    private val render = bool("Render", "Draw the blocks the trap still needs", true).on(page, PAGE_MISC)
    private val renderColor = color("Render Color", default = ModColor(255, 90, 90, 160))
        .on(page, PAGE_MISC) { render.value }

    /**
     * Its settings show on the Targets page.
     */
    private val autoDisable = disableTriggers { page.current == PAGE_TARGETS }

    private val timer = Timer()
    /**
     * Capacity 11 fits the largest box: cap 1, head ring 4, feet ring 4, below 1 and anti-step 1.
     */
    private val missing = ArrayList<BlockPos>(11)
    private val prediction = MotionPrediction()
    private val candidates = ArrayList<LivingEntity>()
    private val logoutSpots = ArrayList<Vec3>()

    override fun onEnable() {
        timer.reset()
        autoDisable.arm()
        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val world = event.mc.level ?: return@onEvent
            // A non-null result means a disable trigger fired.
            if (autoDisable.check(player) != null) {
                disable()
                return@onEvent
            }
            tick(player, world)
        }
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.END_MAIN || !render.value || missing.isEmpty()) return@onEvent
            val rgb = renderColor.value.rgb
            // Alpha 160 becomes about 0.63.
            val alpha = renderColor.value.a / 255f
            event.ctx.draw {
                for (pos in missing) {
                    BoxStyle.draw(this, AABB(pos), rgb, alpha)
                }
            }
        }
    }

    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    /**
     * Hands back every claim this module holds, and clearing the list stops stale boxes being
     * drawn.
     */
    private fun release() {
        CombatCoordinator.release(this)
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        InventoryManager.releaseServerSlot(this)
        missing.clear()
    }

    private fun tick(player: LocalPlayer, world: Level) {
        // No one to trap is a reason to idle, not to stop.
        val target = pickTarget(world)
        // With no target, fall back to a logout spot.
        val logout = if (target == null && logouts.value) nearestLogout(player) else null
        // With nothing to trap, claims are given up so other modules can rotate and place.
        if (target == null && logout == null) {
            release()
            return
        }
        // Airborne targets are skipped unless AirPlace is available.
        if (target != null && onlyGrounded.value && !target.onGround()) {
            val airPlace = ModuleManager.get<AirPlace>()
            // A missing AirPlace counts as unavailable.
            if (airPlace?.available() != true) {
                release()
                return
            }
        }

        // Reached with a null target only when a logout spot was found, since both being null
        // returned above.
        val feet = if (target != null) feetOf(target) else BlockPos.containing(logout!!)
        // Applies to logout spots as well as live targets.
        if (onlyHoled.value && !Holes.isHole(world, feet)) {
            release()
            return
        }
        // A logout spot is never treated as crawling, so it always gets the standing box.
        val crawling = target != null && crawlTrap.value && crawls(target)
        collectMissing(world, player, feet, crawling)
        // Empty also when every remaining spot is out of reach or crystal space, so Disable When
        // Done can fire before the box is closed.
        if (missing.isEmpty()) {
            release()
            if (disableWhenDone.value) disable()
            return
        }

        // Ender chests are used only when no obsidian is in the hotbar; a negative slot means none
        // was found.
        val slot = InventoryManager.findHotbarSlot(Items.OBSIDIAN).takeIf { it >= 0 }
            ?: if (enderChest.value) InventoryManager.findHotbarSlot(Items.ENDER_CHEST) else -1
        if (slot < 0) {
            release()
            return
        }
        // Checked after collecting, so the render keeps showing what is missing while the delay
        // runs.
        if (!timer.passed(delay.value)) return
        place(world, player, slot)
    }

    private fun pickTarget(world: Level): LivingEntity? {
        // Slightly past range, so a target at the edge stays selected.
        val filter = TargetManager.Filter(
            range = range.value + 1.5f,
            visible = true,
            playersOnly = true,
            sort = if (priority.value == 1) TargetManager.Sort.HEALTH else TargetManager.Sort.DISTANCE,
            excludeNaked = ignoreNaked.value,
        )
        // The shared target is preferred so modules agree on whom to fight.
        val first = TargetManager.queryShared(filter) ?: return null
        if (suits(world, first)) return first

        // The shared target does not suit; fall back to the best of the rest.
        val player = mc.player ?: return null
        TargetManager.queryAll(filter, candidates)
        candidates.removeIf { !suits(world, it) }
        // Health picks the lowest health plus absorption; Distance picks the nearest. Both give
        // null when nothing suits.
        return if (priority.value == 1) candidates.minByOrNull { it.health + it.absorptionAmount }
        else candidates.minByOrNull { player.distanceToSqr(it) }
    }

    private fun suits(world: Level, target: LivingEntity): Boolean {
        if (ignoreCrawl.value && crawls(target)) return false
        if (onlyPhased.value && !phased(world, target)) return false
        return true
    }

    /** A target shorter than a block, neither in water nor gliding, is crawling. */
    private fun crawls(target: LivingEntity): Boolean =
        target.bbHeight < CRAWL_HEIGHT && !target.isInWater() && !target.isFallFlying()

    /** Whether a block collides with a thin slice just above the target's feet. */
    private fun phased(world: Level, target: LivingEntity): Boolean {
        val box = target.boundingBox
        // A slice from 0.1 to 0.2 above the feet never touches the floor block; at y = 64.0 it
        // spans 64.1 to 64.2, clear of the floor's top face at 64.0.
        val probe = AABB(box.minX, target.y + PHASE_PROBE, box.minZ, box.maxX, target.y + PHASE_PROBE * 2, box.maxZ)
        return world.getBlockCollisions(target, probe).iterator().hasNext()
    }

    /** The nearest enemy logout spot VisualRange reports within range. */
    private fun nearestLogout(player: LocalPlayer): Vec3? {
        val visualRange = ModuleManager.get<VisualRange>() ?: return null
        visualRange.enemyLogouts(logoutSpots)
        // Compared squared: with Range 4.5 the reach is 6.0, so a spot counts within 36.
        val reach = range.value + 1.5f
        return logoutSpots
            .filter { it.distanceToSqr(player.position()) <= reach * reach }
            .minByOrNull { it.distanceToSqr(player.position()) }
    }

    private fun feetOf(target: LivingEntity): BlockPos {
        if (!predict.value) return target.blockPosition()
        EntityTracker.predictInto(target, predictTicks.value, prediction)
        // The predicted position is floored to the block containing it.
        return BlockPos.containing(prediction.x, prediction.y, prediction.z)
    }

    /** Rebuilds [missing]: cap first, then the head ring nearest first, then the feet ring, below and anti-step. */
    private fun collectMissing(world: Level, player: LocalPlayer, feet: BlockPos, crawling: Boolean) {
        missing.clear()
        // A crawler's head is where their feet are, with the lid above it: the box is one block tall.
        val head = if (crawling) feet else feet.above()

        // Cap first; a crawler always gets the lid.
        if (cap.value || crawling) add(world, player, head.above())
        // Nearest side first.
        val ring = listOf(head.north(), head.south(), head.east(), head.west())
        // Sorted by squared distance from the player to each block's centre.
        ring.sortedBy { it.distToCenterSqr(player.x, player.y, player.z) }.forEach { add(world, player, it) }
        // A crawler's feet ring would repeat the head ring, so it is skipped.
        if (shape.value == SHAPE_FULL && !crawling) {
            listOf(feet.north(), feet.south(), feet.east(), feet.west())
                .sortedBy { it.distToCenterSqr(player.x, player.y, player.z) }
                .forEach { add(world, player, it) }
        }
        if (below.value) add(world, player, feet.below())
        // Two above the head is one above the cap.
        if (antiStep.value) add(world, player, head.above(2))
    }

    private fun add(world: Level, player: LocalPlayer, pos: BlockPos) {
        // A spot already filled, out of reach or kept for crystals is left out, so it is neither
        // placed nor drawn.
        if (!BlockPlacer.canOccupy(world, pos)) return
        // No margin beyond the normal interaction range.
        if (!player.isWithinBlockInteractionRange(pos, 0.0)) return
        if (CombatCoordinator.isCrystalSpace(pos)) return
        missing.add(pos)
    }

    private fun place(world: Level, player: LocalPlayer, slot: Int) {
        // Every missing spot is claimed each placing tick, so other modules see the whole box as
        // taken.
        CombatCoordinator.reserve(this, missing)
        // Without AirPlace no click can be worked out, so nothing is placed.
        val plane = ModuleManager.get<AirPlace>() ?: return
        for (pos in missing) {
            // A spot with no click is skipped and the next one tried.
            val click = plane.clickFor(world, player, pos) ?: continue
            // Either mode places at most one block per tick.
            if (mode.value == MODE_PACKET) {
                InventoryManager.withSlot(slot) {
                    BlockPlacer.submit(this, click, InteractionHand.MAIN_HAND,
                        placeWith = PlaceMode.PACKET, priority = ROTATION_PRIORITY,
                        onPurposeSend = { plane.sent(world, player, click) })
                    BlockPlacer.restoreLook()
                }
                // Packet mode never waits for a turn, so the spacing starts at once.
                timer.reset()
                return
            }
            // Strict submits nothing while an earlier action of this module is still queued.
            if (ActionScheduler.hasPending(this)) return
            BlockPlacer.submit(this, click, InteractionHand.MAIN_HAND,
                placeWith = PlaceMode.STRICT, priority = ROTATION_PRIORITY,
                rotationSpeed = rotationSpeed.value, hotbarSlot = slot,
                // Spacing is measured from the send.
                onPurposeSend = { timer.reset(); plane.sent(world, player, click) })
            return
        }
    }

    private companion object {
        const val PAGE_TRAP = "Trap"
        const val PAGE_PLACE = "Place"
        const val PAGE_TARGETS = "Targets"
        const val PAGE_MISC = "Misc"

        val SHAPES = listOf("Head", "Full")
        const val SHAPE_HEAD = 0
        const val SHAPE_FULL = 1

        val MODES = listOf("Strict", "Packet")
        const val MODE_PACKET = 1

        /** Priority of this module's placements. */
        const val ROTATION_PRIORITY = 50

        /** Bounding box height below which a target counts as crawling. */
        const val CRAWL_HEIGHT = 1.0f

        /** Slack added to range when looking for targets. */
        const val REACH_SLACK = 1.5f

        /** How far up from the feet the phase probe starts, in blocks. */
        const val PHASE_PROBE = 0.1
    }
}
