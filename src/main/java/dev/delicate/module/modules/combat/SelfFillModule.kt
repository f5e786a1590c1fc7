package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.ActionScheduler
import dev.delicate.util.Stopwatch
import dev.delicate.util.combat.CombatTracker
import dev.delicate.util.combat.SafeSpots
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.player.BlockPlacer
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.PlacementHit
import dev.delicate.util.player.RotationMode
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import kotlin.math.abs

/**
 * Fills holes around you.
 *
 * Candidates are searched within a horizontal circle of the configured radius
 * and the configured number of levels above and below your feet, and are
 * tried closest first.
 */
class SelfFillModule : Module(
    name = "SelfFill",
    description = "Fills the holes around you so nobody can use them against you",
    category = ModuleCategory.COMBAT,
    0
) {
    val radiusSetting = intSetting("Radius", "Blocks around you to search", 3, 1, 6)
    val verticalSetting = intSetting("Vertical", "Levels above and below you to search", 1, 0, 3)

    val modeSetting = enumSetting(
        "Mode",
        listOf("Strict", "Packet"),
        0,
        "Strict waits for the turn, Packet does not"
    )

    val delaySetting = intSetting("Delay", "Milliseconds between placements", 100, 0, 1000)

    val rotateSpeedSetting = floatSetting(
        "Rotate Speed",
        "Degrees per tick while aiming",
        170f,
        20f,
        180f
    )

    val obsidianOnlySetting = boolSetting(
        "Obsidian Only", "Refuse to fill with anything softer", true
    )

    val keepMineSetting = boolSetting(
        "Keep Mine", "Never fill the hole you are standing in", true
    )

    val onGroundSetting = boolSetting(
        "Only On Ground", "Do nothing while airborne", true
    )

    val requireTargetSetting = boolSetting(
        "Require Target", "Only fill while somebody is nearby", true
    )

    val targetRangeSetting = floatSetting(
        "Target Range", "How close somebody has to be to count", 8f, 2f, 16f
    ).visibleIf { requireTargetSetting.value }

    val fakePlayersSetting = boolSetting(
        "Fake Players", "Also react to practice targets", false
    )

    private val targetTracker = leaveDetector()

    private val timer = Stopwatch()
    /**
     * These lists are reused every tick. collectHoles and reset clear them.
     */
    private val holes = ArrayList<BlockPos>(16)
    private val targets = ArrayList<LivingEntity>(8)

    private companion object {
        const val PLACE_RANGE = 44
    }

    override fun onEnable() {
        timer.reset()
        targetTracker.reset()
        onEvent<MinecraftUpdateEvent> { event -> onUpdate(event) }
    }

    override fun onDisable() {
        reset()
    }

    /**
     * Every game event drops tracking, aim and any scheduled placement, but not the delay timer.
     */
    override fun handleEvent(event: GameEventType) {
        reset()
    }

    private fun reset() {
        CombatTracker.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        holes.clear()
        targets.clear()
    }

    private fun findMaterialSlot(): Int {
        return if (obsidianOnlySetting.value) {
            HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN)
        } else {
            HotbarSwitcher.findHotbarSlot(
                Items.OBSIDIAN, Items.CRYING_OBSIDIAN, Items.NETHERITE_BLOCK
            )
        }
    }

    private fun collectHoles(level: Level, player: LocalPlayer) {
        holes.clear()
        val origin = player.blockPosition()
        val radius = radiusSetting.value

        val vertical = verticalSetting.value

        for (x in -radius..radius) {
            for (y in -vertical..vertical) {
                for (z in -radius..radius) {
                    // Keep Mine skips only the block at your feet. The blocks directly above and
                    // below it stay candidates.
                    if (keepMineSetting.value && x == 0 && y == 0 && z == 0) continue
                    // This keeps a circle on each level, so the search covers a cylinder. With
                    // radius 3, (2,2) is kept because 8 ≤ 9, while (3,1) is dropped because 10 >
                    // 9.
                    if (x * x + z * z > radius * radius) continue

                    val pos = BlockPos(origin.x + x, origin.y + y, origin.z + z)
                    if (!SafeSpots.isFullyEnclosed(level, pos)) continue
                    if (!BlockPlacer.isSpaceFree(level, pos)) continue
                    if (!player.isWithinBlockInteractionRange(pos, 0.0)) continue
                    holes.add(pos)
                }
            }
        }

        if (holes.size > 1) {
            holes.sortWith(DistanceComparator(origin))
        }
    }

    /**
     * At most one hole is acted on per call; the loop returns after the first hole that has a
     * placement.
     */
    private fun placeHoles(level: Level, player: LocalPlayer, slot: Int) {
        // tell the tracker about every candidate hole
        CombatTracker.track(this, holes)

        // record an attack only if some hole can actually be placed right now
        val actionable = holes.any { p ->
            player.isWithinBlockInteractionRange(p, 0.0) &&
                BlockPlacer.findPlacementAvoiding(level, player, p) != null
        }
        // The attack is recorded only when some hole has a placement right now. Holes that are
        // merely tracked do not count.
        if (actionable) CombatTracker.recordAttack(this)

        for (pos in holes) {
            val hit = BlockPlacer.findPlacementAvoiding(level, player, pos) ?: continue

            // Packet mode places right away instead of waiting for the rotation
            if (modeSetting.value == 1) {
                HotbarSwitcher.runInSlotDefault(slot) { placeHole(hit); }
                // Packet restarts the delay as soon as the place is sent. Strict restarts it only
                // when onPlaced runs.
                timer.reset()
                return
            }

            // In Strict mode, no new placement starts while one is still scheduled.
            if (ActionScheduler.isScheduled(this)) return

            BlockPlacer.place(
                module = this,
                placement = hit,
                hand = InteractionHand.MAIN_HAND,
                rotationMode = RotationMode.STRICT,
                priority = PLACE_RANGE,
                turnSpeed = rotateSpeedSetting.value,
                switchSlot = slot,
                onPlaced = { resetTimer() })
            return
        }
    }

    private fun placeHole(hit: PlacementHit) {
        BlockPlacer.place(this, hit, InteractionHand.MAIN_HAND, RotationMode.PACKET, PLACE_RANGE)
        BlockPlacer.sendCurrentRotation()
    }

    private fun resetTimer() {
        timer.reset()
    }

    private fun onUpdate(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        val level = event.client.level ?: return

        // turn off as soon as the leave detector reports something
        if (targetTracker.detect(player) != null) {
            disable(); return
        }

        // While airborne, pending aim and scheduled placements are dropped, not just paused.
        if (onGroundSetting.value && !player.onGround()) {
            reset()
            return
        }

        if (requireTargetSetting.value) {
            TargetFinder.collectTargets(
                TargetFinder.TargetFilter(
                    targetRangeSetting.value, fakePlayers = fakePlayersSetting.value
                ), targets
            )
            if (targets.isEmpty()) {
                reset()
                return
            }
        }

        val slot = findMaterialSlot()
        if (slot < 0) {
            reset()
            return
        }

        collectHoles(level, player)
        if (holes.isEmpty()) {
            reset()
            return
        }

        // The delay is checked after collecting holes, so the list is rebuilt every tick even
        // while waiting.
        if (!timer.hasElapsed(delaySetting.value)) return

        placeHoles(level, player, slot)
    }

    /**
     * This orders holes by Manhattan distance from your feet. The hole directly above scores 1 and
     * the diagonal (1,0,1) scores 2, so straight up or down comes first. The sort is stable, so
     * ties keep their scan order.
     */
    private class DistanceComparator(private val origin: BlockPos) : Comparator<BlockPos> {
        override fun compare(a: BlockPos, b: BlockPos): Int {
            val da = abs(a.x - origin.x) + abs(a.y - origin.y) + abs(a.z - origin.z)
            val db = abs(b.x - origin.x) + abs(b.y - origin.y) + abs(b.z - origin.z)
            return compareValues(da, db)
        }
    }
}
