package dev.delicate.util.combat.crystal

/**
 * Lifetime of one tracked crystal entity.
 */
enum class CrystalState {
    STANDING,

    /**
     * Declaration order sets ordinal and compareTo results.
     */
    BREAK_SENT,

    STUCK,

    GONE,
}
