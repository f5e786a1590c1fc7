package dev.delicate.util.combat.crystal

import net.minecraft.world.phys.AABB

/**
 * The result of one recompute: one mutable record, rewritten in place and cleared each recompute.
 */
class CrystalPlan {
    /**
     * Slots are allocated once and reused; only the first breakCount and placeCount entries are
     * current.
     */
    val breaks: Array<CrystalAction> = Array(MAX_OPTIONS) { CrystalAction() }
    var breakCount: Int = 0
    val places: Array<CrystalAction> = Array(MAX_OPTIONS) { CrystalAction() }
    var placeCount: Int = 0

    val ready: CrystalAction = CrystalAction()

    val stager: CrystalAction = CrystalAction()

    val primary: CrystalAction = CrystalAction()
    val secondary: CrystalAction = CrystalAction()

    var candidates: Int = 0
    var evaluated: Int = 0
    val rejections: IntArray = IntArray(Reject.entries.size)

    /** The predicted target box this tick. */
    var predictedBox: AABB? = null

    /** Spread radius of the prediction this tick. */
    var predictionRadius: Double = 0.0

    /** Confidence in the predicted box this tick, `0..1`. */
    var predictionConfidence: Float = 1f

    /** Name of the model behind [predictedBox]; empty by default. */
    var predictionModel: String = ""

    var entropy: Float = 0f

    var breakHorizon: Int = 0

    var placeHorizon: Int = 0

    /**
     * Counts are indexed by Reject ordinal, sized to all entries.
     */
    fun reject(reason: Reject) {
        rejections[reason.ordinal]++
    }

    /**
     * Prediction radius, confidence, model, entropy and horizons are not reset and keep last
     * tick's values until rewritten.
     */
    fun clear() {
        breakCount = 0
        placeCount = 0
        ready.clear()
        stager.clear()
        primary.clear()
        secondary.clear()
        candidates = 0
        evaluated = 0
        rejections.fill(0)
        predictedBox = null
    }

    companion object {
        /** Size of the break and place slot arrays. */
        const val MAX_OPTIONS = 8
    }
}
