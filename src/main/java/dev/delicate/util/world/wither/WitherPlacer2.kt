/*
 * Searches the cells around the player's eye for a spot to build a wither and picks the best
 * layout there. findPlacement gathers cells within the blast area's extentX plus padding that are
 * replaceable or a summon base, skipping cells near the eyes of withers still spawning. It orders
 * the cells by the target mode, tries each layout pair through WitherPlacer.planPlacement, and
 * keeps the best result by depth, step count, facing and distance. Failures are kept so
 * describeFailure can explain an empty result, and the other helpers supply the aim point, the
 * interaction range and the wither eyes.
 */
package dev.delicate.util.world.wither

import dev.delicate.util.rotation.RotationManager
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.random.Random
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3

object WitherPlacer2 {
    /**
     * Added to plan.extentX to give the search radius; an extentX of 4.0 gives a radius of 6.3 and
     * a cube reach of 7.
     */
    private const val REACH_PADDING = 2.3
    /**
     * Checked only after a target's whole layout loop, so the RANDOM count can pass this before
     * the search stops.
     */
    private const val RANDOM_LIMIT = 8
    /**
     * Bounds the target's index in the ordered list, so only the first three targets feed
     * earlyFailure.
     */
    private const val MAX_FACE_INDEX = 3
    private const val RANGE_MARGIN = 0.05
    private const val RANGE_BONUS = 1.0

    enum class TargetMode(val label: String) {
        CROSSHAIR("Crosshair"),
        FURTHEST("Furthest"),
        CLOSEST("Closest"),
        RANDOM("Random");

        companion object {
            val labels = entries.map(TargetMode::label)

            /**
             * An unknown label falls back to CROSSHAIR.
             */
            fun fromLabel(label: String): TargetMode = entries.firstOrNull { it.label == label } ?: CROSSHAIR
        }
    }

    enum class Orientation(val label: String) {
        ANY("Any"),
        UPRIGHT("Upright"),
        FLAT("Flat");

        companion object {
            val labels = entries.map(Orientation::label)

            /**
             * An unknown label falls back to ANY.
             */
            fun fromLabel(label: String): Orientation = entries.firstOrNull { it.label == label } ?: ANY
        }
    }

    class PlacementCandidate(
        val placement: WitherLayout,
        val outcome: WitherPlan
    )

    /**
     * reason is set only when candidate is null, and isBlocked records that at least one cell was
     * skipped near a spawning wither's eye.
     */
    class PlacementResult(
        val candidate: PlacementCandidate?,
        val reason: PlacementMode?,
        val isTag: Boolean,
        val isBlocked: Boolean
    )

    private class PlacementScore(
        val outcome: PlacementCandidate,
        val depth: Int,
        val rank: Int,
        val sideIndex: Int,
        val distance: Double
    ) {
        /**
         * Lower depth wins first, then fewer steps, then upright over flat, then the shorter
         * distance; a full tie returns false, so the earlier score stays.
         */
        fun isBetterThan(other: PlacementScore): Boolean {
            return when {
                depth != other.depth -> depth < other.depth
                rank != other.rank -> rank < other.rank
                sideIndex != other.sideIndex -> sideIndex < other.sideIndex
                else -> distance < other.distance
            }
        }
    }

    fun findPlacement(
        level: Level,
        sender: LocalPlayer,
        plan: WitherBlastArea,
        mode: TargetMode,
        requestedPlacement: Orientation,
        rng: Random,
        blockedLayouts: Set<WitherLayout>,
        witherEyes: List<Vec3>,
        minEyeDistance: Double
    ): PlacementResult {
        val origin = sender.eyePosition
        // The aim point is used only in CROSSHAIR mode, where the ray is cast extentX blocks long.
        val aim = if (mode == TargetMode.CROSSHAIR) raycastHit(level, sender, plan.extentX) else origin
        val placements = when (requestedPlacement) {
            Orientation.UPRIGHT -> WitherLayout.upPairs
            Orientation.FLAT -> WitherLayout.horizontalPairs
            Orientation.ANY -> WitherLayout.upPairs + WitherLayout.horizontalPairs
        }
        val radius = plan.extentX + REACH_PADDING
        val searchReach = ceil(radius).toInt()
        val center = BlockPos.containing(origin)
        // Squared so eye distances can be compared without a square root.
        val minDistanceSquared = minEyeDistance * minEyeDistance
        var hasBlockedTarget = false
        val targets = mutableListOf<Pair<BlockPos, Double>>()

        for (x in -searchReach..searchReach) {
            for (y in -searchReach..searchReach) {
                for (z in -searchReach..searchReach) {
                    val target = center.offset(x, y, z)
                    // All distances are measured from the block's center.
                    val hit = target.center
                    if (hit.distanceToSqr(origin) > radius * radius) continue

                    val targetState = plan.blockStateProvider(target)
                    // An occupied cell stays in the list only when it is a summon base.
                    if (!targetState.canBeReplaced() && !WitherPlacer.isSummonBase(targetState)) continue
                    if (witherEyes.any { it.distanceToSqr(hit) < minDistanceSquared }) {
                        hasBlockedTarget = true
                        continue
                    }

                    val distance = when (mode) {
                        TargetMode.CROSSHAIR -> hit.distanceTo(aim)
                        TargetMode.CLOSEST -> hit.distanceTo(origin)
                        // Inverted so the ascending sort puts far cells first; with radius 6.3, a
                        // cell 5.0 away scores 1.3.
                        TargetMode.FURTHEST -> radius - hit.distanceTo(origin)
                        // Every RANDOM target has depth 0, so the depth break never fires and only
                        // RANDOM_LIMIT stops the search early.
                        TargetMode.RANDOM -> 0.0
                    }
                    targets += target to distance
                }
            }
        }

        if (mode == TargetMode.RANDOM) {
            targets.shuffle(rng)
        } else if (targets.size > 1) {
            // Ascending by the score in second, so the best cells are tried first.
            targets.sortWith(SecondComparator())
        }

        var bestPlacement: PlacementScore? = null
        var bestTag: PlacementScore? = null
        var maxFailure: PlacementMode? = null
        var earlyFailure: PlacementMode? = null
        var evaluated = 0

        for ((index, target) in targets.withIndex()) {
            val distance = target.second
            // Groups scores by whole blocks, so 2.4 and 2.9 share depth 2 and are then ranked by
            // step count rather than raw distance.
            val depth = floor(distance).toInt()
            // Only a regular placement ends the search here; TAG results never stop it.
            if (bestPlacement != null && depth > bestPlacement.depth) break

            for ((side, up) in placements) {
                val placement = WitherLayout(target.first, side, up)
                if (blockedLayouts.contains(placement)) continue

                val result = WitherPlacer.planPlacement(level, sender, placement, plan)
                // This plan is the result's WitherPlan and shadows the blast area parameter for
                // the rest of the loop.
                val plan = result.plan
                val failure = result.reason

                // Keeps the failure with the highest ordinal seen across all targets.
                if (failure != null && (maxFailure == null || failure.ordinal > maxFailure.ordinal)) {
                    maxFailure = failure
                }
                // Failures on the best-ranked targets are kept apart and preferred when the reason
                // is reported.
                if (failure != null && index < MAX_FACE_INDEX && (earlyFailure == null || failure.ordinal > earlyFailure.ordinal)) {
                    earlyFailure = failure
                }
                // A result that carries a plan goes on even with a failure, and only TAG is
                // handled apart below.
                if (plan == null) continue

                val score = PlacementScore(
                    PlacementCandidate(placement, plan),
                    depth,
                    plan.stepCount,
                    if (placement.isFacingUp) 0 else 1,
                    distance
                )

                // TAG plans compete on their own and never become the returned candidate; they
                // only set isTag.
                if (failure == PlacementMode.TAG) {
                    if (bestTag == null || score.isBetterThan(bestTag)) {
                        bestTag = score
                    }
                } else {
                    if (bestPlacement == null || score.isBetterThan(bestPlacement)) {
                        bestPlacement = score
                    }
                    evaluated += 1
                }
            }

            // Counts only plans that were not TAG failures.
            if (mode == TargetMode.RANDOM && evaluated >= RANDOM_LIMIT) break
        }

        // True when a TAG plan ranks ahead of the best regular placement, or no regular placement
        // exists.
        val isTag = bestTag != null && (bestPlacement == null || bestTag.isBetterThan(bestPlacement))
        val placement = bestPlacement
        // The reason is null whenever a candidate is found; otherwise the early failure comes
        // before the overall worst.
        return PlacementResult(
            placement?.outcome,
            if (placement == null) earlyFailure ?: maxFailure else null,
            isTag,
            hasBlockedTarget
        )
    }

    /**
     * Returns the block hit point, or the ray's end point when nothing is hit; it aims with the
     * render pitch and yaw from RotationManager, traces outline shapes and ignores fluids.
     */
    fun raycastHit(level: Level, player: LocalPlayer, distance: Double): Vec3 {
        val eyePosition = player.eyePosition
        val look = Entity.calculateViewVector(RotationManager.getRenderPitch(player), RotationManager.getRenderYaw(player))
        val look2 = eyePosition.add(look.scale(distance))
        val intercept = level.clip(ClipContext(eyePosition, look2, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
        return if (intercept.type == HitResult.Type.BLOCK) intercept.location else look2
    }

    /**
     * Takes the smaller of the player's interaction range and the attribute plus 1.0, then
     * subtracts 0.05; an attribute of 4.5 and a range of 4.5 give 4.45.
     */
    fun getInteractionRange(player: LocalPlayer): Double {
        val attrRange = player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + RANGE_BONUS
        return min(player.blockInteractionRange(), attrRange) - RANGE_MARGIN
    }

    /**
     * Matches living withers whose invulnerableTicks lie from 1 through spawnTicks - 1, within a
     * box grown by searchRange around the player.
     */
    fun findWitherEyes(level: Level, player: LocalPlayer, searchRange: Double, spawnTicks: Int): List<Vec3> {
        return level.getEntitiesOfClass(
            WitherBoss::class.java,
            player.boundingBox.inflate(searchRange)
        ) { it.isAlive && it.invulnerableTicks in 1 ..< spawnTicks }
            .map { it.eyePosition }
    }

// ~ Text formatting functions
    /**
     * Returns detailed failure description for user feedback.
     */
    fun describeFailure(
        mode: PlacementMode?,
        off: Boolean,
        air: Boolean,
        neighbor: Boolean,
        imposing: Boolean
    ): String {
        when (mode) {
            // With AirPlace or NoCheatPlus on, it only says to clear the blocks; otherwise it also
            // suggests AirPlace.
            PlacementMode.GAP -> return ("Grass, flowers, snow or water beside the bottom block stop the wither" +
                    if (air || off) ", so clear them."
                    else ". Clear them, or turn on AirPlace to build above them."
                    )

            // A null reason gets the same text as SPACE.
            PlacementMode.SPACE, null -> return "It needs a clear 3 by 3 space with plain air on both sides of the bottom block."
            PlacementMode.TAG -> return "AutoNameTag can't reach that far. Raise its Range, or switch it off."
            // Checks run in order: NoCheatPlus first, then AirPlace off, then a missing neighbor,
            // and imposing adds the Orientation hint.
            PlacementMode.SUPPORT -> return if (off) "Nothing goes in mid-air while the AntiCheat module's NoCheatPlus is on."
            else if (!air) (if (imposing) "Turn on AirPlace to build in mid-air, or set Orientation to Any."
            else "Turn on AirPlace to build in mid-air.")
            else if (!neighbor) (if (imposing)
                "The server takes back blocks placed in mid-air, so it needs something to build against, or set Orientation to Any."
            else
                "The server takes back blocks placed in mid-air, so it needs something to build against.")
            else "It needs something to build against here."
            PlacementMode.FACE -> return if (imposing) "Stand higher, or set Orientation to Any."
            else "Stand higher so it can click the tops of the blocks."
            PlacementMode.REACH -> return "Move closer to open ground."
        }
    }

    /**
     * Compares only the Double score and ignores the position.
     */
    private class SecondComparator : Comparator<Pair<BlockPos, Double>> {
        override fun compare(a: Pair<BlockPos, Double>, b: Pair<BlockPos, Double>): Int {
            return compareValues(a.second, b.second)
        }
    }
}
