package dev.delicate.util.combat.crystal

/** Damage at an action's predicted horizon, plus the spread of the samples that produced it. */
class DamageEstimate {
    /** Expected damage after defenses. */
    var expected: Float = 0f

    /** Lowest damage among the samples. */
    var min: Float = 0f

    /** Highest damage among the samples. */
    var max: Float = 0f

    /** Raw damage at the predicted box, before defenses. */
    var raw: Float = 0f

    /** Number of boxes sampled. */
    var samples: Int = 0
}
