/*
 * Tracks queue state for one server by reading tab-list header and footer, subtitles and system
 * chat. Header keywords start or end the queue, and the footer sets the priority flag. Subtitles
 * update the position only while queued, and chat lines matching the position regex both start the
 * queue and set the position. Cancelled events are ignored, and a disconnect clears everything.
 */
package dev.delicate.util

import dev.delicate.event.EventBus
import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import dev.delicate.event.events.PacketSendEvent
import net.minecraft.client.Minecraft
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import net.minecraft.network.protocol.game.ClientboundTabListPacket
import kotlin.math.pow
import kotlin.math.roundToLong

object TwoB2tQueueTracker : EventListener {

    @Volatile var inQueue = false
        private set

    @Volatile var queuePosition = 0
        private set

    /**
     * null means unknown. It is set only from footer text and returns to null on disconnect.
     */
    @Volatile var hasPriority: Boolean? = null
        private set

    @Volatile var queueStartTime = 0L
        private set

    private val QUEUE_POSITION_REGEX = Regex("""position in queue:\s*(\d+)""", RegexOption.IGNORE_CASE)

    fun registerListeners() {
        EventBus.register<PacketSendEvent>(priority = -200) { event ->
            if (event.isCancelled) return@register

            when (val p = event.packet) {
                is ClientboundTabListPacket -> {
                    // Only tab-list packets are gated on the host. Chat and subtitle packets are
                    // handled on any server.
                    if (!isConnectedTo2b2t()) return@register
                    val header = p.header.string.lowercase()
                    if (QUEUE_KEYWORDS.any { header.contains(it) }) {
                        startQueue()
                    } else if (inQueue) resetQueue()

                    val footer = p.footer.string.lowercase()
                    if (footer.contains("has priority status")) {
                        hasPriority = true
                    } else if (footer.contains("purchase priority queue")) {
                        hasPriority = false
                    }
                }

                is ClientboundSetSubtitleTextPacket -> {
                    if (!inQueue) return@register
                    // Takes the text after the last colon, e.g. "Position: 42" gives 42. Text with
                    // no colon yields "" and then null, and values of zero or below are ignored.
                    val pos = p.text.string.substringAfterLast(':', "").trim().toIntOrNull()
                    if (pos != null && pos > 0) queuePosition = pos
                }

                is ClientboundSystemChatPacket -> {
                    val match = QUEUE_POSITION_REGEX.find(p.content.string) ?: return@register
                    startQueue()
                    // If the digits don't parse, for example on overflow, the previous position is
                    // kept.
                    queuePosition = match.groupValues[1].toIntOrNull() ?: queuePosition
                }
            }
        }
    }

    /** Rough wait estimate derived from the current queue position. */
    fun estimateWaitTime(): Long {
        if (queuePosition <= 0) return 0L
        // Position 1 gives 199, and position 100 gives 199 × 100^0.84 ≈ 199 × 47.9 ≈ 9524.
        return (199.0 * queuePosition.toDouble().pow(0.84)).roundToLong()
    }

    private fun startQueue() {
        // Repeated calls keep the first start time, so the elapsed time spans the whole queue.
        if (inQueue) return
        inQueue = true
        queueStartTime = System.currentTimeMillis()
    }

    private fun resetQueue() {
        inQueue = false
        queuePosition = 0
        queueStartTime = 0L
    }

    private const val SERVER_HOST = "2b2t.org"
    private val QUEUE_KEYWORDS = listOf("2b2t is full", "pending", "in queue")

    fun isConnectedTo2b2t() =
        Minecraft.getInstance().currentServer?.ip?.isTwoB2tHost() == true

    /**
     * Strips the port, the case and a trailing dot, e.g. "Play.2B2T.org.:25565" matches. The dot
     * prefix rejects hosts such as "not2b2t.org".
     */
    fun String.isTwoB2tHost() = substringBefore(':')
        .lowercase()
        .trimEnd('.')
        .let { host -> host == SERVER_HOST || host.endsWith(".$SERVER_HOST") }

    override fun onEvent(event: GameEventType) {
        if (event != GameEventType.DISCONNECT) return
        resetQueue()
        hasPriority = null
    }
}
