package dev.delicate.mixin

import dev.delicate.event.EventBus
import dev.delicate.event.events.BlockBreakEvent
import dev.delicate.event.events.BlockUpdateEvent
import dev.delicate.event.events.EntityIdsEvent
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.util.entity.PlayerHitTracker
import dev.delicate.util.player.InventoryGuard
import dev.delicate.util.player.PredictionTracker
import io.netty.channel.ChannelHandlerContext
import net.minecraft.client.Minecraft
import net.minecraft.network.Connection
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket
import net.minecraft.network.protocol.game.ClientboundBlockDestructionPacket
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.Unique
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Posts the packets the client sends as [PacketReplaceEvent] (a listener may drop or replace one) and
 * the packets it receives as [PacketReceiveEvent], then [PacketSendEvent]; a cancelled event drops the packet.
 * A received slot update goes to [InventoryGuard], a block-change acknowledgement to [PredictionTracker].
 * A block update is posted as [BlockUpdateEvent], a breaker's crack stage as [BlockBreakEvent], removed
 * entities as [EntityIdsEvent], a player's totem pop as [PlayerActionEvent] and a death as [LivingEntityEvent].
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
        if (EventBus.post(PacketReceiveEvent(packet)).cancelled || EventBus.post(PacketSendEvent(packet)).isCancelled()) {
            ci.cancel()
            return
        }
        if (packet is ClientboundContainerSetSlotPacket) InventoryGuard.onContainerClick(packet.containerId, packet.slot, packet.item)
        if (packet is ClientboundBlockChangedAckPacket) Minecraft.getInstance().level?.let { PredictionTracker.updateSequence(it, packet.sequence()) }
        if (packet is ClientboundBlockUpdatePacket) EventBus.post(BlockUpdateEvent(packet.pos, packet.blockState))
        if (packet is ClientboundBlockDestructionPacket) EventBus.post(BlockBreakEvent(packet.id, packet.pos, packet.progress))
        if (packet is ClientboundRemoveEntitiesPacket) EventBus.post(EntityIdsEvent(packet.entityIds))
        if (packet is ClientboundEntityEventPacket) delicateOnEntityEvent(packet)
    }

    /** Event 35 is a totem pop, posted with the player's pop count so far; event 3 is a death. */
    @Unique
    private fun delicateOnEntityEvent(packet: ClientboundEntityEventPacket) {
        val entity = Minecraft.getInstance().level?.let { packet.getEntity(it) } ?: return
        if (packet.eventId == 35.toByte() && entity is Player) EventBus.post(PlayerActionEvent(entity, PlayerHitTracker.getPopCount(entity.uuid)))
        if (packet.eventId == 3.toByte() && entity is LivingEntity) EventBus.post(LivingEntityEvent(entity))
    }
}
