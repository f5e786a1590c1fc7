package dev.delicate.util.world.wither

import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.boss.wither.WitherBoss
import net.minecraft.world.level.ClipContext
import net.minecraft.world.level.Level
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.random.Random

/**
 * Finds room for a wither build near the player.
 */
object WitherSite {

    /** The order in which candidate bases are tried. */
    enum class Priority(val label: String) {
        CROSSHAIR("Crosshair"),
        FURTHEST("Furthest"),
        CLOSEST("Closest"),
        RANDOM("Random");

        companion object {
            val labels = Priority.entries.map { it.label }
            /**
             * An unknown label falls back to CROSSHAIR.
             */
            fun of(label: String) = Priority.entries.firstOrNull { it.label == label } ?: CROSSHAIR
        }
    }

    /** Which layouts are tried: upright ones, flat ones, or both. */
    enum class Orientation(val label: String) {
        ANY("Any"),
        UPRIGHT("Upright"),
        FLAT("Flat");

        companion object {
            val labels = Orientation.entries.map { it.label }
            /**
             * An unknown label falls back to ANY.
             */
            fun of(label: String) = Orientation.entries.firstOrNull { it.label == label } ?: ANY
        }
    }

    class Found(val layout: WitherLayout, val plan: WitherPlan)

    class Result(
        val found: Found?,
        /** Why nothing was found; null when something was. */
        val fail: WitherFail?,
        /** True when the best room seen was skipped because its name tag can't be reached. */
        val tagLimited: Boolean,
        /** True when a base was skipped for lying within the blast radius of a point to avoid. */
        val blasted: Boolean
    )

    // Kept off the click reach so clicks stay inside it.
    private const val TEST_MARGIN = 0.05

    // How far past the rules' range the search for bases extends.
    private const val BUILD_MARGIN = 2.3

    // How many plans RANDOM will weigh before committing to one.
    private const val RANDOM_PICKS = 8

    // Failures among this many first bases are reported ahead of failures further out.
    private const val NEAR_BASES = 3

    /** Added to the server's interaction range attribute. */
    private const val SERVER_SLACK = 1.0

    /** Eye positions of live withers within [radius] whose invulnerability ends within [soonTicks] ticks. */
    fun blasts(level: Level, player: LocalPlayer, radius: Double, soonTicks: Int): List<Vec3> =
        level.getEntitiesOfClass(WitherBoss::class.java, player.boundingBox.inflate(radius)) {
            // Ticks of 0 are excluded, and soonTicks itself is too. A soonTicks of 1 or less
            // matches no wither.
            it.isAlive && it.invulnerableTicks in 1..<soonTicks
        }.map { it.eyePosition }

    fun find(
        level: Level,
        player: LocalPlayer,
        rules: WitherRules,
        priority: Priority,
        orientation: Orientation,
        random: Random,
        skip: Set<WitherLayout>,
        avoid: List<Vec3>,
        blastRadius: Double
    ): Result {
        val eye = player.eyePosition
        // Only CROSSHAIR reads aim, and it is cast out to the rules' range.
        val aim = if (priority == Priority.CROSSHAIR) aimPoint(level, player, rules.range) else eye

        val shapes = when (orientation) {
            Orientation.UPRIGHT -> WitherLayout.UPRIGHT
            Orientation.FLAT -> WitherLayout.FLAT
            Orientation.ANY -> WitherLayout.UPRIGHT + WitherLayout.FLAT
        }

        val limit = rules.range + BUILD_MARGIN
        // With a range of 4.5, limit is 6.8 and span is 7, so a 15 by 15 by 15 cube is scanned and
        // trimmed to a sphere below.
        val span = ceil(limit).toInt()
        val origin = BlockPos.containing(eye)
        // Squared, because avoid points are compared by squared distance. A radius of 0 cuts
        // nothing.
        val cutRange = blastRadius * blastRadius

        var bestTag: Scored? = null
        var topFail: WitherFail? = null
        var cutOff = false
        val bases = ArrayList<Pair<BlockPos, Double>>()
        // Every replaceable or wither-body cell within the limit is a candidate base.
        for (dx in -span..span) for (dy in -span..span) for (dz in -span..span) {
            val pos = origin.offset(dx, dy, dz)
            val cell = Vec3.atCenterOf(pos)
            if (cell.distanceToSqr(eye) > limit * limit) continue
            val state = rules.state(pos)
            if (!state.canBeReplaced() && !WitherPlanner.isBody(state)) continue
            // cutOff is only set for cells that would otherwise have been candidates.
            if (avoid.any { it.distanceToSqr(cell) < cutRange }) {
                cutOff = true
                continue
            }

            // Lower keys are tried first; FURTHEST flips the distance so far bases come first.
            val order = when (priority) {
                Priority.CROSSHAIR -> cell.distanceTo(aim)
                // Keys stay at zero or above because cells beyond limit are skipped. With limit
                // 6.8, a cell 6.0 away gets 0.8.
                Priority.FURTHEST -> limit - cell.distanceTo(eye)
                Priority.CLOSEST -> cell.distanceTo(eye)
                Priority.RANDOM -> 0.0
            }

            bases.add(pos to order)
        }

        // RANDOM tries the bases in a random order, the others by key, lowest first.
        if (priority == Priority.RANDOM) bases.shuffle(random)
        else if (bases.size > 1) bases.sortBy { it.second }

        var plans = 0
        var bestPlan: Scored? = null
        var nearby: WitherFail? = null
        for ((index, entry) in bases.withIndex()) {
            val base = entry.first
            val key = entry.second
            // Bases fall into one-block shells by their key, so a key of 2.7 is shell 2. Under
            // RANDOM every key is 0.0, so all bases share shell 0 and only RANDOM_PICKS ends the
            // loop early.
            val shell = floor(key).toInt()
            // Bases in a later shell cannot beat the best plan so far.
            if (bestPlan != null && shell > bestPlan.shell) break

            for ((up, rotated) in shapes) {
                val layout = WitherLayout(base, up, rotated)
                // Layouts in skip are passed over whatever their score, so they add no failure
                // either.
                if (layout in skip) continue
                val evidence = WitherPlanner.plan(level, player, layout, rules)
                val why = evidence.fail
                // Keep the highest failure overall, and separately the highest among the first bases.
                if (why != null && (topFail == null || why.ordinal > topFail.ordinal)) topFail = why
                // index follows the sorted or shuffled order, so under RANDOM these first bases
                // are random ones.
                if (why != null && index < NEAR_BASES && (nearby == null || why.ordinal > nearby.ordinal))
                    nearby = why
                val plan = evidence.plan ?: continue

                // A flat layout ranks 1, so on equal air clicks an upright layout wins.
                val scored = Scored(Found(layout, plan), shell, plan.airClicks, if (layout.upright) 0 else 1, key)
                // Plans whose name tag is out of reach are kept apart.
                if (why == WitherFail.TAG) {
                    // Tag-limited plans never count toward RANDOM_PICKS, never set bestPlan and
                    // never trigger the shell cutoff.
                    if (bestTag == null || scored.beats(bestTag)) bestTag = scored
                    continue
                }
                if (bestPlan == null || scored.beats(bestPlan)) bestPlan = scored
                // Counts usable plans only, including ones that did not beat the best.
                plans++
            }
            // RANDOM stops once it has weighed RANDOM_PICKS plans.
            if (priority == Priority.RANDOM && plans >= RANDOM_PICKS) break
        }

        // The tag-limited plan only counts when it beats the best usable one.
        val tagLimited = bestTag != null && (bestPlan == null || bestTag.beats(bestPlan))
        // A failure among the first bases outranks a higher failure further out. fail stays null
        // whenever a usable plan exists.
        return Result(bestPlan?.found, if (bestPlan == null) nearby ?: topFail else null, tagLimited, cutOff)
    }

    private class Scored(val found: Found, val shell: Int, val air: Int, val rank: Int, val key: Double) {
        fun beats(other: Scored) = when {
            // Compares shell, then air clicks, then upright over flat, then the lower key. A full
            // tie keeps the earlier plan.
            shell != other.shell -> shell < other.shell
            air != other.air -> air < other.air
            rank != other.rank -> rank < other.rank
            else -> key < other.key
        }
    }

    /** The point the crosshair rests on, or the end of its reach if it rests on nothing. */
    fun aimPoint(level: Level, player: LocalPlayer, reach: Double): Vec3 {
        val eye = player.eyePosition
        val look = Entity.calculateViewVector(RotationManager.cameraPitch(player), RotationManager.cameraYaw(player))
        val end = eye.add(look.scale(reach))
        val hit = level.clip(ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player))
        // Block outlines stop the ray but fluids do not, so water is looked through.
        return if (hit.type == HitResult.Type.BLOCK) hit.location else end
    }

    /**
     * How far it can click: the client's range, capped at the interaction range attribute plus
     * [SERVER_SLACK], less a small margin.
     */
    fun clickReach(player: LocalPlayer): Double =
        min(player.blockInteractionRange(), player.getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE) + SERVER_SLACK)
            .let { it - TEST_MARGIN }

    /** A hint for the player on why no room was found. */
    fun noRoomHint(fail: WitherFail?, ncp: Boolean, airPlaceOn: Boolean, airAvailable: Boolean, uprightOnly: Boolean): String =
        when (fail) {
            // A null failure gets the same hint as SPACE.
            null, WitherFail.SPACE -> "It needs a clear 3 by 3 space with plain air on both sides of the bottom block."
            WitherFail.SUPPORT -> when {
                ncp -> "Nothing goes in mid-air while the AntiCheat module's NoCheatPlus is on."
                !airPlaceOn && uprightOnly -> "Turn on AirPlace to build in mid-air, or set Orientation to Any."
                !airPlaceOn -> "Turn on AirPlace to build in mid-air."
                !airAvailable && uprightOnly ->
                    "The server takes back blocks placed in mid-air, so it needs something to build against, or set Orientation to Any."
                !airAvailable -> "The server takes back blocks placed in mid-air, so it needs something to build against."
                else -> "It needs something to build against here."
            }
            WitherFail.GAP -> {
                val what = "Grass, flowers, snow or water beside the bottom block stop the wither"
                if (!airPlaceOn && !ncp) "$what. Clear them, or turn on AirPlace to build above them."
                else "$what, so clear them."
            }
            WitherFail.FACE -> if (uprightOnly) "Stand higher, or set Orientation to Any."
            else "Stand higher so it can click the tops of the blocks."
            WitherFail.TAG -> "AutoNameTag can't reach that far. Raise its Range, or switch it off."
            WitherFail.REACH -> "Move closer to open ground."
        }
}
