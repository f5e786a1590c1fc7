package dev.delicate.util.entity

import dev.delicate.event.EventListener
import dev.delicate.event.GameEventType
import java.util.UUID
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.player.Player

/**
 * Flags other players as likely bots using tab-list, name, ping, stacking and motionless checks;
 * the results are cached until the next update or event.
 */
object BotDetector : EventListener {
    var enabled = false
    var checkTabList = true
    var checkName = true
    var checkStacked = true
    var checkMotionless = false
    var checkPing = false
    var motionlessTicks = 100

    private val trackers = HashMap<UUID, PlayerTrack>()
    private val flagCache = HashMap<UUID, Boolean>()

    private val namePattern = Regex("^[A-Za-z0-9_]{3,16}$")

    private const val POSITION_EPSILON = 0.01
    private const val ROTATION_EPSILON = 0.05f
    private const val STACK_DISTANCE = 0.12

    private fun minecraft() = Minecraft.getInstance()

    fun update() {
        // The flag cache is cleared before the enabled check, so a cached verdict never outlives
        // one update, even after disabling.
        flagCache.clear()
        if (!enabled) {
            trackers.clear()
            return
        }
        val level = minecraft().level ?: return
        val localPlayer = minecraft().player
        // Trackers not marked seen again in this pass are dropped at the end, so players who left
        // the level lose their stillness count.
        trackers.values.forEach { it.seen = false }
        for (other in level.players()) {
            if (other === localPlayer) continue
            val tracker = trackers.getOrPut(other.uuid) { PlayerTrack() }
            tracker.seen = true
            // Only yaw is compared; pitch changes alone still count as stationary.
            val stationary = abs(other.x - tracker.posX) <= POSITION_EPSILON
                && abs(other.y - tracker.posY) <= POSITION_EPSILON
                && abs(other.z - tracker.posZ) <= POSITION_EPSILON
                && abs(other.yRot - tracker.yRot) <= ROTATION_EPSILON
            // Any movement resets the count, so with motionlessTicks at 100 a player must stay put
            // for 100 consecutive updates.
            tracker.stillTicks = if (stationary) tracker.stillTicks + 1 else 0
            tracker.posX = other.x
            tracker.posY = other.y
            tracker.posZ = other.z
            tracker.yRot = other.yRot
        }
        trackers.entries.removeIf { !it.value.seen }
    }

    fun isFlagged(player: Player): Boolean {
        // The local player and players EntityIdTracker tracks are never flagged, and this bypasses
        // the cache.
        if (!enabled || player === minecraft().player || EntityIdTracker.isTracked(player)) {
            return false
        }
        return flagCache.getOrPut(player.uuid) { computeFlagged(player) }
    }

    /**
     * The first failing check decides the reason, so a player failing several reports only the
     * earliest in this order.
     */
    fun getFlagReason(player: Player): String? {
        if (!enabled || player === minecraft().player || EntityIdTracker.isTracked(player)) return null
        val connection = minecraft().connection
        val tabEntry = connection?.getPlayerInfo(player.uuid)
        // Without a connection the tab check is skipped rather than flagging everyone.
        if (checkTabList && connection != null && tabEntry == null) return "no tab entry"
        if (checkName && !namePattern.matches(player.gameProfile.name)) return "invalid name"
        if (checkPing && tabEntry != null && tabEntry.latency == 0) return "zero ping"
        if (checkStacked && isStacked(player)) return "stacked"
        // A player without a tracker counts as zero still ticks, so is never motionless.
        if (checkMotionless && (trackers[player.uuid]?.stillTicks ?: 0) >= motionlessTicks) return "motionless"
        return null
    }

    private fun computeFlagged(player: Player): Boolean = getFlagReason(player) != null

    private fun isStacked(player: Player): Boolean {
        val level = minecraft().level ?: return false
        for (other in level.players()) {
            if (other === player) continue
            // Any player within 0.12 on all three axes counts, including the local player, and
            // both players of such a pair are flagged.
            if (abs(other.x - player.x) <= STACK_DISTANCE && abs(other.z - player.z) <= STACK_DISTANCE && abs(other.y - player.y) <= STACK_DISTANCE) {
                return true
            }
        }
        return false
    }

    override fun onEvent(event: GameEventType) {
        trackers.clear()
        flagCache.clear()
    }

    private class PlayerTrack {
        var posX = 0.0
        var posY = 0.0
        var posZ = 0.0
        var yRot = 0f
        var stillTicks = 0
        var seen = false
    }
}
