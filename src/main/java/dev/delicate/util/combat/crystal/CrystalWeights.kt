package dev.delicate.util.combat.crystal

/**
 * Weights of the terms in [CrystalEvaluator.utility], kept as data instead of scoring literals.
 */
class CrystalWeights(
    val damage: Double,
    val lethal: Double,
    val pop: Double,
    val self: Double,
    val selfDanger: Double,
    val uncertainty: Double,
    val placementRisk: Double,
    val network: Double,
    val rotationTick: Double,
    val followUp: Double,
    val escape: Double,
    val multiTarget: Double,
    val friendly: Double,
    val positional: Double,
    val stickyFlat: Double,
    val stickyShare: Double,
)
