package dev.delicate.event.events

import dev.delicate.event.Togglable
import net.minecraft.network.protocol.Packet

/**
 * Packet event that can carry an optional [replacement] for [packet].
 */
class PacketReplaceEvent(
    val packet: Packet<*>,
    private var cancelled: Boolean = false,
    var replacement: Packet<*>? = null,
) : Togglable {
    /**
     * Cancelled and replacement are independent fields, so both may be set.
     */
    override fun isCancelled(): Boolean = cancelled
    override fun setCancelled(value: Boolean) { cancelled = value }
}
