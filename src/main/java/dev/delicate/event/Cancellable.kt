package dev.delicate.event

/**
 * An event whose listeners can cancel it.
 */
interface Cancellable {
    /**
     * Mutable so any listener can mark the event cancelled.
     */
    var cancelled: Boolean
}
