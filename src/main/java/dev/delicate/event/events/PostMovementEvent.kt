package dev.delicate.event.events

/**
 * Post-motion update hook.
 */
class PostMovementEvent
