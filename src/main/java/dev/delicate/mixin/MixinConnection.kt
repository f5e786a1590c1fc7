package dev.delicate.mixin

import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.PacketSendEvent
import io.netty.channel.ChannelHandlerContext
import net.minecraft.network.Connection
import net.minecraft.network.protocol.Packet
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Unique
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Posts the packets the client sends as [PacketReplaceEvent] (a listener may drop or replace one) and
 * the packets it receives as [PacketReceiveEvent], then [PacketSendEvent]; a cancelled event drops the packet.
 */
@Mixin(Connection::class)
abstract class MixinConnection {
    /** Set while a replacement goes out, so it is sent as it is. */
    @Unique
    private var delicateResending = false

    @Inject(method = ["send(Lnet/minecraft/network/protocol/Packet;)V"], at = [At("HEAD")], cancellable = true)
    private fun delicateOnSend(packet: Packet<*>, ci: CallbackInfo) {
        if (delicateResending) return
        val event = EventBus.post(PacketReplaceEvent(packet))
        val replacement = event.replacement
        if (event.isCancelled() || replacement != null) ci.cancel()
        if (event.isCancelled() || replacement == null) return
        delicateResending = true
        try {
            (this as Any as Connection).send(replacement)
        } finally {
            delicateResending = false
        }
    }

    @Inject(method = ["channelRead0"], at = [At("HEAD")], cancellable = true)
    private fun delicateOnReceive(context: ChannelHandlerContext, packet: Packet<*>, ci: CallbackInfo) {
        if (EventBus.post(PacketReceiveEvent(packet)).cancelled || EventBus.post(PacketSendEvent(packet)).isCancelled()) ci.cancel()
    }
}
