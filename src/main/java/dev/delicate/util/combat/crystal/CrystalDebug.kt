package dev.delicate.util.combat.crystal

import dev.delicate.module.setting.ModColor
import dev.delicate.render.DrawScope
import dev.delicate.util.combat.NetworkModel
import net.minecraft.world.phys.AABB

/**
 * Explains a [CrystalPlan]: a text trace of the choice and its runner-ups, and an in-world overlay.
 */
object CrystalDebug {

    /** What the current plan was chosen over, ranked and justified. */
    fun trace(plan: CrystalPlan): List<String> {
        val out = ArrayList<String>(24)
        val p = plan.primary

        out += "chosen: ${p.kind.name.lowercase()} ${p.pos?.toShortString() ?: "-"}  ${p.reason}"
        if (p.kind != CrystalActionKind.NONE) {
            out += "  damage %.1f (%.1f..%.1f) raw %.1f  self %.1f  stance %s".format(
                p.targetDamage, p.minDamage, p.maxDamage, p.targetRaw, p.selfDamage, p.stance.name.lowercase(),
            )
            out += "  lethal %s %.0f%%  follow-up %.1f  escape %.2f  position %.2f".format(
                p.lethality.name.lowercase(), p.lethalConfidence * 100, p.followUp, p.escapeDenial, p.positional,
            )
            out += "  confidence: prediction %.0f%% placement %.0f%% network %.0f%%".format(
                p.predictionConfidence * 100, p.placementConfidence * 100, p.networkConfidence * 100,
            )
            out += "  horizon %dt (+%dt rotation)  multi %.1f  friendly %.1f  utility %.2f".format(
                p.horizon, p.rotationDelay, p.multiTarget, p.friendlyDamage, p.score,
            )
            p.dependsOn?.let { out += "  waits on ${it.toShortString()} being mined out" }
        }

        if (plan.secondary.kind != CrystalActionKind.NONE) {
            out += "paired: ${plan.secondary.kind.name.lowercase()} ${plan.secondary.pos?.toShortString()}"
        }
        if (plan.ready.kind != CrystalActionKind.NONE) {
            out += "ready: %.1f at %s".format(plan.ready.targetDamage, plan.ready.pos?.toShortString())
        }

        out += "runner-ups:"
        for (i in 0 until minOf(plan.placeCount, ALTERNATIVES)) {
            val o = plan.places[i]
            // The chosen option is skipped, so at most `ALTERNATIVES` lines print and one fewer
            // when the chosen one is among the first few.
            if (o.pos == p.pos && o.kind == p.kind) continue
            out += "  place ${o.pos?.toShortString()} u=%.1f d=%.1f s=%.1f f=%.1f".format(
                o.score, o.targetDamage, o.selfDamage, o.followUp,
            )
        }
        for (i in 0 until minOf(plan.breakCount, ALTERNATIVES)) {
            val o = plan.breaks[i]
            // Crystals are compared by identity, so only the exact chosen entity is skipped.
            if (o.crystal === p.crystal && o.kind == p.kind) continue
            out += "  break ${o.pos?.toShortString()} u=%.1f d=%.1f s=%.1f".format(
                o.score, o.targetDamage, o.selfDamage,
            )
        }

        // Counts of candidates rejected, per reason.
        val rejected = StringBuilder()
        for (reason in Reject.entries) {
            // Counts are indexed by ordinal, so the array must follow the declaration order of
            // `Reject`.
            val n = plan.rejections[reason.ordinal]
            if (n > 0) rejected.append(reason.label).append(' ').append(n).append("  ")
        }
        out += "spots ${plan.candidates}, scored ${plan.evaluated}; rejected: $rejected"

        out += "target: %s model, %.0f%% sure, ±%.2f, entropy %.2f; horizons %dt/%dt".format(
            plan.predictionModel, plan.predictionConfidence * 100, plan.predictionRadius,
            plan.entropy, plan.breakHorizon, plan.placeHorizon,
        )
        NetworkModel.let { n ->
            out += "network: rtt %.0fms pop %.0fms spawn %.0fms jitter %.0fms confidence %.0f%%".format(
                n.rttMs(), n.popDelayMs.takeIf { !it.isNaN() } ?: 0.0,
                n.spawnDelayMs.takeIf { !it.isNaN() } ?: 0.0, n.jitterMs, n.confidence * 100,
            )
        }
        return out
    }

    /** Placements shaded from best to worst with the chosen one in white, the crystals to break, and
     *  the predicted target box tinted by prediction confidence. */
    fun render(scope: DrawScope, plan: CrystalPlan) {
        val n = plan.placeCount
        for (i in 0 until n) {
            val o = plan.places[i]
            val pos = o.pos ?: continue
            // `t` runs from 0 for the first placement to 1 for the last. With five placements,
            // index 2 gets 0.5. A single placement uses 0, which avoids dividing by zero.
            val t = if (n <= 1) 0f else i / (n - 1f)
            // `blend` overwrites the one shared `colour`, so each result must be drawn before the
            // next call.
            blend(best, worst, t)
            val box = AABB(pos).deflate(0.02)
            // Index 0 is drawn as the chosen placement, in white and thicker, ignoring the blended
            // colour.
            scope.outlineBox(box, if (i == 0) chosen else colour, if (i == 0) 2.5f else 1.2f)
        }
        for (i in 0 until plan.breakCount) {
            val c = plan.breaks[i].crystal ?: continue
            scope.outlineBox(c.boundingBox ?: continue, crystal, if (i == 0) 2f else 1f)
        }
        plan.predictedBox?.let {
            // Full confidence gives the best colour and zero gives the worst. At 0.5 the channels
            // become 167, 167, 100 with alpha 180.
            blend(worst, best, plan.predictionConfidence)
            scope.outlineBox(it, colour, 1.5f)
            // Horizontal spread of the prediction around the predicted box.
            if (plan.predictionRadius > 0.05) {
                scope.outlineBox(it.inflate(plan.predictionRadius.toDouble(), 0.0, plan.predictionRadius.toDouble()), colour, 0.8f)
            }
        }
    }

    private val best = ModColor(80, 255, 120, 220)
    private val worst = ModColor(255, 80, 80, 140)
    private val chosen = ModColor(255, 255, 255, 255)
    private val crystal = ModColor(255, 170, 60, 200)
    private val colour = ModColor(0, 0, 0, 0)

    private const val ALTERNATIVES = 4

    private fun blend(a: ModColor, b: ModColor, t: Float) {
        // `toInt` truncates toward zero, so 167.5 becomes 167.
        colour.r = (a.r + (b.r - a.r) * t).toInt()
        colour.g = (a.g + (b.g - a.g) * t).toInt()
        colour.b = (a.b + (b.b - a.b) * t).toInt()
        colour.a = (a.a + (b.a - a.a) * t).toInt()
    }
}
