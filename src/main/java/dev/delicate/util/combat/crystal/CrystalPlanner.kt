package dev.delicate.util.combat.crystal

import dev.delicate.util.combat.CombatCoordinator
import dev.delicate.util.combat.DamageManager
import dev.delicate.util.combat.NetworkModel
import dev.delicate.util.combat.SurroundTopology
import dev.delicate.util.combat.Topology
import dev.delicate.util.entity.EntityTracker
import dev.delicate.util.entity.MotionPrediction
import java.util.Arrays
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.ExperienceOrb
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3

/**
 * Crystal planner: scores break and place candidates against the primary target, refines the
 * best ones with the detailed model and a follow-up estimate, then selects the actions to send.
 * Candidates are kept in the plan's reused, score-ordered pools of eight.
 */
object CrystalPlanner {
    /** Place candidates re-scored with the detailed estimate. */
    private const val DETAILED_OPTIONS = 6
    private const val FOLLOW_OPTIONS = 3

    /** Ticks simulated for the knockback displacement of a follow-up. */
    private const val FOLLOW_TICKS = 8

    private const val FOLLOW_NEXT = 5

    /** Minimum aim cosine for pairing a second action on the same look. */
    private const val PAIR_AIM_COS = 0.978
    private const val FOLLOW_KILL_BONUS = 3f
    private const val HOLE_ESCAPE_BONUS = 2f

    /**
     * Shared result buffer, overwritten by every DamageEstimator call; read its fields before the
     * next estimate.
     */
    private val estimate: DamageEstimate = DamageEstimate()

    /**
     * One scratch action reused for every candidate. insert copies it into a pool slot, so the
     * scratch itself is never kept.
     */
    private val scratch: CrystalAction = CrystalAction()

    /**
     * Written by placementConfidence and blastClears for the candidate being scored, then copied
     * into CrystalAction.clears.
     */
    private var clearing: EndCrystal? = null

    /** Reused buffer for crystal knockback. */
    private val kick = DoubleArray(3)

    /** Latest plan's config. Null until the first plan. */
    var activeConfig: CrystalConfig? = null
        private set

    private const val BASE_REACH = 2

    /** Discount for a crystal in the placement box that is about to be popped. */
    private const val PENDING_CONFIDENCE = 0.85f

    /** Time, on top of the RTT, during which a stopped dig still counts as a gap to fill. */
    private const val CITY_FILL_MS = 1000L

    /** Time, on top of the RTT, during which the drop of a mined block is still expected. */
    private const val DROP_SEEN_MS = 150L

    private const val LOWER_HITBOX_CONFIDENCE = 0.7f
    private val lowerScratch = MotionPrediction()

    /** Discount when the target's arrival box overlaps the placement. */
    private const val WALK_IN_CONFIDENCE = 0.4f

    /** Discount for a base whose placement failed recently. */
    private const val FAILED_CONFIDENCE = 0.5f

    /** Vanilla ground/air friction and gravity constants for [displace]. */
    private const val GROUND_FRICTION = 0.546
    private const val AIR_FRICTION = 0.910
    private const val GRAVITY = 0.08
    private const val VERTICAL_DRAG = 0.980

    /**
     * Order matters: breaks are solved before places so sequential placing can treat the best
     * break as popping; refine rescores the pools before select reads their heads.
     */
    fun plan(ctx: CrystalContext, config: CrystalConfig, out: CrystalPlan) {
        out.clear()
        activeConfig = config
        val t = ctx.primary
        val predicted = t.at(ctx.placeHorizon)
        out.predictedBox = predicted.box(t.entity)
        out.predictionRadius = predicted.radius
        out.predictionConfidence = predicted.confidence
        out.predictionModel = predicted.model.name.lowercase()
        out.entropy = t.entropy
        out.breakHorizon = ctx.breakHorizon
        out.placeHorizon = ctx.placeHorizon
        // Runs first so the coordinator's fill flag for the dug gap is current when the plan reads
        // it back.
        noteFillViable(ctx, config)

        solve(ctx, t, config, out)

        // Nothing found against a protected target: retry with face placing allowed.
        if (config.facePlaceHoled && !t.facePlace && t.protected
            && out.breakCount == 0 && out.placeCount == 0 && out.ready.kind == CrystalActionKind.NONE
        ) {
            // The retry reuses the same pools, which the first pass left empty; only the
            // evaluation budget counter is reset.
            t.starve()
            out.evaluated = 0
            solve(ctx, t, config, out)
        }
        refine(ctx, t, config, out)
        select(ctx, config, out)
    }

    /** Both action kinds into the plan's reused buffers. */
    private fun solve(ctx: CrystalContext, t: TargetView, config: CrystalConfig, out: CrystalPlan) {
        if (config.breakCrystals) solveBreaks(ctx, t, config, out)
        if (config.place) {
            // With sequential placing, the best break's crystal is treated as already popping.
            val poppingAny = config.sequential && out.breakCount > 0
            solvePlaces(ctx, t, config, if (poppingAny) out.breaks[0].crystal else null, out)
        }
    }

    /**
     * Ticks before the server sees our aim on the action, 0 when no turn is needed, or -1 when
     * rotating is blocked.
     */
    private fun rotationDelay(
        ctx: CrystalContext, config: CrystalConfig, kind: CrystalActionKind,
        box: AABB, own: Double, aim: Vec3
    ): Int {
        // Kinds the config does not aim for never wait on a turn.
        if (!config.aims(kind)) return 0
        if (CrystalGeometry.heldLookMeets(ctx.player, box, own)) return 0
        if (ctx.rotationBlocked) return -1
        val turn = CrystalGeometry.turnFromHeld(ctx.player, aim.x, aim.y, aim.z)
        // Example: a 50 degree turn at speed 20 gives ceil(2.5) = 3 ticks, or 2 without strict
        // rotation. The speed is floored at 1 to avoid dividing by zero. The minus one applies
        // after the floor of 1, so a small non-strict turn yields 0.
        val turns = ceil(turn / config.rotationSpeed.coerceAtLeast(1f)).toInt()
            .coerceAtLeast(1) - if (config.strictRotation) 0 else 1
        return turns
    }

    // ---- break candidates ----

    private fun solveBreaks(ctx: CrystalContext, t: TargetView, config: CrystalConfig, out: CrystalPlan) {
        val player = ctx.player
        for (crystal in CrystalTracker.live) {
            if (!crystal.isAlive) continue
            // Per-entity predicates short-circuit before the blast math.
            if (!CrystalTracker.attackable(crystal.id)) { out.reject(Reject.BUSY);   continue }
            if (!CrystalGeometry.canReachCrystal(player, crystal, config)) { out.reject(Reject.REACH);   continue }
            if (crystal.tickCount < config.ticksExisted) { out.reject(Reject.YOUNG);   continue }
            if (config.onlyOwn && !CrystalTracker.isOwn(crystal.id)) { out.reject(Reject.NOT_OWN);   continue }
            val standAt = crystal.boundingBox.center
            if (!CrystalGeometry.withinWallRange(player, ctx.world, standAt, null, config)) { out.reject(Reject.WALLS); continue }
            if (!CrystalGeometry.inView(player, config, standAt.x, standAt.y, standAt.z)) { out.reject(Reject.VIEW);  continue }

            val aim = CrystalGeometry.hitPoint(player, crystal.boundingBox)
            val delay = rotationDelay(ctx, config, CrystalActionKind.BREAK, crystal.boundingBox,
                player.entityInteractionRange(), aim)
            if (delay < 0) { out.reject(Reject.ROTATION); continue }

            val c = scratch
            c.clear()
            c.kind = CrystalActionKind.BREAK
            c.crystal = crystal
            c.pos = crystal.blockPosition().below()
            c.crystalX = crystal.x; c.crystalY = crystal.y; c.crystalZ = crystal.z
            c.aimX = aim.x; c.aimY = aim.y; c.aimZ = aim.z
            c.rotationDelay = delay
            // The turn delay pushes the horizon the damage is predicted at.
            c.horizon = ctx.breakHorizon + delay

            if (scoreBreak(ctx, t, config, c, out)) {
                // The coordinator's clearer crystal is only broken when that kills.
                if (crystal.id == CombatCoordinator.clearer() && !c.lethal) {
                    out.reject(Reject.BUSY); continue
                }
                // Null when the candidate did not rank among the eight.
                insert(out.breaks, out.breakCount, c) ?: continue
                // When the pool was already full, insert pushed out the old last entry and the
                // count stays at 8.
                if (out.breakCount < 8) out.breakCount++
            }
        }
    }

    private fun scoreBreak(
        ctx: CrystalContext, t: TargetView, config: CrystalConfig,
        c: CrystalAction, out: CrystalPlan
    ): Boolean {
        val cx = Vec3(c.crystalX, c.crystalY, c.crystalZ)
        DamageEstimator.estimate(t, cx, c.horizon, false, estimate)
        val expected = estimate.expected   // kept across the clamps below
        c.targetRaw = estimate.raw
        c.minDamage = estimate.min
        c.maxDamage = estimate.max
        c.predictionConfidence = t.at(c.horizon).confidence
        c.networkConfidence = ctx.netConfidence
        c.placementConfidence = 1f
        recordPrediction(c, t)
        incidental(ctx, cx, c)

        val selfDmg = selfCost(ctx, cx, config)
        c.selfDamage = selfDmg
        // Must run before targetDamage is replaced with windowed damage, since it scores the
        // unwindowed value.
        if (config.windowTicks > 0) noteReady(ctx, t, config, c, expected, out)
        // Lethality is classified on the damage that lands through the cooldown bar. Ranking below
        // then switches to cooldownDamage, which may be the full value.
        c.targetDamage = landedDamage(t.entity, estimate.raw, expected, config)
        c.minDamage = min(c.minDamage, c.targetDamage)
        CrystalEvaluator.classify(c, t)
        c.targetDamage = cooldownDamage(t.entity, estimate.raw, expected, config)
        if (!CrystalEvaluator.accept(c, ctx, t, config)) {
            // WEAK when the self-damage trade is survivable, so the candidate lost on damage
            // alone; UNSAFE otherwise.
            out.reject(if (CrystalEvaluator.survivesTrade(
                    selfDmg, config.maxSelfFor(c), c.lethal,
                    c.lethal && !t.holdsTotem, ctx, config)) Reject.WEAK else Reject.UNSAFE); return false
        }

        c.score = CrystalEvaluator.utility(c, ctx, t, config)
        c.reason = if (c.lethal) "lethal break" else "break"
        return true
    }

    /** Records the best break as it would score with its full, unwindowed damage. */
    private fun noteReady(
        ctx: CrystalContext, t: TargetView, config: CrystalConfig, c: CrystalAction,
        full: Float, out: CrystalPlan
    ) {
        // The full damage is swapped in only temporarily; scoreBreak overwrites and reclassifies
        // afterwards.
        val saved = c.targetDamage
        c.targetDamage = full
        CrystalEvaluator.classify(c, t)
        if (CrystalEvaluator.accept(c, ctx, t, config)) {
            val score = CrystalEvaluator.utility(c, ctx, t, config)
            if (out.ready.kind == CrystalActionKind.NONE || out.ready.score < score) {
                out.ready.copyFrom(c)
                out.ready.score = score
                out.ready.reason = "ready"
            }
        }
        c.targetDamage = saved
    }

    /**
     * Keeps the best survivable placement that stages the coordinator's clearer, as long as no
     * entity other than a pending crystal stands in its placement box.
     */
    private fun noteStager(
        ctx: CrystalContext, config: CrystalConfig, c: CrystalAction, out: CrystalPlan
    ) {
        if (!CrystalEvaluator.survivesTrade(c.selfDamage, config.maxSelfFor(c), false, false, ctx, config)) return
        val base = c.pos ?: return
        val world = ctx.world
        val guard = CrystalGeometry.placementBox(base.x, base.y, base.z)
        // Any entity other than a pending crystal in the box blocks the staging spot.
        val past = world.getEntities(null, guard) { it !is EndCrystal || !CrystalTracker.isPending(it.id) }
        if (past.isNotEmpty()) return
        val s = out.stager
        // Stagers are ranked by net damage, target minus self.
        if (s.kind == CrystalActionKind.NONE
            || c.targetDamage - c.selfDamage > s.targetDamage - s.selfDamage
        ) {
            s.copyFrom(c)
            s.stager = true
            s.reason = "stage clearer"
        }
    }

    /** Tells the coordinator whether the city gap being dug can be filled with a crystal we survive. */
    private fun noteFillViable(ctx: CrystalContext, config: CrystalConfig) {
        val gap = CombatCoordinator.cityDigging() ?: return
        val player = ctx.player
        if (!CrystalGeometry.isBaseBlock(ctx.world, gap.x, gap.y - 1, gap.z)) return
        if (!CrystalGeometry.canReachBase(player, gap.x, gap.y - 1, gap.z, config)) return
        // The crystal would stand at the centre of the gap's floor.
        val tCenter = Vec3(gap.x + 0.5, gap.y.toDouble(), gap.z + 0.5)
        val selfDmg = if (config.selfInvincible) 0f
            else DamageManager.crystalDamageAt(tCenter, player, ctx.selfBoxPlace, removed = gap)
        if (!CrystalEvaluator.survivesTrade(selfDmg, config.maxSelfDamage, false, false, ctx, config)) return
        CombatCoordinator.fillViable(gap)
    }

    /** A crystal in the finishing city gap that we can pop and that does not clear the gap itself,
     * or null. */
    private fun gapBlocker(ctx: CrystalContext): EndCrystal? {
        val gap = CombatCoordinator.cityFinishing() ?: return null
        if (!CombatCoordinator.isFillViable(gap)) return null
        val inBase = CrystalGeometry.placementBox(gap.x, gap.y - 1, gap.z)
        val clearer = CombatCoordinator.clearer()
        return ctx.world.getEntitiesOfClass(
            EndCrystal::class.java, inBase
        ) { it.isAlive && it.id != clearer
            && CrystalTracker.attackable(it.id) && !CrystalGeometry.clearsGap(ctx.player, it, gap) }
            .firstOrNull()
    }

    /** The first gap-filling place whose dependency, if any, has had its stop sent. */
    private fun readyFill(out: CrystalPlan): CrystalAction? {
        for (j in 0 until out.placeCount) {
            val p = out.places[j]
            if (p.fillsGap && (p.dependsOn == null
                    || CombatCoordinator.stopSentAt(p.dependsOn!!) != 0L)
            ) return p
        }
        return null
    }

    /** Writes a break of [crystal] into the primary slot; false if we would not survive it. */
    private fun clearingBreak(
        ctx: CrystalContext, config: CrystalConfig, crystal: EndCrystal, out: CrystalPlan
    ): Boolean {
        val c = out.primary
        // Reuses the ready break's full evaluation when it targets the same crystal.
        if (out.ready.crystal === crystal) {
            c.copyFrom(out.ready)
        } else {
            c.clear()
            c.kind = CrystalActionKind.BREAK
            c.crystal = crystal
            c.pos = crystal.blockPosition().below()
            c.crystalX = crystal.x; c.crystalY = crystal.y; c.crystalZ = crystal.z
            val aim = CrystalGeometry.hitPoint(ctx.player, crystal.boundingBox)
            c.aimX = aim.x; c.aimY = aim.y; c.aimZ = aim.z
            c.selfDamage = if (config.selfInvincible) 0f
                else DamageManager.crystalDamageAt(crystal.position(), ctx.player, ctx.selfBoxPlace)
            // Only our own survival is checked; a clearing break is not judged on target damage.
            if (!CrystalEvaluator.survivesTrade(
                    c.selfDamage, config.maxSelfFor(c), false, false, ctx, config)
            ) { c.clear(); return false }
        }
        c.reason = "clear + fill"
        return true
    }

    // ---- place candidates ----

    private fun solvePlaces(
        ctx: CrystalContext, t: TargetView, config: CrystalConfig,
        popping: EndCrystal?, out: CrystalPlan
    ) {
        val player = ctx.player
        val world = ctx.world
        CandidateGenerator.generate(ctx, t, ctx.placeHorizon, config)
        out.candidates = CandidateGenerator.count()
        val arrival = t.boxAt(ctx.breakHorizon)   // where the target is while the blast lands
        // The ready break's crystal, else the coordinator's clearer while it is alive.
        val held = out.ready.crystal
            ?: (world.getEntity(CombatCoordinator.clearer()) as? EndCrystal)
                ?.takeIf { it.isAlive }
        val fillWindow = NetworkModel.rttMs().toLong() + CITY_FILL_MS
        val now = System.currentTimeMillis()
        val stageFor = CombatCoordinator.clearerWanted()
        val staged = stageFor?.let { CrystalGeometry.dropBox(it) }

        val count = CandidateGenerator.count()
        for (i in 0 until count) {
            // The budget counts only candidates that reached full scoring.
            val overBudget = out.evaluated >= config.placeBudget
            // Past the budget only staging candidates are still considered.
            if (overBudget && staged == null) break
            val packed = CandidateGenerator.base(i)
            val x = BlockPos.getX(packed); val y = BlockPos.getY(packed); val z = BlockPos.getZ(packed)
            val dep = CandidateGenerator.dependency(i)

            if (!CrystalGeometry.canReachBase(player, x, y, z, config)) {
                out.reject(Reject.REACH); continue
            }
            // When we also break, the crystal that will appear here must be reachable too.
            if (config.breakCrystals && !CrystalGeometry.canReachFutureCrystal(player, x, y, z, config)) {
                out.reject(Reject.REACH); continue
            }
            val entityBox = CrystalGeometry.crystalEntityBox(x, y, z)
            if (CombatCoordinator.overlapsReserved(entityBox)) {
                out.reject(Reject.RESERVED); continue
            }
            // Example: base (10, 64, -3) puts the blast at (10.5, 65.0, -2.5).
            val blast = Vec3(x + 0.5, y + 1.0, z + 0.5)
            if (!CrystalGeometry.inView(player, config, blast.x, blast.y, blast.z)) {
                out.reject(Reject.VIEW); continue
            }
            val base = BlockPos(x, y, z)
            if (!CrystalGeometry.withinWallRange(player, world, blast, base, config)) {
                out.reject(Reject.WALLS); continue
            }
            // A base behind a mined block, or above a recently stopped dig, fills a gap.
            val stopMs = CombatCoordinator.stopSentAt(BlockPos(x, y + 1, z))
            // && binds tighter than ||. So this is a dependency, or a recorded stop inside the
            // window. With a 80 ms RTT the window is 1080 ms.
            val fill = dep != Long.MIN_VALUE || stopMs != 0L && now - stopMs <= fillWindow
            val confidence = placementConfidence(ctx, config, x, y, z, dep, popping,
                arrival, if (fill) held else null, if (fill) stopMs else -1L)
            if (confidence <= 0f) { out.reject(Reject.OCCUPIED); continue }

            val aim = CrystalGeometry.topFacePoint(player, x, y, z)
            val delay = rotationDelay(ctx, config, CrystalActionKind.PLACE,
                AABB(base), player.blockInteractionRange(), aim)
            if (delay < 0) { out.reject(Reject.ROTATION); continue }
            val placeHorizon = ctx.placeHorizon + delay

            // Whether this place's blast reliably clears the drop at the clearer's wanted spot.
            val stageWalks = stageFor != null && base.above() != stageFor
                && CrystalGeometry.clearsDropReliably(blast, stageFor)
                && CrystalGeometry.sharedFaceAim(player, stageFor.x, stageFor.y - 1, stageFor.z, entityBox) != null
            if (overBudget && !stageWalks) continue
            // Prune a full pool by an upper bound on the candidate's score.
            if (out.placeCount >= 8 && !stageWalks) {
                // Upper bound on utility: the damage bound plus every bonus at its maximum. This
                // stays valid only while CrystalEvaluator.utility has no term missing here;
                // otherwise pruning drops candidates that could have ranked.
                val bound = DamageManager.crystalDamageBound(blast, t.entity, t.boxAt(placeHorizon))
                var ceiling = bound * config.weights.damage +
                    config.weights.stickyFlat + config.weights.stickyShare * bound
                if (bound >= t.health) ceiling += config.weights.lethal + config.weights.pop
                ceiling += config.weights.positional + config.weights.escape + config.weights.followUp * t.health
                if (ceiling <= out.places[7].score) {
                    out.reject(Reject.PRUNED); continue
                }
            }

            // Counted after pruning, so pruned candidates do not consume the budget.
            out.evaluated++
            val c = scratch
            c.clear()
            c.kind = CrystalActionKind.PLACE
            c.pos = base
            c.crystalX = blast.x; c.crystalY = blast.y; c.crystalZ = blast.z
            c.aimX = aim.x; c.aimY = aim.y; c.aimZ = aim.z
            c.rotationDelay = delay
            c.horizon = placeHorizon
            c.placementConfidence = confidence
            c.networkConfidence = ctx.netConfidence
            if (dep != Long.MIN_VALUE) c.dependsOn = BlockPos.of(dep)
            c.clears = clearing
            c.fillsGap = fill
            val accepted = scorePlace(ctx, t, config, c, detailed = false)
            // Runs even when scoring rejects the place, since staging only needs a survivable self
            // cost.
            if (stageWalks) noteStager(ctx, config, c, out)
            if (!accepted) {
                out.reject(if (CrystalEvaluator.survivesTrade(
                        c.selfDamage, config.maxSelfFor(c), c.lethal,
                        c.lethal && !t.holdsTotem, ctx, config)) Reject.WEAK else Reject.UNSAFE)
            } else {
                insert(out.places, out.placeCount, c) ?: continue
                if (out.placeCount < 8) out.placeCount++
            }
        }
    }

    /**
     * Confidence that a crystal placed on the base at (x, y, z) lands, or 0 when it cannot.
     * Sets [clearing] to the held crystal whose pop the placement relies on.
     */
    private fun placementConfidence(
        ctx: CrystalContext, config: CrystalConfig,
        x: Int, y: Int, z: Int, dep: Long, popping: EndCrystal?,
        arrival: AABB, held: EndCrystal?, stopMs: Long
    ): Float {
        val phys = CrystalGeometry.placementBox(x, y, z)
        // Discounts multiply. For example, a pending crystal at full network confidence plus a
        // walk-in overlap gives 0.85 * 0.4 = 0.34.
        var c = 1f
        clearing = null
        for (e in ctx.world.getEntities(null, phys)) {
            when {
                // At zero network confidence the pending discount falls to 0.85 * 0.5 = 0.425.
                e is EndCrystal && config.sequential
                    && (e === popping || CrystalTracker.isPending(e.id)) ->
                    c *= PENDING_CONFIDENCE * (0.5f + 0.5f * ctx.netConfidence)
                // The placement relies on the held crystal popping, so it is recorded as the one
                // being cleared.
                e === held && config.sequential && held !== popping -> {
                    c *= PENDING_CONFIDENCE * (0.5f + 0.5f * ctx.netConfidence)
                    clearing = held
                }
                // A drop from the mined block must be cleared by a blast we commit to.
                stopMs >= 0L && (e is ItemEntity || e is ExperienceOrb) ->
                    if (!blastClears(e.boundingBox, BlockPos(x, y + 1, z), popping, held,
                        stopMs)) return 0f
                // A living entity is tolerated only if it is predicted out of the box.
                config.lowerHitbox && e is LivingEntity && e !== ctx.player -> {
                    EntityTracker.predictInto(e, ctx.breakHorizon, lowerScratch)
                    if (lowerScratch.box(e).intersects(phys)) return 0f
                    else c *= LOWER_HITBOX_CONFIDENCE * lowerScratch.confidence
                }
                else -> return 0f
            }
        }
        if (phys.intersects(ctx.selfBoxPlace)) return 0f
        // The mined block's drop may still be on its way into the space.
        if (stopMs >= 0L && (dep != Long.MIN_VALUE
            || System.currentTimeMillis() - stopMs <= NetworkModel.rttMs() + DROP_SEEN_MS)
        ) {
            val space = BlockPos(x, y + 1, z)
            if (!blastClears(CrystalGeometry.dropBox(space), space, popping, held,
                    stopMs, reliable = true)
            ) return 0f
        }
        if (phys.intersects(arrival)) c *= WALK_IN_CONFIDENCE
        // Scaled by how likely the dependency block is expected to break.
        if (dep != Long.MIN_VALUE) c *= CombatCoordinator.breakExpected(BlockPos.of(dep))
        if (CrystalTracker.failedRecently(BlockPos(x, y, z))) c *= FAILED_CONFIDENCE
        return c
    }

    /** Whether [crystalBox] is cleared by the popping crystal, the held crystal, or a recent pop. */
    private fun blastClears(
        crystalBox: AABB, candidate: BlockPos?, popping: EndCrystal?,
        held: EndCrystal?, stopMs: Long, reliable: Boolean = false
    ): Boolean {
        // The reliable test is used for drops still on their way into the space.
        fun clears(crystal: EndCrystal): Boolean =
            if (reliable && candidate != null) CrystalGeometry.clearsDropReliably(crystal.position(), candidate)
            else CrystalGeometry.blastClears(crystal.position(), crystalBox, candidate)

        if (popping != null && clears(popping)) return true
        if (held != null && held !== popping && clears(held)) {
            clearing = held; return true
        }
        // Otherwise only a tracked recent pop can count as clearing.
        return CrystalTracker.poppedClearing(crystalBox, candidate, stopMs)
    }

    private fun scorePlace(
        ctx: CrystalContext, t: TargetView, config: CrystalConfig, c: CrystalAction, detailed: Boolean
    ): Boolean {
        val pos = Vec3(c.crystalX, c.crystalY, c.crystalZ)
        val removed = c.dependsOn
        // The dependency block, if any, is treated as already removed.
        DamageEstimator.estimate(t, pos, c.horizon, detailed, estimate, removed)
        c.targetRaw = estimate.raw
        c.targetDamage = estimate.expected
        c.minDamage = estimate.min
        c.maxDamage = estimate.max
        c.predictionConfidence = t.at(c.horizon).confidence
        recordPrediction(c, t)
        c.selfDamage = if (config.selfInvincible) 0f
            else DamageManager.crystalDamageAt(pos, ctx.player, ctx.selfBoxPlace, removed = removed)
        incidental(ctx, pos, c)
        structure(t, c)
        CrystalEvaluator.classify(c, t)
        if (!CrystalEvaluator.accept(c, ctx, t, config)) return false
        c.score = CrystalEvaluator.utility(c, ctx, t, config)
        c.reason = if (c.lethal) "lethal place"
            else if (c.dependsOn != null) "place behind mine" else "place"
        return true
    }

    /** Escape denial and positional value of a place against the target's surround. */
    private fun structure(t: TargetView, c: CrystalAction) {
        val topology: Topology = t.topology
        val base = c.pos ?: return
        val feet = topology.feet
        val crystalBox = CrystalGeometry.crystalEntityBox(base.x, base.y, base.z)
        val escapes = topology.escapeCount
        var denial = 0f
        var positional = 0f
        for (s in 0 until SurroundTopology.SIDES.size) {
            val side = feet.relative(SurroundTopology.SIDES[s])
            // Each open escape side covered by the crystal body adds 1/escapes. For example, one
            // of two open sides gives 0.5.
            if (topology.escapes[s] && crystalBox.intersects(AABB(side))) denial += 1f / escapes
            if (base.x == side.x && base.z == side.z) {
                // A crystal at foot level beside the target is only possible behind a mined block.
                if (base.y + 1 == feet.y && c.dependsOn != null) positional = max(positional, 1f)
                if (base.y + 1 == feet.y + 1 && topology.surrounded) positional = max(positional, 0.5f)
            }
        }
        if (topology.escapeCount == 0 && !topology.surrounded) positional = max(positional, 0.3f)
        c.escapeDenial = denial.coerceAtMost(1f)
        c.positional = positional
    }

    // ---- refine ----

    private fun refine(ctx: CrystalContext, t: TargetView, config: CrystalConfig, out: CrystalPlan) {
        // Only the top six get the detailed estimate. A failed detailed pass marks the entry
        // -infinity so compact drops it.
        val nd = min(out.placeCount, DETAILED_OPTIONS)
        for (i in 0 until nd) {
            val c = out.places[i]
            if (!scorePlace(ctx, t, config, c, detailed = true)) c.score = Double.NEGATIVE_INFINITY
        }
        val np = min(out.placeCount, FOLLOW_OPTIONS)
        for (i in 0 until np) addFollowUp(ctx, t, config, out, out.places[i])
        val nb = min(out.breakCount, FOLLOW_OPTIONS)
        for (i in 0 until nb) addFollowUp(ctx, t, config, out, out.breaks[i])
        // Re-scoring may have reordered the pools or dropped entries.
        out.placeCount = compact(out.places, out.placeCount)
        out.breakCount = compact(out.breaks, out.breakCount)
    }

    /** Scores the damage the next crystal could deal after this one knocks the target back. */
    private fun addFollowUp(
        ctx: CrystalContext, t: TargetView, config: CrystalConfig,
        out: CrystalPlan, c: CrystalAction
    ) {
        // Skips entries dropped by the detailed pass.
        if (c.score == Double.NEGATIVE_INFINITY) return
        // A lethal hit on a totem holder leaves a fixed 9 health to follow up on; other lethal
        // hits need no follow-up.
        val healthAfter = if (c.lethal && t.holdsTotem) {
            9f
        } else {
            if (c.lethal) return
            (t.health - c.targetDamage).coerceAtLeast(0.5f)
        }
        val entity = t.entity
        val prediction = t.at(c.horizon)
        val from = prediction.box(entity)
        val blast = Vec3(c.crystalX, c.crystalY, c.crystalZ)
        DamageManager.crystalKnockback(blast, entity, from, kick)
        // The predicted velocity plus the blast's knockback.
        val landed = displace(entity, from, prediction.vx + kick[0], prediction.vy + kick[1],
            prediction.vz + kick[2], entity.onGround())
        var next = 0f
        val n = min(out.placeCount, FOLLOW_NEXT)
        for (j in 0 until n) {
            val other = out.places[j]
            if (other === c) continue
            next = max(next, DamageManager.crystalDamageAt(
                Vec3(other.crystalX, other.crystalY, other.crystalZ), entity, landed))
        }
        // A place can be refilled at the same spot, so its own blast counts as a next crystal.
        if (c.kind == CrystalActionKind.PLACE) next = max(next, DamageManager.crystalDamageAt(blast, entity, landed))

        // Example: health 12, hit 8 leaves 4. A next crystal of 6 scores 4 + 3 = 7.
        var followUp = min(next, healthAfter)
        if (next >= healthAfter) followUp += FOLLOW_KILL_BONUS
        // Knocked out of the surrounded hole.
        if (t.topology.surrounded
            && BlockPos.containing(landed.center.x, landed.minY + 0.01, landed.center.z) != t.topology.feet
        ) followUp += HOLE_ESCAPE_BONUS
        c.followUp = followUp
        c.score = CrystalEvaluator.utility(c, ctx, t, config)
    }

    /** Where [box] ends up after [FOLLOW_TICKS] ticks of motion with collision, friction and gravity. */
    private fun displace(
        entity: LivingEntity, box: AABB, vx0: Double, vy0: Double, vz0: Double, grounded: Boolean
    ): AABB {
        var current = box
        var vx = vx0
        var vy = vy0
        var vz = vz0
        // The box starts grounded only if it is not moving up.
        var onGround = grounded && vy0 <= 0.0
        repeat(FOLLOW_TICKS) {
            val move = Vec3(vx, vy, vz)
            // The empty list means only block collisions clip the move.
            val swept = Entity.collideBoundingBox(entity, move, current, entity.level(), emptyList())
            current = current.move(swept)
            // Falling motion clipped vertically means the box landed.
            onGround = swept.y != vy && vy < 0.0
            val friction = if (onGround) GROUND_FRICTION else AIR_FRICTION
            vx *= friction
            vz *= friction
            vy = if (onGround) 0.0 else (vy - GRAVITY) * VERTICAL_DRAG
        }
        return current
    }

    // ---- selection ----

    private fun select(ctx: CrystalContext, config: CrystalConfig, out: CrystalPlan) {
        // Priority: clear and fill on one aim, a lone fill, a gap blocker, a stager, then the best
        // break before the best place.
        val fill = readyFill(out)
        val held = fill?.clears
        // A lethal option that is not a gap fill outranks fills, blockers and stagers.
        val lethalElsewhere = out.breakCount > 0 && out.breaks[0].lethal
            || out.placeCount > 0 && out.places[0].lethal && !out.places[0].fillsGap
        // Clear the held crystal and fill behind it on one shared aim.
        if (fill != null && held != null && !lethalElsewhere && clearingBreak(ctx, config, held, out)) {
            val shared = fill.pos?.let { CrystalGeometry.sharedFaceAim(ctx.player, it.x, it.y, it.z, held) }
            if (shared != null) {
                out.primary.aimX = shared.x
                out.primary.aimY = shared.y
                out.primary.aimZ = shared.z
                out.secondary.copyFrom(fill)
                out.secondary.aimX = shared.x
                out.secondary.aimY = shared.y
                out.secondary.aimZ = shared.z
            }
            return
        }
        if (fill != null && held == null && !lethalElsewhere) {
            out.primary.copyFrom(fill)
            return
        }
        val blocker = if (fill == null && !lethalElsewhere) gapBlocker(ctx) else null
        if (blocker != null && clearingBreak(ctx, config, blocker, out)) {
            out.primary.reason = "clear gap"
            return
        }
        if (out.stager.kind == CrystalActionKind.PLACE && fill == null && !lethalElsewhere
            && (out.placeCount <= 0 || !out.places[0].fillsGap)
        ) {
            out.primary.copyFrom(out.stager)
            return
        }
        val best = when {
            out.breakCount > 0 -> out.breaks[0]
            out.placeCount > 0 -> out.places[0]
            else -> return
        }
        out.primary.copyFrom(best)
        if (out.breakCount == 0 || out.placeCount == 0) return
        val pop = out.breaks[0]
        val place = out.places[0]
        val crystal = pop.crystal ?: return
        // Break and refill on the place's aim when one look covers both.
        if (config.sequential && CrystalGeometry.sharesLook(ctx.player, crystal, place.aimX, place.aimY, place.aimZ)) {
            out.primary.aimX = place.aimX
            out.primary.aimY = place.aimY
            out.primary.aimZ = place.aimZ
            out.primary.reason = if (pop.lethal) "lethal break + refill" else "break + refill"
            out.secondary.copyFrom(place)
            return
        }
        if (!config.pairActions) return
        // The option that was not chosen as primary.
        val other = if (best === pop) place else pop
        if (CrystalGeometry.aimCosine(ctx.player, best.aimX, best.aimY, best.aimZ,
                other.aimX, other.aimY, other.aimZ) >= PAIR_AIM_COS
        ) out.secondary.copyFrom(other)
    }

    private fun recordPrediction(c: CrystalAction, t: TargetView) {
        val prediction = t.at(c.horizon)
        c.predictedX = prediction.x
        c.predictedY = prediction.y
        c.predictedZ = prediction.z
    }

    /** Damage to the other targets and to friends. */
    private fun incidental(ctx: CrystalContext, blast: Vec3, c: CrystalAction) {
        var extra = 0f
        for (i in 1 until ctx.targetCount) {
            val e = ctx.target(i)
            // Capped at each target's health so overkill adds nothing.
            extra += min(DamageEstimator.incidental(e.entity, blast), e.health)
        }
        var friendly = 0f
        var fatal = false
        for (friend in ctx.friends) {
            val dmg = DamageEstimator.incidental(friend, blast)
            friendly += dmg
            // dmg > 0 keeps friends already at zero health from counting as killed.
            if (dmg > 0f && dmg >= friend.health + friend.absorptionAmount) fatal = true
        }
        c.multiTarget = extra
        c.friendlyDamage = friendly
        c.friendlyLethal = fatal
    }

    /** Damage counted for ranking while the target's damage cooldown is in effect. */
    private fun cooldownDamage(target: LivingEntity, raw: Float, full: Float, config: CrystalConfig): Float =
        when {
            config.windowTicks <= 0 -> full
            !config.syncAll && full >= config.minDamage && config.windowRaw.isNaN() -> full
            else -> landedDamage(target, raw, full, config)
        }

    /** Damage that lands past the cooldown's raw bar, after defenses; 0 without a bar. */
    private fun landedDamage(target: LivingEntity, raw: Float, full: Float, config: CrystalConfig): Float {
        if (config.windowTicks <= 0) return full
        val window = config.windowRaw
        // Example: raw 10 against a bar of 6 lands afterDefenses(4); raw at or below the bar lands
        // 0.
        if (window.isNaN() || raw <= window) return 0f
        return DamageManager.afterDefenses(target, raw - window)
    }

    /** Our own damage from the blast, net of our cooldown bar when there is one. */
    private fun selfCost(ctx: CrystalContext, blast: Vec3, config: CrystalConfig): Float {
        if (config.selfInvincible) return 0f
        val window = config.selfBar
        if (window.isNaN()) return DamageManager.crystalDamageAt(blast, ctx.player, ctx.selfBoxNow)
        val raw = DamageManager.crystalRawAt(blast, ctx.player, ctx.selfBoxNow)
        return if (raw <= window) 0f else DamageManager.afterDefenses(ctx.player, raw - window)
    }

    /** Descending insertion into a pool of eight. Returns the inserted slot, or null if it didn't
     * make the cut. */
    private fun insert(pool: Array<CrystalAction>, count: Int, c: CrystalAction): CrystalAction? {
        var pos = count
        // Strict < keeps an earlier entry ahead of a newcomer with an equal score.
        while (pos > 0 && pool[pos - 1].score < c.score) pos--
        if (pos >= 8) return null
        // The last slot's object is recycled, so each pool always holds the same eight objects.
        // The returned slot belongs to the pool and is overwritten by later inserts.
        val spare = pool[7]
        for (j in 7 downTo pos + 1) pool[j] = pool[j - 1]
        pool[pos] = spare
        spare.copyFrom(c)
        return spare
    }

    /** Sorts descending by score and drops trailing NEGATIVE_INFINITY entries. */
    private fun compact(pool: Array<CrystalAction>, count: Int): Int {
        Arrays.sort(pool, 0, count) { a, b -> b.score.compareTo(a.score) }
        var n = count
        while (n > 0 && pool[n - 1].score == Double.NEGATIVE_INFINITY) n--
        return n
    }

    // ---- base placement ----

    /**
     * Best crystal on a replaceable spot around the target, scored into [out]. It must be lethal
     * or deal more than [mustBeat], and [placeable] must accept the spot.
     */
    fun bestBase(
        ctx: CrystalContext, target: TargetView, config: CrystalConfig, out: CrystalAction,
        mustBeat: Float, placeable: (BlockPos) -> Boolean
    ): Boolean {
        out.clear()
        val player = ctx.player; val world = ctx.world
        val feet = target.entity.blockPosition()
        val targetBox = target.entity.boundingBox
        val p = BlockPos.MutableBlockPos()
        // A 5x5 area at the target's feet level and one block below.
        for (dy in -1..0) for (dx in -2..2) for (dz in -2..2) {
            p.set(feet.x + dx, feet.y + dy, feet.z + dz)
            if (!world.getBlockState(p).canBeReplaced()) continue
            if (!world.isEmptyBlock(p.above())) continue
            if (config.legacyPlacement && !world.isEmptyBlock(p.above(2))) continue
            if (world.getEntities(null, AABB(p)).any { it is LivingEntity && it.isAlive }) continue
            if (world.getEntities(null, CrystalGeometry.placementBox(p.x, p.y, p.z)).isNotEmpty()) continue
            if (!CrystalGeometry.canReachBase(player, p.x, p.y, p.z, config)) continue
            if (config.breakCrystals
                && !CrystalGeometry.canReachFutureCrystal(player, p.x, p.y, p.z, config)
            ) continue
            if (CombatCoordinator.isReserved(p)) continue
            if (CombatCoordinator.overlapsReserved(CrystalGeometry.crystalEntityBox(p.x, p.y, p.z))) continue
            val blast = Vec3(p.x + 0.5, p.y + 1.0, p.z + 0.5)
            scratch.clear()
            scratch.kind = CrystalActionKind.PLACE
            scratch.pos = p.immutable()
            scratch.targetDamage = DamageManager.crystalDamageWithBlock(blast, target.entity, targetBox, p)
            scratch.minDamage = scratch.targetDamage
            scratch.selfDamage = DamageManager.crystalDamageAt(blast, player, ctx.selfBoxPlace)
            scratch.networkConfidence = ctx.netConfidence
            CrystalEvaluator.classify(scratch, target)
            if (!scratch.lethal && scratch.targetDamage <= mustBeat) continue
            if (!CrystalEvaluator.accept(scratch, ctx, target, config)) continue
            scratch.score = CrystalEvaluator.utility(scratch, ctx, target, config)
            // Only strictly higher scores replace the current best. placeable is asked last, only
            // for spots that would win.
            if ((out.kind == CrystalActionKind.NONE || !(out.score >= scratch.score)) && placeable(p)) {
                out.copyFrom(scratch)
                out.aimX = blast.x
                out.aimY = blast.y
                out.aimZ = blast.z
                out.reason = "base place"
            }
        }
        return out.kind != CrystalActionKind.NONE
    }

    /** Target damage of a crystal placed in [block] once it is mined, or 0 if unusable or too
     * costly for us. */
    fun cityValue(
        player: LocalPlayer, world: Level, target: LivingEntity, block: BlockPos, config: CrystalConfig
    ): Float {
        val base = block.below()
        if (!CrystalGeometry.isBaseBlock(world, base.x, base.y, base.z)) return 0f
        if (!CrystalGeometry.canReachBase(player, base.x, base.y, base.z, config)) return 0f
        if (!CrystalGeometry.canReachFutureCrystal(player, base.x, base.y, base.z, config)) return 0f
        // The crystal would stand on the floor of the mined block; both damages below are taken
        // without that block.
        val crystal = Vec3(block.x + 0.5, block.y.toDouble(), block.z + 0.5)
        if (DamageManager.crystalDamageWithout(crystal, player, player.boundingBox, block) > config.maxSelfDamage) return 0f
        return DamageManager.crystalDamageWithout(crystal, target, target.boundingBox, block)
    }

    fun latencyTicks(): Int = NetworkModel.breakHorizonTicks()
}
