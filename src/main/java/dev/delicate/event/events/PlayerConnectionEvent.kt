package dev.delicate.event.events

import java.util.UUID

class PlayerConnectionEvent(
    val uuid: UUID,
    val name: String,
    val action: ConnectionAction,
    val version: Int,
    val address: String
) {
    /**
     * Four distinct actions; LEAVE and LOGOUT are separate constants.
     */
    enum class ConnectionAction {
        ENTER, RETURN, LEAVE
        ,
        LOGOUT,
    }
}
