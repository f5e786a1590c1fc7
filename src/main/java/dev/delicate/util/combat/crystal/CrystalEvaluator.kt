package dev.delicate.util.combat.crystal

import kotlin.math.exp
import kotlin.math.max

import net.minecraft.core.BlockPos

/**
 * Turns damages into a [Lethality], gates actions, scores them and picks the action's [Stance].
 */
object CrystalEvaluator {

    /** Scale of the self-danger term in [utility], divided by the health left after the action. */
    private const val DANGER_RESERVE = 6.0

    /** Damage past the target's health that still counts toward the damage term. */
    private const val OVERKILL_CAP = 4.0f

    /** Upper bound on the chip accepted while face-placing. */
    private const val FACE_PLACE_FLOOR = 1.5f

    /** Lethal confidence at which an action counts as [Lethality.LETHAL]. */
    private const val LETHAL_THRESHOLD = 0.55f

    /** Expected damage at this share of health without reaching the kill reads as "near". */
    private const val NEAR_SHARE = 0.75f

    /** Minimum damage at this share of health marks the action as [Lethality.OVERKILL]. */
    private const val OVERKILL_SHARE = 1.5f

    /** Slope of the logistic that maps the kill margin to a confidence. */
    private const val LOGISTIC_SLOPE = 2.5

    /** Health a target is assumed to have after a totem pop. */
    const val POST_TOTEM_HEALTH = 9f

    /** Sets the action's [Lethality] and lethal confidence against [target]. */
    fun classify(option: CrystalAction, target: TargetView) {
        val health = target.health
        val expected = option.targetDamage
        if (expected <= 0f) {
            option.lethality = Lethality.NONE
            option.lethalConfidence = 0f
            return
        }
        // Spread is floored at 0.5 so the logistic never divides by zero when expected equals
        // minimum, e.g. expected 10 and min 10 give spread 0.5.
        val spread = max(expected - option.minDamage, 0.5f).toDouble()
        // How far the expected roll sits past the kill point, in spread-widths, through a logistic,
        // then scaled by how likely the action is to execute as planned.
        val margin = (expected - health).toDouble()
        // Margin 0 gives 0.5; margin 1 with spread 2 gives 1/(1+e^-1.25) ≈ 0.78.
        val logistic = 1.0 / (1.0 + exp(-LOGISTIC_SLOPE * margin / spread))
        // With confidences in 0..1 the network factor stays in 0.5..1 and the prediction factor in
        // 0.6..1, e.g. placement 1, network 0, prediction 0 gives 0.3.
        val execution = option.placementConfidence *
            (0.5f + 0.5f * option.networkConfidence) *
            (0.6f + 0.4f * option.predictionConfidence)
        option.lethalConfidence = (logistic * execution).toFloat()
        // Order matters: OVERKILL is checked first and ignores confidence, e.g. health 10 with min
        // damage 15 is OVERKILL even at low confidence.
        option.lethality = when {
            option.minDamage >= health * OVERKILL_SHARE -> Lethality.OVERKILL
            option.lethalConfidence >= LETHAL_THRESHOLD -> Lethality.LETHAL
            expected >= health * NEAR_SHARE -> Lethality.NEAR
            else -> Lethality.NONE
        }
    }

    /**
     * Whether an action passes the damage, friendly and self-risk gates.
     */
    fun accept(
        option: CrystalAction,
        ctx: CrystalContext,
        target: TargetView,
        config: CrystalConfig,
    ): Boolean {
        // An action must reach the target or some other target to be considered at all.
        if (option.targetDamage <= 0f && option.multiTarget <= 0f) return false
        if (option.friendlyDamage > config.maxFriendDamage || option.friendlyLethal) return false
        val lethal = option.lethal
        // The minimum damage never asks for more than the target has left.
        val floor = minOf(config.minDamageFor(option.kind), target.health)
        // Capping by health lets a weakened target pass, e.g. floor 6 at health 3 accepts 3
        // damage.
        if (!lethal && !target.facePlace && option.targetDamage < floor && option.multiTarget < floor) return false
        // Face-placing accepts a smaller chip, capped at FACE_PLACE_FLOOR.
        val chip = minOf(floor, FACE_PLACE_FLOOR)
        // Floor 6 gives chip 1.5; floor 1 keeps chip 1.
        if (!lethal && target.facePlace && option.targetDamage < chip && option.multiTarget < chip) return false
        // Below the floor, an action that hurts us at least as much as anyone else is not worth it.
        if (!lethal && option.targetDamage < floor && option.multiTarget < floor
            && max(option.targetDamage, option.multiTarget) <= option.selfDamage) return false
        val ratio = config.damageRatioFor(option.kind)
        // A ratio of 0 turns this gate off; ratio 2 with self damage 3 needs at least 6 on the
        // target.
        if (!lethal && ratio > 0f && option.targetDamage < option.selfDamage * ratio) return false
        // A kill is only claimed when the target has no totem to survive on.
        return survivesTrade(
            option.selfDamage, config.maxSelfFor(option), lethal, lethal && !target.holdsTotem, ctx, config,
        )
    }

    /**
     * Whether taking [selfDamage] is acceptable. [maxSelf] is the self-damage cap for the action's kind;
     * [kill] means the target dies without a totem to save it.
     */
    fun survivesTrade(
        selfDamage: Float,
        maxSelf: Float,
        lethal: Boolean,
        kill: Boolean,
        ctx: CrystalContext,
        config: CrystalConfig,
    ): Boolean {
        // Either flag skips every self check, including our own death.
        if (config.suicide || config.selfInvincible) return true
        val remaining = ctx.selfHealth - selfDamage
        // The action would kill us: only acceptable if a totem may be spent on it.
        if (remaining <= 0f) return canSpendTotem(kill, ctx, config)
        // Incoming threat on top would kill us and there is no totem to catch it.
        if (remaining - ctx.incomingThreat <= 0f && !ctx.holdsTotem) return false
        // Reached only after both death checks, so the override never lets us die without a totem.
        if (kill && config.lethalOverride) return true
        if (selfDamage > maxSelf && !(lethal && config.lethalOverride)) return false
        if (remaining < config.minHealth) return false
        return true
    }

    /**
     * Every condition must hold; minTotems is inclusive.
     */
    private fun canSpendTotem(kill: Boolean, ctx: CrystalContext, config: CrystalConfig): Boolean {
        if (config.totemPolicy == TotemPolicy.NEVER) return false
        if (config.totemPolicy == TotemPolicy.FOR_KILL && !kill) return false
        if (!ctx.holdsTotem) return false
        return ctx.totems >= config.minTotems
    }

    /**
     * Scores an action from the preset's weights; higher is better. Also sets the action's [Stance].
     */
    fun utility(
        option: CrystalAction,
        ctx: CrystalContext,
        target: TargetView,
        config: CrystalConfig,
    ): Double {
        val w = config.weights
        val damage = option.targetDamage.toDouble()
        // Damage past the target's health plus a small cap earns nothing more.
        var u = w.damage * minOf(option.targetDamage, target.health + 4f)
        if (option.lethal) {
            u += w.lethal * option.lethalConfidence
            // A target with a totem earns the pop bonus on top of the lethal bonus.
            if (target.holdsTotem) u += w.pop * option.lethalConfidence
        } else if (option.lethality == Lethality.NEAR) {
            // A NEAR action earns 30% of the lethal bonus.
            u += w.lethal * option.lethalConfidence * 0.3
        }
        // Self damage weighs more the less health would be left.
        val margin = (ctx.selfHealth - option.selfDamage - ctx.incomingThreat).coerceAtLeast(0.5f)
        u -= option.selfDamage * w.self * (1.0 + w.selfDanger * DANGER_RESERVE / margin)
        // Penalize the spread between expected and minimum damage.
        u -= w.uncertainty * (option.targetDamage - option.minDamage)
        // Both risk terms scale with damage, so unreliable big hits lose more.
        u -= w.placementRisk * (1f - option.placementConfidence) * damage
        u -= w.network * (1f - option.networkConfidence) * damage
        // Rotation delay costs more on high-damage actions.
        u -= w.rotationTick * option.rotationDelay * (1.0 + damage * 0.1)
        u += w.followUp * option.followUp
        u += w.escape * option.escapeDenial
        u += w.multiTarget * option.multiTarget
        u -= w.friendly * option.friendlyDamage
        u += w.positional * option.positional
        // Prefer the base already committed to.
        val base = option.pos
        // stickyBase holds the packed long of the committed position.
        if (base != null && base.asLong() == config.stickyBase) {
            u += w.stickyFlat + w.stickyShare * damage
        }
        // Stance is written as a side effect, so scoring also sets it.
        option.stance = stance(option, ctx)
        return u
    }

    /**
     * Order matters: SUICIDAL beats LETHAL; TRADE starts at 70% of target damage, e.g. self 7
     * against target 10.
     */
    private fun stance(option: CrystalAction, ctx: CrystalContext): Stance = when {
        ctx.selfHealth - option.selfDamage <= 0f -> Stance.SUICIDAL
        option.lethal -> Stance.LETHAL
        option.selfDamage >= option.targetDamage * 0.7f -> Stance.TRADE
        option.selfDamage >= 4f -> Stance.AGGRESSIVE
        else -> Stance.SAFE
    }
}
