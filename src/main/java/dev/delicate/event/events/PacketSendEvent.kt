/*
 * Wraps a packet with a cancel flag that listeners set through the Togglable methods; by default
 * it starts uncancelled.
 */
package dev.delicate.event.events

import dev.delicate.event.Togglable
import net.minecraft.network.protocol.Packet

class PacketSendEvent(
    val packet: Packet<*>,
    private var cancelled: Boolean = false,
) : Togglable {

    override fun isCancelled(): Boolean = cancelled
    override fun setCancelled(value: Boolean) { cancelled = value }

}
