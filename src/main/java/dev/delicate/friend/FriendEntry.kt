/*
 * Immutable value pairing a UUID with the name stored for it.
 */
package dev.delicate.friend

import java.util.UUID

data class FriendEntry(
    val uuid: UUID,
    val lastName: String
)
