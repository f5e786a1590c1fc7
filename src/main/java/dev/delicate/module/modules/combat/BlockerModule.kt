/*
 * Each client tick while enabled, this scores nearby spots where a crystal could stand by how much
 * exposure the local player would take there, then fills the worst of them with a hard block from
 * the hotbar. The tick handler checks ground state, nearby targets and block availability in turn.
 * It then has scanSpots rebuild the sorted spots and scores, and placeBlocks acts on at most one
 * spot per tick. The placement count and the claims made on the tracker, rotation manager and
 * scheduler are shared state that resetState clears whenever a check fails, the module is disabled
 * or handleEvent fires.
 */
package dev.delicate.module.modules.combat

import dev.delicate.event.GameEventType
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

class BlockerModule : Module("Blocker", "Fills the crystal spots that would damage you, worst first", ModuleCategory.COMBAT, 0) {
    val group = pageSetting("Detect", "Place", "Targets")
    val radius = intSetting("Radius", "Blocks around you to score", 4, 1, 6).visibleIfSetting(group, DETECT_GROUP)
    val vertical = intSetting("Vertical", "Levels above and below you to score", 2, 0, 4).visibleIfSetting(group, DETECT_GROUP)
    val threshold = floatSetting("Threshold", "Only block a spot worth at least this much damage to you", 6.0f, 0.5f, 20.0f).visibleIfSetting(group, DETECT_GROUP)
    val cev = boolSetting("Cev", "Keep the column above your head occupied", true).visibleIfSetting(group, DETECT_GROUP)
    val cevHeight = intSetting("Cev Height", "How many blocks above your head to keep filled", 1, 1, 3).visibleIfSetting(group, DETECT_GROUP) { cev.value }
    val mode = enumSetting("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not").visibleIfSetting(group, PLACE_GROUP)
    val delay = intSetting("Delay", "Milliseconds between placements", 100, 0, 1000).visibleIfSetting(group, PLACE_GROUP)
    val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 170.0f, 20.0f, 180.0f).visibleIfSetting(group, PLACE_GROUP)
    val obsidianOnly = boolSetting("Obsidian Only", "Refuse to block with anything softer", true).visibleIfSetting(group, PLACE_GROUP)
    val onlyOnGround = boolSetting("Only On Ground", "Do nothing while airborne", true).visibleIfSetting(group, PLACE_GROUP)
    val maxBlocks = intSetting("Max Blocks", "Most blocks to place before the threat clears", 8, 1, 64).visibleIfSetting(group, PLACE_GROUP)
    val requireTarget = boolSetting("Require Target", "Only block while somebody is nearby", true).visibleIfSetting(group, TARGETS_GROUP)
    val targetRange = floatSetting("Target Range", "How close somebody has to be to count", 8.0f, 2.0f, 16.0f).visibleIfSetting(group, TARGETS_GROUP) { requireTarget.value }
    val enemyReach = floatSetting("Enemy Reach", "How far from a target a crystal spot still counts", 5.0f, 3.0f, 8.0f).visibleIfSetting(group, TARGETS_GROUP) { requireTarget.value }
    val fakePlayers = boolSetting("Fake Players", "Also react to practice targets", false).visibleIfSetting(group, TARGETS_GROUP)

    /**
     * Any non-null result from detect on a tick disables the module. The detector is reset in
     * onEnable so each session starts fresh.
     */
    private val threatFinder = leaveDetector { group.selected == PLACE_GROUP }

    private val delayTimer = Stopwatch()
    /**
     * Reused buffer that collectTargets refills each tick. It is also read by hasTargetNear during
     * the scan.
     */
    private val targets = ArrayList<LivingEntity>(8)
    private val spots = ArrayList<BlockPos>(24)
    /**
     * Holds the score for each spot and doubles as the duplicate check during scanning.
     */
    private val scores = HashMap<BlockPos, Float>(24)
    /**
     * Blocks placed since the last resetState; compared against maxBlocks before each placement.
     */
    private var placed = 0

    override fun onEnable() {
        // Resetting the timer here lets the first placement go through only after a full delay.
        delayTimer.reset()
        threatFinder.reset()
        onEvent<MinecraftUpdateEvent> onTick@{ e ->
            val player = e.client.player ?: return@onTick
            val level = e.client.level ?: return@onTick
            // This runs before every other check, so a detection stops the module even when
            // nothing would be placed.
            if (threatFinder.detect(player) != null) {
                disable()
                return@onTick
            }
            // Each failed check clears placed along with the tracked state, so maxBlocks limits
            // one uninterrupted threat rather than the whole session.
            if (onlyOnGround.value && !player.onGround()) { resetState(); return@onTick }
            if (requireTarget.value) {
                TargetFinder.instance.collectTargets(
                    TargetFinder.TargetFilter(range = targetRange.value, fakePlayers = fakePlayers.value),
                    targets
                )
                if (targets.isEmpty()) { resetState(); return@onTick }
            }
            val hand = findBlockSlot()
            // A negative slot means no allowed block is in the hotbar.
            if (hand < 0) { resetState(); return@onTick }
            scanSpots(level, player)
            if (spots.isEmpty()) { resetState(); return@onTick }
            // Spots are rescanned every tick, but placing waits until delay milliseconds have
            // passed since the last placement reset the timer.
            if (!delayTimer.hasElapsed(delay.value)) return@onTick
            placeBlocks(level, player, hand)
        }
    }

    override fun onDisable() {
        resetState()
    }

    override fun handleEvent(type: GameEventType) {
        resetState()
    }

    /**
     * Releases this module's entries in the tracker, rotation manager and scheduler, then empties
     * the buffers and the counter.
     */
    private fun resetState() {
        CombatTracker.instance.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        spots.clear()
        scores.clear()
        targets.clear()
        placed = 0
    }

    private fun findBlockSlot(): Int {
        // With obsidianOnly on, only plain obsidian counts; otherwise crying obsidian and
        // netherite blocks are accepted too.
        return if (obsidianOnly.value) HotbarSwitcher.instance.findHotbarSlot(Items.OBSIDIAN)
        else HotbarSwitcher.instance.findHotbarSlot(Items.OBSIDIAN, Items.CRYING_OBSIDIAN, Items.NETHERITE_BLOCK)
    }

    private fun scanSpots(level: net.minecraft.world.level.Level, player: LocalPlayer) {
        spots.clear()
        scores.clear()

        val origin = player.blockPosition()
        if (cev.value) {
            // Spots above the head always rank first
            for (offset in 1..cevHeight.value) {
                // origin is the feet block, so offset 1 gives above(2), the block right over the
                // head; a height of 3 covers above(2) through above(4).
                val pos = origin.above(1 + offset)
                if (!BlockPlacer.isSpaceFree(level, pos)) continue
                if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue
                spots.add(pos)
                // The maximum float guarantees the later sort puts these spots ahead of every
                // damage score.
                scores[pos] = Float.MAX_VALUE
            }
        }
        val xzRadius = radius.value
        val yRadius = vertical.value
        for (x in -xzRadius..xzRadius) {
            for (y in -yRadius..yRadius) {
                for (z in -xzRadius..xzRadius) {
                    // Keeps a horizontal disc. With radius 4, offset (3, 3) gives 18 > 16 and is
                    // skipped, while (4, 0) is kept.
                    if (x * x + z * z > xzRadius * xzRadius) continue
                    val base = BlockPos(origin.x + x, origin.y + y, origin.z + z)
                    // base is the block a crystal would sit on and placement is the space above
                    // it, which is what gets filled. A spot already added by the head column is
                    // skipped.
                    val placement = base.above()
                    if (placement in scores) continue
                    if (!hasTargetNear(placement)) continue
                    if (!player.isWithinBlockInteractionRange(placement, 0.0)) continue
                    if (!ExplosionCalculator.isValidCrystalBase(level, base)) continue
                    if (!BlockPlacer.isSpaceFree(level, placement)) continue

                    // Exposure is measured at the crystal's centre, half a block in on x and z and
                    // on top of the base.
                    val damage = ExplosionCalculator.getExposure(
                        Vec3(base.x + 0.5, base.y + 1.0, base.z + 0.5),
                        player
                    )
                    // Spots below the threshold are dropped. With the default 6.0, a score of 5.9
                    // is ignored.
                    if (damage < threshold.value) continue
                    spots.add(placement)
                    scores[placement] = damage
                }
            }
        }

        // Highest damage first
        if (spots.size > 1) spots.sortWith { a, b -> compareValues(scores[b] ?: 0.0f, scores[a] ?: 0.0f) }
    }

    private fun hasTargetNear(pos: BlockPos): Boolean {
        // With no target requirement, every spot passes this check.
        if (!requireTarget.value || targets.isEmpty()) return true
        val reach = enemyReach.value
        val reachSq = (reach * reach).toDouble()
        for (target in targets) {
            // Distance runs from the block centre to the target's eye height. With a reach of 5
            // the squared limit is 25, so a centre 3, 4, 0 away just counts.
            val dx = pos.x + 0.5 - target.x
            val dy = pos.y + 0.5 - target.eyeY
            val dz = pos.z + 0.5 - target.z
            if (dx * dx + dy * dy + dz * dz <= reachSq) return true
        }
        return false
    }

    private fun placeBlocks(level: net.minecraft.world.level.Level, player: LocalPlayer, hand: Int) {
        CombatTracker.instance.track(this, spots)
        // recordAttack is only called when at least one spot is in range and has a placement.
        val ready = spots.any { spot ->
            player.isWithinBlockInteractionRange(spot, 0.0) &&
                BlockPlacer.findPlacementAvoiding(level, player, spot) != null
        }
        if (ready) CombatTracker.instance.recordAttack(this)

        // Spots are visited worst first. Those without a placement are skipped, and the first
        // usable one ends the tick through the return below.
        for (spot in spots) {
            val placement = BlockPlacer.findPlacementAvoiding(level, player, spot) ?: continue
            // At the cap, the method returns without resetting, so no more blocks go down until
            // some check clears the counter.
            if (placed >= maxBlocks.value) return
            // Index 1 is Packet. That mode places inside a temporary slot switch and counts the
            // block at once.
            if (mode.value == 1) {
                HotbarSwitcher.instance.runInSlotDefault(hand) {
                    BlockPlacer.place(this, placement, InteractionHand.MAIN_HAND, RotationMode.PACKET, PLACE_TAG)
                    BlockPlacer.sendCurrentRotation()
                }
                placed++
                delayTimer.reset()
            } else if (!ActionScheduler.isScheduled(this)) {
                BlockPlacer.place(
                    this,
                    placement,
                    InteractionHand.MAIN_HAND,
                    RotationMode.STRICT,
                    PLACE_TAG,
                    turnSpeed = rotateSpeed.value,
                    switchSlot = hand,
                    onPlaced = { placed++; delayTimer.reset() }
                )
            }
            return
        }
        // This is reached only when no spot has a placement. State is kept while a strict
        // placement is still queued.
        if (!ActionScheduler.isScheduled(this)) resetState()
    }

    private companion object {
        const val DETECT_GROUP = "Detect"
        const val PLACE_GROUP = "Place"
        const val TARGETS_GROUP = "Targets"
        /**
         * Passed unchanged to every place call from this module.
         */
        const val PLACE_TAG = 46
    }
}
