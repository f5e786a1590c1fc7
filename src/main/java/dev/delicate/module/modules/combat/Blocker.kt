/*
 * Each pre-tick the module checks its disable triggers, ground state, nearby targets and a hotbar
 * fill block, then collects spots around the player and submits at most one placement toward the
 * first one that resolves. Spots are scored by the damage a crystal there would deal to the
 * player, and the column above the head outranks every scored spot. collect fills candidates and
 * scores, and place reads them. release clears both lists along with targets and the placed count,
 * and withdraws this module from the coordinator, rotation manager and scheduler. Any failed
 * precondition calls release, so the next tick starts from empty state.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.on
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Timer
import dev.delicate.util.combat.CombatCoordinator
import dev.delicate.util.combat.DamageManager
import dev.delicate.util.combat.TargetManager
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.player.PlaceMode
import dev.delicate.util.rotation.RotationManager

import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

/**
 * Scores the crystal spots around you by the damage they would deal to you and fills the worst
 * ones first. With Cev on, the column above your head is kept filled ahead of the rest.
 */
class Blocker : Module(
    "Blocker",
    "Fills the crystal spots that would damage you, worst first",
    Category.COMBAT,
    0
) {
    /**
     * Each setting below is bound to one of the three pages through on(page, ...), and the page
     * decides which group is shown.
     */
    val page: EnumSetting = pages(PAGE_DETECT, PAGE_PLACE, PAGE_TARGETS)

    /**
     * Radius is a horizontal circle: collect skips offsets with dx²+dz² above radius², so radius 4
     * keeps (3,2), since 13 ≤ 16, but drops (3,3), since 18 > 16.
     */
    val radius = int("Radius", "Blocks around you to score", 4, 1, 6).on(page, PAGE_DETECT)
    /**
     * dy runs from -vertical to +vertical, so 2 scans five levels of base blocks, and each
     * candidate is the block one above its base.
     */
    val vertical = int("Vertical", "Levels above and below you to score", 2, 0, 4).on(page, PAGE_DETECT)
    /**
     * Spots scoring below this are dropped in collect, but the Cev column skips scoring and is
     * never subject to it.
     */
    val threshold = float("Threshold", "Only block a spot worth at least this much damage to you", 6.0f, 0.5f, 20.0f).on(
        page,
        PAGE_DETECT
    )
    val cev = bool("Cev", "Keep the column above your head occupied", true).on(page, PAGE_DETECT)
    /**
     * The spots used are origin.above(1 + level), so height 1 fills only the block two above the
     * feet and height 3 fills up to four above.
     */
    val cevHeight = int("Cev Height", "How many blocks above your head to keep filled", 1, 1, 3).on(
        page,
        PAGE_DETECT, visible = { cev.value }
    )

    /**
     * place treats index 1 as Packet, and every other index takes the deferred Strict path.
     */
    val mode = enum("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not").on(page, PAGE_PLACE)
    /**
     * The timer is reset only when a placement is counted, so the delay runs between counted
     * placements rather than between attempts.
     */
    val delay = int("Delay", "Milliseconds between placements", 100, 0, 1000).on(page, PAGE_PLACE)
    val rotationSpeed = float("Rotate Speed", "Degrees per tick while aiming", 170.0f, 20.0f, 180.0f).on(page, PAGE_PLACE)
    val onlyObsidian = bool("Obsidian Only", "Refuse to block with anything softer", true).on(page, PAGE_PLACE)
    val onlyOnGround = bool("Only On Ground", "Do nothing while airborne", true).on(page, PAGE_PLACE)
    /**
     * placed is only reset by release, so once this cap is hit nothing more is placed until a
     * precondition fails or the module is disabled or reset.
     */
    val maxBlocks = int("Max Blocks", "Most blocks to place before the threat clears", 8, 1, 64).on(page, PAGE_PLACE)

    val requireTarget = bool("Require Target", "Only block while somebody is nearby", true).on(page, PAGE_TARGETS)
    val targetRange = float("Target Range", "How close somebody has to be to count", 8.0f, 2.0f, 16.0f).on(
        page,
        PAGE_TARGETS, visible = { requireTarget.value }
    )
    /**
     * withinEnemyReach squares this and measures from the spot's centre to each target's eye
     * height.
     */
    val enemyReach = float("Enemy Reach", "How far from a target a crystal spot still counts", 5.0f, 3.0f, 8.0f).on(
        page,
        PAGE_TARGETS, visible = { requireTarget.value }
    )
    val fakePlayers = bool("Fake Players", "Also react to practice targets", false).on(page, PAGE_TARGETS)

    /**
     * This is armed in onEnable, and a non-null result from check turns the module off.
     */
    private val autoDisable = disableTriggers(next = { page.current == PAGE_PLACE })

    private val timer = Timer()

    /**
     * These buffers are reused every tick; scores also serves as the set of spots already taken,
     * for the duplicate check in collect.
     */
    private val targets = ArrayList<LivingEntity>(8)
    private val candidates = ArrayList<BlockPos>(24)
    private val scores = HashMap<BlockPos, Float>(24)
    /**
     * Packet mode counts a placement as it is submitted, while Strict counts it in the completion
     * callback.
     */
    private var placed = 0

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

            // When Require Target is off, targets stays empty, and withinEnemyReach then accepts
            // every spot.
            if (requireTarget.value) {
                TargetManager.queryAll(
                    TargetManager.Filter(
                        range = targetRange.value,
                        includeFakePlayers = fakePlayers.value
                    ),
                    targets
                )
                if (targets.isEmpty()) {
                    release()
                    return@onEvent
                }
            }

            // A negative slot means no allowed block was found in the hotbar.
            val slot = fillSlot()
            if (slot < 0) {
                release()
                return@onEvent
            }

            collect(world, player)
            if (candidates.isEmpty()) {
                release()
                return@onEvent
            }

            // The spots are recollected every tick, even while the delay is still running, so the
            // order is fresh when placement resumes.
            if (!timer.passed(delay.value)) return@onEvent
            place(world, player, slot)
        }
    }

    override fun onDisable() = release()

    override fun onReset(reason: ResetReason) = release()

    private fun release() {
        CombatCoordinator.release(this)
        RotationManager.withdraw(this)
        ActionScheduler.cancel(this)
        candidates.clear()
        scores.clear()
        targets.clear()
        placed = 0
    }

    /**
     * With Obsidian Only off, crying obsidian and netherite blocks are accepted as well.
     */
    private fun fillSlot(): Int =
        if (onlyObsidian.value) InventoryManager.findHotbarSlot(Items.OBSIDIAN)
        else InventoryManager.findHotbarSlot(Items.OBSIDIAN, Items.CRYING_OBSIDIAN, Items.NETHERITE_BLOCK)

    private fun collect(world: Level, player: net.minecraft.client.player.LocalPlayer) {
        candidates.clear()
        scores.clear()
        val origin = player.blockPosition()

        // The column above the head is added first with the highest possible score, so it sorts
        // ahead of every scored spot.
        if (cev.value) {
            for (level in 1..cevHeight.value) {
                val spot = origin.above(1 + level)
                // Column spots need only to be free and in reach; threshold and enemy reach are
                // not applied to them.
                if (BlockPlacer.canOccupy(world, spot) && player.isWithinBlockInteractionRange(spot, 0.0)) {
                    candidates += spot
                    scores[spot] = Float.MAX_VALUE
                }
            }
        }

        val limit = radius.value
        val levels = vertical.value
        for (dx in -limit..limit) {
            for (dy in -levels..levels) {
                for (dz in -limit..limit) {
                    if (dx * dx + dz * dz > limit * limit) continue

                    // base is where a crystal would stand, and spot, the block above it, is the
                    // one that gets filled.
                    val base = BlockPos(origin.x + dx, origin.y + dy, origin.z + dz)
                    val spot = base.above()
                    // This keeps a Cev spot at its Float.MAX_VALUE score instead of overwriting it
                    // with a damage value.
                    if (spot in scores) continue
                    if (!withinEnemyReach(spot)) continue
                    if (!player.isWithinBlockInteractionRange(spot, 0.0)) continue
                    if (!DamageManager.canPlaceCrystal(world, base)) continue
                    if (!BlockPlacer.canOccupy(world, spot)) continue

                    // The damage is taken at the top centre of base; for example, base (10,64,-3)
                    // gives (10.5,65.0,-2.5).
                    val damage = DamageManager.calculateCrystalDamage(
                        Vec3(base.x + 0.5, base.y + 1.0, base.z + 0.5), player
                    )
                    if (damage < threshold.value) continue

                    candidates += spot
                    scores[spot] = damage
                }
            }
        }

        // Sorting is descending by score, so the Cev spots come first, followed by the spots that
        // would do the most damage.
        if (candidates.size > 1) candidates.sortByDescending { scores[it] ?: 0.0f }
    }

    /**
     * For example, reach 5 gives a limit of 25; a spot at (0,64,0) has its centre at
     * (0.5,64.5,0.5), and a target at x 3.5, eyeY 65.5, z 0.5 gives 9+1+0 = 10, which passes.
     */
    private fun withinEnemyReach(spot: BlockPos): Boolean {
        if (!requireTarget.value || targets.isEmpty()) return true

        val limit = enemyReach.value * enemyReach.value
        for (target in targets) {
            val dx = spot.x + 0.5 - target.x
            val dy = spot.y + 0.5 - target.eyeY
            val dz = spot.z + 0.5 - target.z
            if (dx * dx + dy * dy + dz * dz <= limit) return true
        }
        return false
    }

    private fun place(world: Level, player: net.minecraft.client.player.LocalPlayer, slot: Int) {
        // Every candidate is reserved with the coordinator, whether or not it can be placed this
        // tick.
        CombatCoordinator.reserve(this, candidates)

        var anyReachable = false
        for (spot in candidates) {
            if (!player.isWithinBlockInteractionRange(spot, 0.0)) continue
            if (BlockPlacer.resolveOrSupport(world, player, spot) != null) {
                anyReachable = true
                break
            }
        }
        // Claim defence while at least one candidate can actually be placed.
        if (anyReachable) CombatCoordinator.defend(this)

        // At most one placement is submitted per tick, for the first candidate that resolves.
        for (spot in candidates) {
            val target = BlockPlacer.resolveOrSupport(world, player, spot) ?: continue
            // The cap is checked only once a candidate resolves, so an exhausted cap still leaves
            // the reservations in place.
            if (placed >= maxBlocks.value) return

            if (mode.value == 1) {
                // The slot switch lasts only for the packet submit and the look restore inside the
                // block.
                InventoryManager.withSlot(slot) {
                    BlockPlacer.submit(this, target, InteractionHand.MAIN_HAND, PlaceMode.PACKET, ROTATION_PRIORITY)
                    BlockPlacer.restoreLook()
                }
                placed++
                timer.reset()
                return
            }

            // Strict defers the placement, so one may already be queued; wait for the next tick
            // instead of submitting another while it is pending.
            if (ActionScheduler.hasPending(this)) return

            // Strict hands the rotation speed and slot to BlockPlacer, and the counter and timer
            // change only when the callback runs.
            BlockPlacer.submit(
                this,
                target,
                InteractionHand.MAIN_HAND,
                PlaceMode.STRICT,
                ROTATION_PRIORITY,
                rotationSpeed.value,
                slot,
                {
                    placed++
                    timer.reset()
                }
            )
            return
        }

        // Keep the state while a placement is still waiting for its rotation.
        if (ActionScheduler.hasPending(this)) return
        // No candidate resolved and nothing is queued, so all claims and collected state are
        // dropped.
        release()
    }

    private companion object {
        /**
         * This priority is passed with every submit from both modes.
         */
        const val ROTATION_PRIORITY = 46

        /**
         * These names are passed to pages() and to each on() call, and autoDisable compares
         * page.current with PAGE_PLACE.
         */
        const val PAGE_DETECT = "Detect"
        const val PAGE_PLACE = "Place"
        const val PAGE_TARGETS = "Targets"
    }
}
