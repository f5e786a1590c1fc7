package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.BoxRenderer
import dev.delicate.render.RenderPhase
import dev.delicate.render.submit
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.AttackHelper
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementFinder
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.piston.PistonBaseBlock
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import net.minecraft.world.phys.AABB

/**
 * Fires a piston into a holed enemy's head space.
 *
 * The piston goes beside the block above their feet, facing it, and a redstone
 * block powers it. Where there is room the target is shoved out; where there is
 * not, the piston head only forces them to crawl. [mode] decides whether a side
 * without that room is still used.
 */
class PusherModule : Module(
    name = "Pusher",
    description = "Fires a piston into a holed enemy's head space: shoves them out where there is room, else forces them to crawl",
    category = ModuleCategory.COMBAT,
) {

    private val tab = pageSetting(TAB_TARGET, TAB_PLACE, TAB_RENDER)

    private val range by floatSetting("Range", "How far a target may be", 5.0f, 2.0f, 7.0f)
        .visibleIfSetting(tab, TAB_TARGET)
    private val onlyHoled by boolSetting("Only Holed", "Only go for a target standing in a hole", true)
        .visibleIfSetting(tab, TAB_TARGET)
    private val ignoreNakeds by boolSetting("Ignore Nakeds", "Skip players wearing no armour", true)
        .visibleIfSetting(tab, TAB_TARGET)
    private val fakePlayers by boolSetting("Fake Players", "Also go for practice dummies", false)
        .visibleIfSetting(tab, TAB_TARGET)

    /**
     * Compared by index: 0 is Lock, 1 is Push Out.
     */
    private val mode by enumSetting(
        "Mode", listOf(MODE_LOCK, MODE_PUSH_OUT), 0,
        "Lock: any side whose piston fills their head space, shoving them out where it can and forcing a crawl where it cannot. " +
            "Push Out: only a side with room to shove them a block out",
    ).visibleIfSetting(tab, TAB_TARGET)
    private val autoDisable by boolSetting("Auto Disable", "Switch off once the target's head space is blocked", true)
        .visibleIfSetting(tab, TAB_TARGET)

    /**
     * Compared by index: 0 is Power First, 1 is Piston First.
     */
    private val order by enumSetting(
        "Order", listOf(ORDER_POWER_FIRST, ORDER_PISTON_FIRST), 0,
        "Power First: the redstone block goes down first, so the piston fires the tick it lands. " +
            "Piston First: the piston goes down first and is powered after",
    ).visibleIfSetting(tab, TAB_PLACE)
    private val delay by intSetting("Delay", "Milliseconds between placements", DEFAULT_DELAY, 0, 500)
        .visibleIfSetting(tab, TAB_PLACE)
    private val rotateSpeed by floatSetting("Rotate Speed", "Degrees per tick while aiming", 180.0f, 20.0f, 180.0f)
        .visibleIfSetting(tab, TAB_PLACE)
    private val raytrace by boolSetting(
        "Raytrace",
        "Only click points the eye sees with nothing in the way, for servers that check it",
        false,
    ).visibleIfSetting(tab, TAB_PLACE)

    private val render by boolSetting("Render", "Draw where the piston and its power go", true)
        .visibleIfSetting(tab, TAB_RENDER)
    private val renderColor = colorSetting("Render Color", default = ModColor(255, 170, 60, 160))
        .visibleIfSetting(tab, TAB_RENDER) { render }

    private val timer = Stopwatch()
    private var target: LivingEntity? = null

    /** The side chosen for the current target, kept while it still gives a plan. */
    private var pistonDirection: Direction? = null

    /**
     * Holds the piston spot first, then the power spot if one was found.
     */
    private val plannedPositions = ArrayList<BlockPos>(2)

    override val modeInfo: String? get() = target?.getName()?.string

    override fun onEnable() {
        timer.reset()
        onEvent<MinecraftUpdateEvent> { event ->
            val mc = event.client
            val player = mc.player ?: return@onEvent
            val level = mc.level ?: return@onEvent
            tickPusher(player, level)
        }
        onEvent<WorldRenderEvent> { event ->
            if (event.pipeline != RenderPhase.END_MAIN) return@onEvent
            if (!render || plannedPositions.isEmpty()) return@onEvent
            val color = renderColor.computeColor().rgb
            val alpha = renderColor.computeColor().alpha / 255f
            event.context.submit { batch ->
                for (pos in plannedPositions) {
                    BoxRenderer.renderBox(batch, AABB(pos), color, alpha)
                }
            }
        }
    }

    override fun onDisable() = release()

    override fun handleEvent(event: GameEventType) = release()

    /**
     * Drops every claim this module holds: tracked spots, rotation, scheduled actions and the
     * current plan.
     */
    private fun release() {
        CombatTracker.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        target = null
        pistonDirection = null
        plannedPositions.clear()
    }

    private fun tickPusher(player: LocalPlayer, level: Level) {
        val filter = TargetFinder.TargetFilter(
            range = range,
            fakePlayers = fakePlayers,
            ignoreNaked = ignoreNakeds,
        )
        val found = TargetFinder.findPreferredTarget(filter, target, 0.0)
        // An airborne target ends the attempt and clears every claim.
        if (found == null || !found.onGround()) {
            release()
            return
        }
        // A new target drops the side chosen for the old one.
        if (found !== target) pistonDirection = null
        target = found

        val feet = found.blockPosition()
        val head = feet.above()

        // The push worked: their head space holds the piston. Nothing left to do.
        if (isHeadSpaceBlocked(level, found, head)) {
            RotationManager.removeTarget(this)
            plannedPositions.clear()
            if (autoDisable) disable()
            return
        }

        if (onlyHoled && !SafeSpots.isFullyEnclosed(level, feet)) {
            release()
            return
        }
        // Something other than a piston already fills their head space; nothing to plan.
        if (!level.getBlockState(head).isAir) {
            release()
            return
        }

        val pistonSlot = HotbarSwitcher.findHotbarSlot(Items.PISTON, Items.STICKY_PISTON)
        val redstoneSlot = HotbarSwitcher.findHotbarSlot(Items.REDSTONE_BLOCK)
        // A negative slot means none of those items is in the hotbar.
        if (pistonSlot < 0 || redstoneSlot < 0) {
            release()
            return
        }

        // Planning comes before the placement cooldown.
        val plan = findPlan(level, player, feet, head)
        if (plan == null) {
            release()
            // Keep the target for the next search and the display name.
            target = found
            return
        }
        pistonDirection = plan.side

        plannedPositions.clear()
        plannedPositions.add(plan.pos)
        plan.powerSpot?.let { plannedPositions.add(it.pos) }
        CombatTracker.track(this, plannedPositions)

        // A placement still waiting in the scheduler blocks any new one.
        if (ActionScheduler.isScheduled(this)) return
        if (!timer.hasElapsed(delay)) return

        val pistonState = level.getBlockState(plan.pos)
        val placed = pistonState.block is PistonBaseBlock
        val powered = isPoweredNear(level, plan.pos, head)

        // The branches run in Power First vs Piston First order. With Piston First the piston goes
        // down first, and on a later tick the first branch powers it. With Power First the
        // redstone block goes down first, and once it powers the spot the last branch places the
        // piston.
        when {
            // A piston already holds the side: power it, or wait once it is powered.
            placed && !powered -> placeRedstone(plan, redstoneSlot)
            placed -> Unit
            order == 0 && !powered -> placeRedstone(plan, redstoneSlot)
            else -> aimAndPlacePiston(player, plan, pistonSlot)
        }
    }

    /**
     * Their head space counts as blocked once a piston head or a moving piston is in
     * it, or once they are already shorter than a block (crawling) outside water.
     */
    private fun isHeadSpaceBlocked(level: Level, entity: LivingEntity, head: BlockPos): Boolean {
        val state = level.getBlockState(head)
        if (state.`is`(Blocks.PISTON_HEAD) || state.`is`(Blocks.MOVING_PISTON)) return true
        // Swimming also shrinks the box below one block, so water is left out.
        return entity.bbHeight < 1.0f && !entity.isInWater
    }

    /**
     * Keeps the side already chosen while it still gives a plan; otherwise takes the
     * nearest side, with sides that cannot shove the target out counted as farther.
     */
    private fun findPlan(level: Level, player: LocalPlayer, feet: BlockPos, head: BlockPos): PistonPlan? {
        // A side that still gives a plan is kept even when another side now scores better, so the
        // plan does not flip between sides from tick to tick.
        pistonDirection?.let { chosen -> planFromSide(level, player, feet, head, chosen)?.let { return it } }

        var best: PistonPlan? = null
        var bestScore = Double.MAX_VALUE
        for (side in Direction.Plane.HORIZONTAL) {
            val plan = planFromSide(level, player, feet, head, side) ?: continue
            val shoves = hasRoomToPush(level, feet, head, side)
            // Squared distance from the eye to the piston spot's centre. A side at 9.5 with no
            // room to push scores 13.5, so it loses to a side at 12.0 that has room.
            val score = plan.pos.distToCenterSqr(player.x, player.eyeY, player.z) +
                if (shoves) 0.0 else NO_SUPPORT_PENALTY
            if (score < bestScore) {
                bestScore = score
                best = plan
            }
        }
        return best
    }

    private fun planFromSide(
        level: Level,
        player: LocalPlayer,
        feet: BlockPos,
        head: BlockPos,
        side: Direction,
    ): PistonPlan? {
        if (mode == 1 && !hasRoomToPush(level, feet, head, side)) return null

        val pos = head.relative(side)
        val existing = level.getBlockState(pos)
        val placed = existing.block is PistonBaseBlock
        // An existing piston must face the target's head space.
        if (placed && existing.getValue(BlockStateProperties.FACING) != side.opposite) return null

        val placement = if (placed) {
            null
        } else {
            if (!BlockPlacer.isSpaceFree(level, pos)) return null
            PlacementFinder.findPlacement(level, player, pos, side, raytrace) ?: return null
        }

        // The head space is left out because the piston head has to extend into it.
        val powered = isPoweredNear(level, pos, head)
        val power = if (powered) null else findPowerSpot(level, player, pos, head)

        // Power First needs a spot for the redstone block before the piston goes down.
        if (!placed && !powered && power == null && order == 0) return null

        return PistonPlan(side, pos, placement, power)
    }

    /**
     * True when neither the block behind their head nor the one behind their feet,
     * seen from the piston's side, is solid, so the push has room.
     */
    private fun hasRoomToPush(level: Level, feet: BlockPos, head: BlockPos, side: Direction): Boolean =
        !SafeSpots.isSolid(level, head.relative(side.opposite)) &&
            !SafeSpots.isSolid(level, feet.relative(side.opposite))

    private fun isPoweredNear(level: Level, pos: BlockPos, exclude: BlockPos): Boolean {
        for (dir in Direction.entries) {
            val neighbour = pos.relative(dir)
            if (neighbour == exclude) continue
            if (level.getBlockState(neighbour).`is`(Blocks.REDSTONE_BLOCK)) return true
        }
        return false
    }

    /** Where to place the redstone block so it powers [pos], anywhere but [exclude]. */
    private fun findPowerSpot(level: Level, player: LocalPlayer, pos: BlockPos, exclude: BlockPos): PlacementHit? {
        var best: PlacementHit? = null
        var bestDist = Double.MAX_VALUE
        // The comparison is strict, so on a tie the earlier entry in SIDES wins, starting with UP.
        for (dir in SIDES) {
            val spot = pos.relative(dir)
            if (spot == exclude) continue
            val hit = BlockPlacer.findPlacement(level, player, spot) ?: continue
            // With Raytrace on, the clicked point must also be in plain view of the eye.
            if (raytrace && !PlacementFinder.hasLineOfSight(level, player, hit.hitVec, hit.neighbor)) continue
            val dist = hit.hitVec.distanceToSqr(player.x, player.eyeY, player.z)
            if (dist < bestDist) {
                bestDist = dist
                best = hit
            }
        }
        return best
    }

    private fun aimAndPlacePiston(player: LocalPlayer, plan: PistonPlan, slot: Int) {
        // A null placement means a piston already stands there, so there is nothing to place.
        val candidate = plan.placement ?: return
        RotationManager.updateTarget(
            module = this,
            yaw = candidate.yaw,
            pitch = candidate.pitch,
            priority = 50,
            turnSpeed = rotateSpeed,
        )
        val aim = RotationManager.aimVector ?: return
        // Placement waits until the current aim scores above zero for this side, which can take
        // several ticks of turning at rotateSpeed.
        if (PlacementFinder.scoreAngle(aim.x, aim.y, plan.side) <= 0f) return
        if (!PlacementFinder.exceedsRateLimit()) return

        // Only place when the clicked block is within reach along the current rotation.
        if (!AttackHelper.isAabbInRotatedReach(player, AABB(candidate.hit.neighbor), player.blockInteractionRange())) {
            return
        }

        val placed = HotbarSwitcher.runInSlotDefault(slot) {
            BlockPlacer.placeBlock(
                module = this,
                placement = candidate.hit,
                replaceShrub = false,
            )
        }
        // The cooldown restarts only on success, so a failed click is tried again on the next
        // tick.
        if (placed) timer.reset()
    }

    private fun placeRedstone(plan: PistonPlan, slot: Int) {
        // With no power spot nothing is placed, and the piston stays unpowered until one turns up.
        val spot = plan.powerSpot ?: return
        BlockPlacer.place(
            module = this,
            placement = spot,
            rotationMode = RotationMode.STRICT,
            priority = 50,
            turnSpeed = rotateSpeed,
            switchSlot = slot,
            onScheduled = { timer.reset() },
        )
    }

    private class PistonPlan(
        val side: Direction,
        val pos: BlockPos,
        val placement: PlacementFinder.PlacementCandidate?,
        val powerSpot: PlacementHit?,
    )

    private companion object {
        const val TAB_TARGET: String = "Target"
        const val TAB_PLACE: String = "Place"
        const val TAB_RENDER: String = "Render"

        const val MODE_LOCK: String = "Lock"
        const val MODE_PUSH_OUT: String = "Push Out"

        const val ORDER_POWER_FIRST: String = "Power First"
        const val ORDER_PISTON_FIRST: String = "Piston First"

        const val DEFAULT_DELAY: Int = 50
        const val DEFAULT_SCALE: Float = 1.0f

        /** Added to the score of a side that has no room to push. */
        const val NO_SUPPORT_PENALTY: Double = 4.0

        val SIDES = arrayOf(
            Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST, Direction.DOWN,
        )
    }
}
