/*
 * Each pre-tick, this module runs a chain of gates: auto-disable triggers, being on the ground,
 * nearby targets, a fill block in the hotbar and at least one fillable hole. Any failed gate calls
 * release. Once the delay timer has passed, it places into the nearest hole. Holes are gathered
 * into the shared candidates list by collectHoles, reserved with CombatCoordinator, and placed one
 * per call, either by packet or by a rotated strict submission. release drops the module's claims
 * on the coordinator, the rotation manager and the scheduler, and empties both lists.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
import dev.delicate.util.combat.CombatCoordinator
import dev.delicate.util.combat.Holes
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager
import kotlin.math.abs
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level

/**
 * SelfFill fills the holes around the player, as reported by [Holes], so nobody can
 * use them against you.
 */
class SelfFill : Module(
    "SelfFill",
    "Fills the holes around you so nobody can use them against you",
    Category.COMBAT,
    0
) {

    /**
     * Serves as both the square loop bound and a circular cutoff in collectHoles: with radius 3,
     * offset dx=2, dz=2 stays (8 ≤ 9) but dx=3, dz=1 is dropped (10 > 9).
     */
    val radius = int("Radius", "Blocks around you to search", 3, 1, 6)

    /** How far above and below you it looks. Your own hole lives at your feet. */
    val vertical = int("Vertical", "Levels above and below you to search", 1, 0, 3)

    /**
     * Index 0 is Strict and 1 is Packet; place compares the value against 1.
     */
    val mode = enum(
        "Mode", listOf("Strict", "Packet"), 0,
        "Strict waits for the turn, Packet does not"
    )

    val delay = int("Delay", "Milliseconds between placements", 100, 0, 1000)
    val rotationSpeed =
        float("Rotate Speed", "Degrees per tick while aiming", 170f, 20f, 180f)

    val onlyObsidian = bool("Obsidian Only", "Refuse to fill with anything softer", true)
    val keepMine = bool("Keep Mine", "Never fill the hole you are standing in", true)
    val onlyOnGround = bool("Only On Ground", "Do nothing while airborne", true)
    val requireTarget = bool("Require Target", "Only fill while somebody is nearby", true)

    val targetRange = float("Target Range", "How close somebody has to be to count", 8f, 2f, 16f)
        .visibleWhen { requireTarget.value }
    val fakePlayers = bool("Fake Players", "Also react to practice targets", false)

    /**
     * Armed in onEnable; any non-null result from check disables the module before the other gates
     * run.
     */
    private val autoDisable = disableTriggers()
    private val timer = Timer()
    /**
     * Reused every tick; collectHoles clears it first, and release empties it too.
     */
    private val candidates = ArrayList<BlockPos>(16)
    private val targets = ArrayList<LivingEntity>(8)

    override fun onEnable() {
        timer.reset()
        autoDisable.arm()

        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent
            val world = event.mc.level ?: return@onEvent

            if (autoDisable.check(player) != null) {
                disable()
                return@onEvent
            }
            if (onlyOnGround.value && !player.onGround()) {
                release()
                return@onEvent
            }
            if (requireTarget.value) {
                // queryAll fills the targets list; only whether it is empty matters here.
                TargetManager.queryAll(
                    TargetManager.Filter(range = targetRange.value, fakePlayers = fakePlayers.value),
                    targets
                )
                if (targets.isEmpty()) {
                    release()
                    return@onEvent
                }
            }

            // A negative slot means no eligible block is in the hotbar.
            val slot = fillSlot()
            if (slot < 0) {
                release()
                return@onEvent
            }

            collectHoles(world, player)
            if (candidates.isEmpty()) {
                release()
                return@onEvent
            }

            // Holes are still collected on every tick, but placement waits until the delay has
            // passed.
            if (!timer.passed(delay.value)) return@onEvent
            place(world, player, slot)
        }
    }

    override fun onDisable() {
        release()
    }

    override fun onReset(reason: ResetReason) = release()

    private fun release() {
        CombatCoordinator.release(this)
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        candidates.clear()
        targets.clear()
    }

    /**
     * With Obsidian Only, only obsidian qualifies; otherwise crying obsidian and netherite blocks
     * also do.
     */
    private fun fillSlot(): Int {
        return if (onlyObsidian.value) {
            InventoryManager.findHotbarSlot(Items.OBSIDIAN)
        } else {
            InventoryManager.findHotbarSlot(
                Items.OBSIDIAN,
                Items.CRYING_OBSIDIAN,
                Items.NETHERITE_BLOCK
            )
        }
    }

    /**
     * Everything that currently answers [Holes.isHole], within reach, closest first.
     */
    private fun collectHoles(world: Level, player: LocalPlayer) {
        candidates.clear()
        val origin = player.blockPosition()
        val limit = radius.value
        val limitY = vertical.value

        for (dx in -limit..limit) {
            for (dy in -limitY..limitY) {
                for (dz in -limit..limit) {
                    // Keep Mine skips only the zero offset, the block at the player's own
                    // position.
                    if (keepMine.value && dx == 0 && dy == 0 && dz == 0) continue
                    // Horizontal distance is checked as a circle, while the vertical range stays a
                    // plain band.
                    if (dx * dx + dz * dz > limit * limit) continue

                    val pos = BlockPos(origin.x + dx, origin.y + dy, origin.z + dz)
                    if (!Holes.isHole(world, pos)) continue
                    if (!BlockPlacer.canOccupy(world, pos)) continue
                    // The reach check uses no extra margin beyond the normal interaction range.
                    if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue

                    candidates.add(pos)
                }
            }
        }

        // Sorts by Manhattan distance, so offset (1,0,1) scores 2 and comes before (2,1,0), which
        // scores 3. sortBy is stable, so ties keep the loop order of dx, then dy, then dz.
        candidates.sortBy { abs(it.x - origin.x) + abs(it.y - origin.y) + abs(it.z - origin.z) }
    }

    private fun place(world: Level, player: LocalPlayer, slot: Int) {
        // The whole list is reserved, even candidates that may not resolve to a placement below.
        CombatCoordinator.reserve(this, candidates)

        // Defend is claimed only if at least one candidate is still in reach and resolves to a
        // placement.
        val work = candidates.any { candidate ->
            player.isWithinBlockInteractionRange(candidate, 0.0) &&
                BlockPlacer.resolveOrSupport(world, player, candidate) != null
        }

        if (work) {
            CombatCoordinator.defend(this)
        }

        // Only the first candidate that resolves is handled; every branch returns after it, so at
        // most one block is attempted per call.
        for (target in candidates) {
            val placement = BlockPlacer.resolveOrSupport(world, player, target) ?: continue

            // In Packet mode, the slot is held just for the submission, the look is restored, and
            // the timer is reset at once.
            if (mode.value == 1) {
                InventoryManager.withSlot(slot) {
                    BlockPlacer.submit(this, placement, InteractionHand.MAIN_HAND, PlaceMode.PACKET, ROTATION_PRIORITY)
                    BlockPlacer.restoreLook()
                }
                timer.reset()
                return
            }

            // In Strict mode, nothing new is queued while an earlier submission is pending. The
            // timer is reset by the callback, so the delay counts from when that callback runs.
            if (ActionScheduler.hasPending(this)) return

            BlockPlacer.submit(
                owner = this,
                target = placement,
                hand = InteractionHand.MAIN_HAND,
                mode = PlaceMode.STRICT,
                priority = ROTATION_PRIORITY,
                speed = rotationSpeed.value,
                slotToRestore = slot,
                { timer.reset() }
            )
            return
        }
    }

    private companion object {
        /**
         * Shared by both placement modes when they submit.
         */
        const val ROTATION_PRIORITY = 44
    }
}
