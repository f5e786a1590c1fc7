package dev.delicate.module.modules.combat

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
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
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.Interactions
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PistonAim
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.player.PlacementTarget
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
 * Fires a piston into the head space of an enemy standing in a hole.
 *
 * Lock takes any side whose piston fills their head space, shoving them out where
 * it can and forcing a crawl where it cannot. Push Out only takes a side with room
 * to shove them a block out.
 *
 * Only the piston and its redstone block are placed, and both have to be on the hotbar.
 */
class Pusher :
    Module(
        name = "Pusher",
        description = "Fires a piston into a holed enemy's head space: shoves them out where there is room, else forces them to crawl",
        category = Category.COMBAT,
    ) {
    private val page = pages(PAGE_TARGET, PAGE_PLACE, PAGE_RENDER)

    // Target
    private val range = float("Range", "How far a target may be", 5f, 2f, 7f)
        .on(page, PAGE_TARGET)
    private val onlyHoled = bool("Only Holed", "Only go for a target standing in a hole", true)
        .on(page, PAGE_TARGET)
    private val ignoreNaked = bool("Ignore Nakeds", "Skip players wearing no armour", true)
        .on(page, PAGE_TARGET)
    private val fakePlayers = bool("Fake Players", "Also go for practice dummies", false)
        .on(page, PAGE_TARGET)
    /**
     * Index 0 is Lock and index 1 is Push Out. Code elsewhere compares against these indices.
     */
    private val mode = enum("Mode", listOf(MODE_LOCK, MODE_PUSH), 0,
        "Lock: any side whose piston fills their head space, shoving them out where it can and forcing a crawl where it cannot. Push Out: only a side with room to shove them a block out",
    ).on(page, PAGE_TARGET)
    private val autoDisable = bool("Auto Disable", "Switch off once the target's head space is blocked", true)
        .on(page, PAGE_TARGET)

    // Place
    private val order = enum("Order", listOf(ORDER_POWER, ORDER_PISTON), 0,
        "Power First: the redstone block goes down first, so the piston fires the tick it lands. Piston First: the piston goes down first and is powered after",
    ).on(page, PAGE_PLACE)
    private val delay = int("Delay", "Milliseconds between placements", 50, 0, 500)
        .on(page, PAGE_PLACE)
    private val rotationSpeed = float("Rotate Speed", "Degrees per tick while aiming", 180f, 20f, 180f)
        .on(page, PAGE_PLACE)
    private val raytrace = bool("Raytrace", "Only click points the eye sees with nothing in the way, for servers that check it", false)
        .on(page, PAGE_PLACE)

    // Render
    private val render = bool("Render", "Draw where the piston and its power go", true)
        .on(page, PAGE_RENDER)
    private val renderColor = color("Render Color", default = ModColor(255, 170, 60, 160))
        .on(page, PAGE_RENDER) { render.value }

    private val timer = Timer()
    private var target: LivingEntity? = null
    private var side: Direction? = null
    /**
     * Holds the piston cell and, when one is needed, the power cell. These are both drawn and
     * reserved.
     */
    private val cells = ArrayList<BlockPos>(2)

    override fun getInfo(): String? = target?.name?.string

    override fun onEnable() {
        timer.reset()

        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val level = event.mc.level ?: return@onEvent
            tick(player, level)
        }

        onEvent<RenderWorldEvent> { e ->
            if (e.phase != RenderPhase.END_MAIN || !render.value || cells.isEmpty()) return@onEvent
            val rgb = renderColor.value.rgb
            // The colour's alpha runs 0 to 255. The drawer takes 0 to 1, so 160 becomes about
            // 0.63.
            val alpha = renderColor.value.a / 255f
            e.ctx.draw {
                for (pos in cells) BoxStyle.draw(this, AABB(pos), rgb, alpha)
            }
        }
    }

    override fun onDisable() {
        release()
    }

    override fun onReset(reason: ResetReason) {
        release()
    }

    private fun release() {
        CombatCoordinator.release(this)
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        target = null
        side = null
        cells.clear()
    }

    private fun tick(player: LocalPlayer, level: Level) {
        val found = TargetManager.queryShared(
            TargetManager.Filter(
                radius = range.value,
                fakePlayers = fakePlayers.value,
                ignoreNakeds = ignoreNaked.value,
            ),
            last = target,
        )
        // A target off the ground is dropped, since their block position can change before the rig
        // completes.
        if (found == null || !found.onGround()) {
            release()
            return
        }
        // A new target drops the kept side, so plan() never reuses a side chosen around someone
        // else.
        if (found !== target) side = null
        target = found

        val feet = found.blockPosition()
        val head = feet.above()

        // Locked off, the point of the module. Withdraw the rotation and clear the cells
        // so nothing spins the camera at nothing.
        if (locked(level, found, head)) {
            // Only the rotation and cells are cleared. The target and side stay, so a lock that
            // briefly opens is picked up again on the same side.
            RotationManager.withdraw(this)
            cells.clear()
            if (autoDisable.value) disable()
            return
        }

        // Only a holed target when asked, and only with the head space clear.
        if (onlyHoled.value && !Holes.isHole(level, feet)) {
            release()
            return
        }
        if (!level.getBlockState(head).isAir) {
            release()
            return
        }

        val pistonSlot = InventoryManager.findHotbarSlot(Items.PISTON, Items.STICKY_PISTON)
        val powerSlot = InventoryManager.findHotbarSlot(Items.REDSTONE_BLOCK)
        if (pistonSlot < 0 || powerSlot < 0) {
            release()
            return
        }

        val plan = plan(level, player, feet, head)
        if (plan == null) {
            release()
            // release() cleared the target, so it is put back to keep this one as TargetManager's
            // `last` preference and in getInfo while no side works. The side stays cleared, so the
            // next tick scores every side afresh.
            target = found
            return
        }
        side = plan.side

        cells.clear()
        cells.add(plan.piston)
        plan.power?.let { cells.add(it.pos) }
        CombatCoordinator.reserve(this, cells)

        // The cells are still reserved on a tick spent waiting, so the reservation never lapses
        // between placements.
        if (ActionScheduler.hasPending(this) || !timer.passed(delay.value)) return

        val placed = level.getBlockState(plan.piston)
        val pistonThere = placed.block is PistonBaseBlock
        val powered = powered(level, plan.piston, head)

        when {
            // The piston stands unpowered: power it.
            pistonThere && !powered -> placePower(plan, powerSlot)
            // Once the piston is both standing and powered, placing anything more could only
            // disturb it.
            pistonThere -> Unit // powered and firing, nothing to do but wait it out
            // Power First puts the redstone block down before the piston.
            order.value == 0 && !powered -> placePower(plan, powerSlot)
            else -> placePiston(player, plan, pistonSlot)
        }
    }

    /** Their head space already holds a piston head, or they are crawling out of water. */
    private fun locked(level: Level, target: LivingEntity, head: BlockPos): Boolean {
        val headState = level.getBlockState(head)
        if (headState.`is`(Blocks.PISTON_HEAD) || headState.`is`(Blocks.MOVING_PISTON)) return true
        // A box under a block tall means a short pose. In water that is swimming rather than a
        // forced crawl, so it does not count as locked.
        if (target.bbHeight < STANDING_HEIGHT && !target.isInWater) return true
        return false
    }

    private class Plan(val side: Direction, val piston: BlockPos, val aim: PistonAim.Aim?, val power: PlacementTarget?)

    /**
     * The side to put the piston on: the one we had while it still works, else the
     * closest, with a penalty for a side that cannot shove them out.
     */
    private fun plan(level: Level, player: LocalPlayer, feet: BlockPos, head: BlockPos): Plan? {
        // Sticking with the side we had keeps the rig from flip-flopping.
        val s = side
        if (s != null) {
            val kept = trySide(level, player, feet, head, s)
            if (kept != null) return kept
        }

        var best: Plan? = null
        var bestScore = Double.MAX_VALUE
        for (d in Direction.Plane.HORIZONTAL) {
            val plan = trySide(level, player, feet, head, d) ?: continue
            val pushes = pushes(level, feet, head, d)
            // Squared distance to the eye, plus 4.0 for a side that cannot shove. A shoving side
            // at 10 still beats a non-shoving side at 7, which scores 11.
            val score = plan.piston.distToCenterSqr(player.x, player.eyeY, player.z) +
                (if (pushes) 0.0 else NO_PUSH_PENALTY)
            if (score < bestScore) {
                bestScore = score
                best = plan
            }
        }
        return best
    }

    /**
     * One side for the rig, or null if it is off the table. Push Out drops a side
     * with no room beyond them.
     */
    private fun trySide(level: Level, player: LocalPlayer, feet: BlockPos, head: BlockPos, d: Direction): Plan? {
        // Index 1 is Push Out.
        if (mode.value == 1 && !pushes(level, feet, head, d)) return null // Push Out

        val at = head.relative(d)
        val existing = level.getBlockState(at)
        val pistonThere = existing.block is PistonBaseBlock
        // A piston already standing there has to face the target.
        if (pistonThere && existing.getValue(BlockStateProperties.FACING) != d.opposite) return null
        val aim = if (pistonThere) null else {
            if (!BlockPlacer.canOccupy(level, at)) return null
            PistonAim.find(level, player, at, d, raytrace.value) ?: return null
        }

        val powered = powered(level, at, head)
        val power = if (powered) null else powerTarget(level, player, at, head)
        // Power First needs somewhere for the power before the piston goes down.
        if (!pistonThere && !powered && power == null && order.value == 0) return null
        return Plan(d, at, aim, power)
    }

    /** Whether the cells beyond them are free, i.e. whether a shove actually moves them. */
    private fun pushes(level: Level, feet: BlockPos, head: BlockPos, d: Direction): Boolean {
        val away = head.relative(d.opposite)
        // Both cells beyond them, at feet and head height, must be free, since a two-block-tall
        // body only moves if both are open.
        if (Holes.isSolid(level, away) || Holes.isSolid(level, feet.relative(d.opposite))) return false
        return true
    }

    /** Whether a redstone block touches the piston on any side but the head cell. */
    private fun powered(level: Level, piston: BlockPos, head: BlockPos): Boolean {
        for (d in Direction.entries) {
            val p = piston.relative(d)
            // The head cell is the one the piston extends into, so a block there is not counted as
            // power.
            if (p != head && level.getBlockState(p).`is`(Blocks.REDSTONE_BLOCK)) return true
        }
        return false
    }

    private fun powerTarget(level: Level, player: LocalPlayer, piston: BlockPos, head: BlockPos): PlacementTarget? {
        var best: PlacementTarget? = null
        var bestDistance = Double.MAX_VALUE
        for (d in POWER_SIDES) {
            val at = piston.relative(d)
            // The head cell must stay free for the piston head, so the power never goes there.
            if (at == head) continue
            val cand = BlockPlacer.resolve(level, player, at) ?: continue
            // With Raytrace on, a spot is dropped if anything blocks the line from the eye to its
            // click point.
            if (raytrace.value && !PistonAim.clearLine(level, player, cand.hit, cand.support)) continue
            val distance = cand.hit.distanceToSqr(player.x, player.eyeY, player.z)
            if (distance < bestDistance) {
                bestDistance = distance
                best = cand
            }
        }
        return best
    }

    private fun placePiston(player: LocalPlayer, plan: Plan, slot: Int) {
        val aim = plan.aim ?: return
        RotationManager.submit(this, aim.yaw, aim.pitch, ROTATION_PRIORITY, rotationSpeed.value)
        val held = RotationManager.heldLook() ?: return
        // Nothing is clicked while the held look gives no positive lead toward the side.
        if (PistonAim.lead(held.x, held.y, plan.side) <= 0f) return
        // Wait for the look to settle before clicking.
        if (!PistonAim.settled()) return
        // The held look has to reach the support block.
        if (!Interactions.heldLookMeets(player, AABB(aim.target.support), player.blockInteractionRange())) return

        // The timer restarts only on a successful click, so a failed one is retried on the next
        // tick without waiting out the delay.
        val placed = InventoryManager.withSlot(slot) {
            BlockPlacer.placeNow(this, aim.target, allowCarpets = false)
        }
        if (placed) timer.reset()
    }

    private fun placePower(plan: Plan, slot: Int) {
        val power = plan.power ?: return
        BlockPlacer.submit(
            owner = this,
            target = power,
            mode = PlaceMode.STRICT,
            priority = ROTATION_PRIORITY,
            rotationSpeed = rotationSpeed.value,
            hotbarSlot = slot,
            onDone = { timer.reset() },
        )
    }

    private companion object {
        const val PAGE_TARGET = "Target"
        const val PAGE_PLACE = "Place"
        const val PAGE_RENDER = "Render"

        const val MODE_LOCK = "Lock"
        const val MODE_PUSH = "Push Out"

        const val ORDER_POWER = "Power First"
        const val ORDER_PISTON = "Piston First"

        const val ROTATION_PRIORITY = 50
        const val STANDING_HEIGHT = 1f
        /** Score added to a side that cannot shove them out. */
        const val NO_PUSH_PENALTY = 4.0

        /** Every side around the piston, top first. */
        val POWER_SIDES = arrayOf(
            Direction.UP, Direction.NORTH, Direction.SOUTH,
            Direction.EAST, Direction.WEST, Direction.DOWN,
        )
    }
}
