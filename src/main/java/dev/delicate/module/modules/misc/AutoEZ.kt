/*
 * Keeps a kill streak and sends a message when a LivingEntityEvent arrives for a player you fought
 * recently. On every tick, the player held in LastAttacker.lastPlayer has the current time stored
 * under their UUID in deathTimes. onPlayerDeath removes that entry and goes on only if the time
 * falls inside the Window. It then raises the streak and, once Delay has passed since the last
 * message, fills a random template and sends it to your own chat, by /msg, or to public chat. Your
 * own death resets the streak if that setting is on, and forgets every fight.
 */
package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.TwoB2tChatGuard
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.entity.EntityIdTracker
import dev.delicate.util.entity.PlayerHitTracker
import net.minecraft.world.entity.player.Player
import java.util.HashMap
import java.util.UUID

class AutoEZ : Module(
    name = "AutoEZ",
    description = "Sends a message when a player you were fighting dies, and counts your kill streak",
    category = ModuleCategory.MISC,
) {
    private val messagesSetting = textSetting(
        "Messages",
        "One is picked at random each kill; separate them with |. {name}, {pops} and {streak} are filled in",
        "GG {name} | {name} popped {pops} and still went down | {streak} in a row, {name}",
        maxLength = MAX_MESSAGE_LENGTH,
    )
    private val clientSideSetting = boolSetting(
        "Client Side",
        "Only show the message to yourself",
        false,
    )
    private val whisperSetting = boolSetting(
        "Whisper",
        "Send it to the dead player only, with /msg",
        false,
    )
    private val on2b2tSetting = boolSetting(
        "On 2b2t",
        "Send on 2b2t too, whose rules can mute or ban an account for automated chat",
        false,
    ).visibleIf { !clientSideSetting.value }
    private val windowSetting = intSetting(
        "Window",
        "Seconds after you last fought someone that their death still counts",
        10,
        2,
        60,
    )
    private val delaySetting = intSetting(
        "Delay",
        "Seconds at least between two messages",
        3,
        0,
        30,
    )
    private val fakePlayersSetting = boolSetting(
        "Fake Players",
        "Count practice dummies too",
        false,
    )
    private val resetOnDeathSetting = boolSetting(
        "Reset On Death",
        "Your streak starts over when you die",
        true,
    )

    // When each player was last fought, by UUID.
    private val deathTimes = HashMap<UUID, Long>()

    private var streak = 0

    override fun onEnable() {
        deathTimes.clear()
        // Counts as allowed when Client Side is on, because sendMessage then writes only to local
        // chat and never calls allowChatSend.
        TwoB2tChatGuard.warnIfBlocked(this, clientSideSetting.value || on2b2tSetting.value)
        EventBus.register<MinecraftTickEvent>(this, priority = 0) {
            val target = LastAttacker.lastPlayer ?: return@register
            // Rewritten on every tick while lastPlayer is set, so the stored time is the last tick
            // that player was held, not the first hit.
            deathTimes[target.uuid] = System.currentTimeMillis()
        }
        EventBus.register<LivingEntityEvent>(this, priority = 0) {
            val player = it.entity as? Player ?: return@register
            onPlayerDeath(player)
        }
    }

    override fun handleEvent(event: GameEventType) {
        // Every game event type clears all fight times, so a later death counts only if that
        // player is fought again.
        deathTimes.clear()
    }

    /**
     * Starts at 0, so the first kill after the module loads always passes the Delay check.
     */
    private var lastMessageTime = 0L

    override val modeInfo get() = streak.toString()

    private fun onPlayerDeath(player: Player) {
        val self = mc.player ?: return
        // Compared by identity with the local player; any event for yourself resets the streak and
        // all fights.
        if (player === self) {
            if (resetOnDeathSetting.value) streak = 0
            deathTimes.clear()
            return
        }
        // Friends are skipped.
        if (FriendRegistry.containsFriend(player.uuid)) return
        if (!fakePlayersSetting.value && EntityIdTracker.isTracked(player)) return

        // Removed, so a second event for the same player does not count twice; players never
        // fought are ignored.
        val fought = deathTimes.remove(player.uuid) ?: return
        val now = System.currentTimeMillis()
        // With Window 10, a death 10000 ms after the fight still counts, but one at 10001 ms is
        // ignored.
        if (now - fought > windowSetting.value * 1000L) return

        // The streak rises before the Delay check, so with Delay 3 a kill 2 s after the last one
        // is counted but sends nothing.
        streak++
        if (now - lastMessageTime < delaySetting.value * 1000L) return
        lastMessageTime = now

        sendMessage(player, buildMessage(player))
    }

    private fun buildMessage(player: Player): String? {
        // "GG {name} | | x" gives ["GG {name}", "x"]; if every entry is blank the result is null
        // and sendMessage does nothing.
        val choices = messagesSetting.value.split('|').map { it.trim() }.filter { it.isNotEmpty() }
        if (choices.isEmpty()) return null

        val name = player.gameProfile.name()
        return choices.random()
            .replace("{name}", name)
            .replace("{pops}", PlayerHitTracker.getPopCount(player.uuid).toString())
            .replace("{streak}", streak.toString())
    }

    private fun sendMessage(player: Player, message: String?) {
        if (message == null) return
        // Client Side takes precedence over Whisper and skips the 2b2t guard.
        if (clientSideSetting.value) {
            CommandManager.sendChatMessage("§7$message")
            return
        }
        if (!TwoB2tChatGuard.allowChatSend(this, on2b2tSetting.value)) return
        if (whisperSetting.value) {
            // sendCommand is given the command without a leading slash.
            mc.connection?.sendCommand("msg ${player.gameProfile.name()} $message")
        } else {
            mc.connection?.sendChat(message)
        }
    }

    private companion object {
        /** Longest text the Messages setting accepts. */
        const val MAX_MESSAGE_LENGTH = 512
    }
}
