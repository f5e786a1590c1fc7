package dev.delicate.event.events

/**
 * Pre-motion update hook.
 */
class PreMovementEvent
