package dev.delicate.event.events

/**
 * Carries the movement input state.
 *
 * Mutate the fields directly to rewrite the input state. [isLocked] is
 * read-only.
 */
class MovementInputEvent(
    var moveForward: Float,
    var moveStrafe: Float,
    var isJumping: Boolean,
    var isSprinting: Boolean,
    var isSneaking: Boolean,
    val isLocked: Boolean = false
) {
    /**
     * Only the two axes count; jumping or sneaking alone returns false.
     */
    fun hasMovement(): Boolean {
        // Exact compare: 0.0001f counts as movement, while -0.0f does not.
        return moveForward != 0.0f || moveStrafe != 0.0f
    }
}
