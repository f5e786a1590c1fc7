package dev.delicate.mixin

import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketSendEvent
import io.netty.channel.ChannelHandlerContext
import net.minecraft.network.Connection
import net.minecraft.network.protocol.Packet
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/** Posts each packet the client sends and receives on the event bus; a cancelled event drops the packet. */
@Mixin(Connection::class)
abstract class MixinConnection {
    @Inject(method = ["send(Lnet/minecraft/network/protocol/Packet;)V"], at = [At("HEAD")], cancellable = true)
    private fun delicateOnSend(packet: Packet<*>, ci: CallbackInfo) {
        if (EventBus.post(PacketSendEvent(packet)).isCancelled()) ci.cancel()
    }

    @Inject(method = ["channelRead0"], at = [At("HEAD")], cancellable = true)
    private fun delicateOnReceive(context: ChannelHandlerContext, packet: Packet<*>, ci: CallbackInfo) {
        if (EventBus.post(PacketReceiveEvent(packet)).cancelled) ci.cancel()
    }
}
