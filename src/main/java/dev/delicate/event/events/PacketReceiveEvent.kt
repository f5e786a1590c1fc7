package dev.delicate.event.events

import dev.delicate.event.Cancellable
import net.minecraft.network.protocol.Packet

/** 收到网络包。可取消。 */
class PacketReceiveEvent(
    val packet: Packet<*>,
    override var cancelled: Boolean = false,
) : Cancellable
