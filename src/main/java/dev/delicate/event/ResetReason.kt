package dev.delicate.event

/** Why transient state is being reset. */
enum class ResetReason {
    /**
     * Passed to Resettable.onReset, so an implementation can reset differently per reason.
     */
    WORLD_CHANGE, RESPAWN, DISCONNECT
}
