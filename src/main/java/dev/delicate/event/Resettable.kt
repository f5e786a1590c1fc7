package dev.delicate.event

/**
 * Implemented by anything that holds transient state which should go back to a clean baseline when the
 * game context changes (see [ResetReason]).
 */
interface Resettable {
    /** Reset transient state to baseline. */
    fun onReset(reason: ResetReason)
}
