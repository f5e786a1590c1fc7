package dev.delicate.util.entity

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.PacketSendEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.client.Minecraft
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.world.entity.player.Player

/**
 * Counts totem pops per player from the entity-event packets the server sends, and when each
 * player last popped. Cleared on every game event type.
 */
object PlayerHitTracker : EventListener {
    private const val TOTEM_POP_EVENT: Byte = 35

    private val counts = ConcurrentHashMap<UUID, Int>()
    private val lastPopTimes = ConcurrentHashMap<UUID, Long>()

    val popCounts: Map<UUID, Int>
        get() = counts

    /**
     * Milliseconds since the player last popped, or null when no pop was seen.
     */
    fun getTimeSincePop(uuid: UUID): Long? = lastPopTimes[uuid]?.let { System.currentTimeMillis() - it }

    /** Pops seen for the player, 0 when none. */
    fun getPopCount(uuid: UUID): Int = counts[uuid] ?: 0

    fun registerListeners() {
        EventBus.register<PacketSendEvent>(priority = 0) { event ->
            val packet = event.packet as? ClientboundEntityEventPacket ?: return@register
            if (packet.eventId != TOTEM_POP_EVENT) return@register
            val level = Minecraft.getInstance().level ?: return@register
            val player = packet.getEntity(level) as? Player ?: return@register
            counts.merge(player.uuid, 1, Int::plus)
            lastPopTimes[player.uuid] = System.currentTimeMillis()
        }
    }

    override fun onEvent(event: GameEventType) {
        counts.clear()
        lastPopTimes.clear()
    }
}
