/*
 * Reports a player, identified by UUID and name, with a connection action, an integer distance and
 * a direction string.
 */
package dev.delicate.event.events

import java.util.UUID

class PlayerConnectionEvent(
    val uuid: UUID,
    val name: String,
    val action: ConnectionAction,
    val distance: Int,
    val direction: String
) {
    enum class ConnectionAction {
        ENTER, RETURN, LEAVE
        ,
        LOGOUT,
    }
}
