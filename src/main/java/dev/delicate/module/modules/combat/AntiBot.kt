package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.entity.BotDetector

import java.util.UUID

import net.minecraft.world.entity.player.Player

/**
 * Drops bots out of the target picker.
 *
 * Every check is a heuristic that may mislabel a real player, so each one is
 * a separate toggle.
 */
@Suppress("unused")
class AntiBot : Module(
    "AntiBot",
    "Ignores bots when picking combat targets",
    Category.COMBAT,
    0,
) {
    private val tabList =
        bool("Tab List", "Treat a player with no tab list entry as a bot", true)

    private val invalidName =
        bool("Invalid Name", "Treat an impossible username as a bot", true)

    private val stacked =
        bool("Stacked", "Treat players sharing one position as bots", true)

    private val zeroPing =
        bool("Zero Ping", "Treat a tab entry reporting no latency as a bot", false)

    private val motionless =
        bool("Motionless", "Treat a player who never moves or turns as a bot. Catches AFK players too", false)

    private val motionlessTicks =
        int("Still For", "Ticks without moving or turning before the check fires", 100, 20, 600).visibleWhen { motionless.value }

    private val notify =
        bool("Notify", "Print a line the first time each bot is spotted", false)

    /** Players already announced, so each one is reported once. */
    private val announced = HashSet<UUID>()

    override fun onEnable() {
        announced.clear()
        publish()

        EventBus.subscribe(this, PreTickEvent::class, 0) { event ->
            publish()
            BotDetector.tick()
            if (!notify.value) return@subscribe
            val level = event.mc.level ?: return@subscribe
            val self = event.mc.player ?: return@subscribe
            for (player in level.players()) {
                if (player === self) continue
                if (player.uuid in announced) continue
                val reason = BotDetector.reason(player) ?: continue
                announced += player.uuid
                report(player, reason)
            }
        }
    }

    override fun onDisable() {
        BotDetector.enabled = false
        announced.clear()
    }

    override fun onReset(reason: ResetReason) {
        announced.clear()
    }

    private fun publish() {
        BotDetector.enabled = true
        BotDetector.checkTabList = tabList.value
        BotDetector.checkName = invalidName.value
        BotDetector.checkStacked = stacked.value
        BotDetector.checkZeroPing = zeroPing.value
        BotDetector.checkMotionless = motionless.value
        BotDetector.motionlessTicks = motionlessTicks.value
    }

    private fun report(player: Player, reason: String) {
        CommandManager.chat("§5[AntiBot] §r${player.gameProfile.name()} §7ignored: $reason")
    }
}
