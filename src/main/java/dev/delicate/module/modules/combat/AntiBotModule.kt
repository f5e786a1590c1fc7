package dev.delicate.module.modules.combat

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.entity.BotDetector
import net.minecraft.world.entity.player.Player
import java.util.HashSet
import java.util.UUID

class AntiBotModule : Module(
    name = "AntiBot", description = "Ignores bots when picking combat targets",
    category = ModuleCategory.COMBAT, keyCode = 0
) {
    private val tabListCheck = boolSetting("Tab List", "Treat a player with no tab list entry as a bot", true)
    private val invalidNameCheck = boolSetting("Invalid Name", "Treat an impossible username as a bot", true)
    private val stackedCheck = boolSetting("Stacked", "Treat players sharing one position as bots", true)
    private val zeroPingCheck = boolSetting("Zero Ping", "Treat a tab entry reporting no latency as a bot", false)
    private val motionlessCheck = boolSetting(
        "Motionless", "Treat a player who never moves or turns as a bot. Catches AFK players too", false
    )
    private val stillTicks = intSetting(
        "Still For", "Ticks without moving or turning before the check fires", 100, 20, 600
    ).visibleIf { motionlessCheck.value }

    private val notifySetting = boolSetting("Notify", "Print a line the first time each bot is spotted", false)

    private val seenBots = HashSet<UUID>()

    override fun onEnable() {
        seenBots.clear()
        applySettings()
        EventBus.register(this, MinecraftUpdateEvent::class, 0) {
            applySettings()
            BotDetector.update()
            val level = it.client.level
            val me = it.client.player
            if (notifySetting.value && level != null && me != null) {
                for (player in level.players()) {
                    if (player === me || player.uuid in seenBots) continue
                    val reason = BotDetector.getFlagReason(player) ?: continue
                    seenBots += player.uuid
                    reportBot(player, reason)
                }
            }
        }
    }

    override fun onDisable() {
        BotDetector.enabled = false
        seenBots.clear()
    }

    override fun handleEvent(gameEventType: GameEventType) {
        seenBots.clear()
    }

    // Pushes the current check settings to the detector.
    private fun applySettings() {
        BotDetector.enabled = true
        BotDetector.checkTabList = tabListCheck.value
        BotDetector.checkName = invalidNameCheck.value
        BotDetector.checkStacked = stackedCheck.value
        BotDetector.checkPing = zeroPingCheck.value
        BotDetector.checkMotionless = motionlessCheck.value
        BotDetector.motionlessTicks = stillTicks.value
    }

    private fun reportBot(player: Player, reason: String) {
        CommandManager.sendChatMessage(
            "§5[AntiBot] §r${player.gameProfile.name()} §7ignored: $reason"
        )
    }
}
