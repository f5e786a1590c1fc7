package dev.delicate.util.combat.crystal

/**
 * A named policy: a label and a weight row, nothing else.
 */
enum class CrystalPreset(
    /** Display name; also the key [Companion.of] looks up. */
    val label: String,
    val weights: CrystalWeights,
) {
    /**
     * SAFE has the heaviest self and selfDanger weights and zero multiTarget, so damage to other
     * targets adds nothing.
     */
    SAFE(
        "Safe",
        CrystalWeights(
            damage = 1.0, lethal = 25.0, pop = 6.0, self = 1.3, selfDanger = 2.0, uncertainty = 0.7, placementRisk = 0.8,
            network = 0.4, rotationTick = 0.5, followUp = 0.3, escape = 1.0, multiTarget = 0.0,
            friendly = 2.0, positional = 1.0, stickyFlat = 0.3, stickyShare = 0.15,
        ),
    ),
    BALANCED(
        "Balanced",
        CrystalWeights(
            damage = 1.0, lethal = 30.0, pop = 8.0, self = 0.6, selfDanger = 1.0, uncertainty = 0.5, placementRisk = 0.6,
            network = 0.3, rotationTick = 0.4, followUp = 0.35, escape = 1.5, multiTarget = 0.3,
            friendly = 2.0, positional = 1.5, stickyFlat = 0.3, stickyShare = 0.15,
        ),
    ),
    /**
     * AGGRESSIVE has the lowest self weight, 0.35, so self damage costs about a quarter of SAFE's.
     */
    AGGRESSIVE(
        "Aggressive",
        CrystalWeights(
            damage = 1.0, lethal = 35.0, pop = 10.0, self = 0.35, selfDanger = 0.6, uncertainty = 0.3, placementRisk = 0.4,
            network = 0.2, rotationTick = 0.3, followUp = 0.4, escape = 2.0, multiTarget = 0.3,
            friendly = 1.5, positional = 2.0, stickyFlat = 0.3, stickyShare = 0.15,
        ),
    ),
    /**
     * LETHAL weighs a kill and a pop highest, 60 and 15, and charges the most per rotation tick
     * among presets.
     */
    LETHAL(
        "Lethal",
        CrystalWeights(
            damage = 1.0, lethal = 60.0, pop = 15.0, self = 0.4, selfDanger = 0.8, uncertainty = 0.35, placementRisk = 0.5,
            network = 0.3, rotationTick = 0.6, followUp = 0.6, escape = 2.5, multiTarget = 0.2,
            friendly = 1.5, positional = 2.0, stickyFlat = 0.2, stickyShare = 0.1,
        ),
    ),
    /**
     * DPS alone raises damage above 1 and has the lowest uncertainty and lethal weights.
     */
    DPS(
        "DPS",
        CrystalWeights(
            damage = 1.2, lethal = 20.0, pop = 12.0, self = 0.5, selfDanger = 0.8, uncertainty = 0.2, placementRisk = 0.3,
            network = 0.2, rotationTick = 0.2, followUp = 0.2, escape = 0.5, multiTarget = 0.3,
            friendly = 1.5, positional = 0.5, stickyFlat = 0.4, stickyShare = 0.2,
        ),
    ),
    /**
     * Only MULTI_TARGET weighs other targets at full damage and has the heaviest friendly penalty.
     */
    MULTI_TARGET(
        "Multi-Target",
        CrystalWeights(
            damage = 1.0, lethal = 30.0, pop = 8.0, self = 0.6, selfDanger = 1.0, uncertainty = 0.4, placementRisk = 0.6,
            network = 0.3, rotationTick = 0.4, followUp = 0.3, escape = 1.0, multiTarget = 1.0,
            friendly = 2.5, positional = 1.0, stickyFlat = 0.3, stickyShare = 0.15,
        ),
    );

    companion object {
        /**
         * In declaration order.
         */
        val labels: List<String> = entries.map { it.label }

        /** An unknown label falls back to [BALANCED]. */
        fun of(label: String): CrystalPreset = entries.firstOrNull { it.label == label } ?: BALANCED
    }
}
