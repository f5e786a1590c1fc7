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
import dev.delicate.util.entity.EntityOffset
import dev.delicate.util.entity.MotionPredictor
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
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Fills holes near your target with blocks so they cannot stand in them.
 */
class HoleFill : Module(
    name = "HoleFill",
    description = "Fills holes near your target so they cannot use them",
    category = ModuleCategory.COMBAT,
    keyCode = 0
) {
    val range = floatSetting("Range", "How far to look for a target", 8f, 1f, 16f)
    val radius = intSetting("Radius", "Blocks around the target a hole still counts", 5, 1, 8)
    val vertical = intSetting("Vertical", "Levels above and below the target to search", 2, 0, 4)
    val mode = enumSetting("Mode", listOf("Strict", "Packet"), 0, "Strict waits for the turn, Packet does not")
    val delay = intSetting("Delay", "Milliseconds between placements", 100, 0, 1000)
    val rotateSpeed = floatSetting("Rotate Speed", "Degrees per tick while aiming", 170f, 20f, 180f)
    val obsidianOnly = boolSetting("Obsidian Only", "Refuse to fill with anything softer", true)
    val keepMine = boolSetting("Keep Mine", "Never fill the hole you are standing in", true)
    val fakePlayers = boolSetting("Fake Players", "Also react to practice targets", false)
    private val doubles = boolSetting("Doubles", "Also fill two-block holes, both halves", true)
    private val ignoreNakeds = boolSetting("Ignore Nakeds", "Do not fill holes for players wearing no armour", false)
    private val ignoreHoled = boolSetting("Ignore Holed", "Leave a target already sitting in a hole alone", true)
    private val selfSafety = boolSetting("Self Safety", "While you are out of a hole, leave the holes within 2 blocks of you open", false)
    private val predict = boolSetting("Predict", "Judge holes by where the target is about to be", true)
    private val predictTicks = intSetting("Predict Ticks", "How many ticks ahead", 4, 1, 8)
        .visibleIf { predict.value }

    private val targetSelector = leaveDetector()
    private val delayTimer = Stopwatch()

    private val targetEntities = ArrayList<LivingEntity>(8)
    private val fillCandidates = ArrayList<BlockPos>(32)
    private val holePositions = ArrayList<BlockPos>(8)
    private val positionHelper = EntityOffset()

    override fun onEnable() {
        delayTimer.reset()
        targetSelector.reset()

        EventBus.register<MinecraftUpdateEvent>(this) {
            val player = it.client.player ?: return@register
            val level = it.client.level ?: return@register

            if (targetSelector.detect(player) != null) {
                disable()
                return@register
            }

            TargetFinder.collectTargets(
                TargetFinder.TargetFilter(
                    range = range.value,
                    fakePlayers = fakePlayers.value,
                    ignoreNaked = ignoreNakeds.value
                ),
                targetEntities
            )

            collectHoleTargets(level)

            if (holePositions.isEmpty()) {
                clearTargets()
                return@register
            }

            val slot = findBlockSlot()
            if (slot < 0) {
                clearTargets()
                return@register
            }

            collectFillPositions(level, player)
            if (fillCandidates.isEmpty()) {
                clearTargets()
                return@register
            }

            // The delay is checked only after targets, holes and candidates are rebuilt, so the
            // lists stay current while waiting and a placement can start as soon as the timer
            // allows.
            if (!delayTimer.hasElapsed(delay.value)) return@register

            fillHoles(level, player, slot)
        }
    }

    override fun onDisable() {
        clearTargets()
    }

    override fun handleEvent(e: GameEventType) {
        clearTargets()
    }

    /**
     * Releases tracking, rotation and scheduled actions and empties all lists, so nothing carries
     * over after disable or reset.
     */
    private fun clearTargets() {
        CombatTracker.forget(this)
        RotationManager.removeTarget(this)
        ActionScheduler.cancel(this)
        fillCandidates.clear()
        targetEntities.clear()
        holePositions.clear()
    }

    private fun collectHoleTargets(level: Level) {
        holePositions.clear()

        for (entity in targetEntities) {
            val pos = entity.blockPosition()
            // When Ignore Holed is on, a target standing on a void spot or in a quad is skipped
            // before any prediction.
            if (ignoreHoled.value && (SafeSpots.isFullyEnclosed(level, pos) || SafeSpots.findHoleEntrance(level, pos) != null)) continue
            if (!predict.value) {
                holePositions.add(pos)
                continue
            }

            MotionPredictor.predictInto(entity, predictTicks.value, positionHelper)
            // BlockPos.containing floors each coordinate, so a predicted x of -0.3 becomes block
            // -1, not 0.
            holePositions.add(BlockPos.containing(positionHelper.offsetX, positionHelper.offsetY, positionHelper.offsetZ))
        }
    }

    private fun findBlockSlot(): Int = if (obsidianOnly.value) {
        HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN)
    } else {
        HotbarSwitcher.findHotbarSlot(Items.OBSIDIAN, Items.CRYING_OBSIDIAN, Items.NETHERITE_BLOCK)
    }

    private fun collectFillPositions(level: Level, player: LocalPlayer) {
        fillCandidates.clear()
        if (holePositions.isEmpty()) return

        val playerPos = player.blockPosition()
        // true while self safety is on and the player is not standing in a hole
        val selfExposed = selfSafety.value && !SafeSpots.isFullyEnclosed(level, playerPos) &&
            SafeSpots.findHoleEntrance(level, playerPos) == null
        // Used only when both Keep Mine and Doubles are on, so candidates equal to the returned
        // position are skipped.
        val ownHole = if (keepMine.value && doubles.value) SafeSpots.findHoleEntrance(level, playerPos) else null
        // One block past the rounded interaction range; a 4.5 range gives reach 6 and a 13×13×13
        // scan of 2197 cells, trimmed later by the exact range check.
        val reach = ceil(player.blockInteractionRange()).toInt() + 1

        for (dx in -reach..reach) {
            for (dy in -reach..reach) {
                for (dz in -reach..reach) {
                    val x = playerPos.x + dx
                    val y = playerPos.y + dy
                    val z = playerPos.z + dz

                    // The player's own block is skipped only when Keep Mine is on.
                    if (keepMine.value && dx == 0 && dy == 0 && dz == 0) continue
                    if (!isNearTarget(x, y, z)) continue

                    val candidate = BlockPos(x, y, z)
                    if (candidate == ownHole) continue
                    // Squared distance to the block centre, so below 4.0 means closer than 2
                    // blocks.
                    if (selfExposed && candidate.distToCenterSqr(player.x, player.y, player.z) < SELF_SAFETY_DIST_SQ) continue

                    // A cell is kept if it is void, or, with Doubles on, if a quad is found there.
                    if (!SafeSpots.isFullyEnclosed(level, candidate) &&
                        !(doubles.value && SafeSpots.findHoleEntrance(level, candidate) != null)
                    ) continue
                    if (!BlockPlacer.isSpaceFree(level, candidate)) continue
                    if (!player.isWithinBlockInteractionRange(candidate, 0.0)) continue
                    if (CombatTracker.isPositionTracked(candidate, this)) continue

                    fillCandidates.add(candidate)
                }
            }
        }

        // Candidates nearest to any hole position come first, so the closest hole is tried first.
        fillCandidates.sortBy { nearestTargetDistSq(it) }
    }

    private fun nearestTargetDistSq(pos: BlockPos): Double {
        var best = Double.MAX_VALUE
        for (hole in holePositions) {
            val distSq = pos.distSqr(hole)
            if (distSq < best) best = distSq
        }
        return best
    }

    private fun isNearTarget(x: Int, y: Int, z: Int): Boolean {
        // Horizontal distance is a circle and height a separate band: with radius 5 the limit is
        // 25, so dx 3, dz 4 counts but dx 4, dz 4 does not.
        val radiusSq = radius.value * radius.value
        val vertical = vertical.value

        for (target in holePositions) {
            if (abs(y - target.y) > vertical) continue
            val dx = x - target.x
            val dz = z - target.z
            if (dx * dx + dz * dz <= radiusSq) return true
        }

        return false
    }

    private fun fillHoles(level: Level, player: LocalPlayer, slot: Int) {
        // The whole candidate list is tracked before placing, so other modules skip these
        // positions.
        CombatTracker.track(this, fillCandidates)

        for (pos in fillCandidates) {
            val hit = BlockPlacer.findPlacement(level, player, pos) ?: continue

            // Index 1 is "Packet", which places immediately and resets the delay at once.
            if (mode.value == 1) {
                HotbarSwitcher.runInSlotDefault(slot) {
                    BlockPlacer.place(this, hit, InteractionHand.MAIN_HAND, RotationMode.PACKET, PLACE_TIMEOUT)
                    BlockPlacer.sendCurrentRotation()
                }
                delayTimer.reset()
                // Only the first candidate with a placement hit is used; at most one placement
                // starts per tick.
                return
            }

            // In Strict mode nothing new starts while a scheduled action for this module is still
            // running.
            if (ActionScheduler.isScheduled(this)) return

            BlockPlacer.place(
                this,
                hit,
                InteractionHand.MAIN_HAND,
                RotationMode.STRICT,
                PLACE_TIMEOUT,
                turnSpeed = rotateSpeed.value,
                switchSlot = slot
            ) { delayTimer.reset() }
            return
        }
    }

    private companion object {
        const val PLACE_TIMEOUT = 35

        const val SELF_SAFETY_DIST_SQ = 2.0 * 2.0
    }
}
