/*
 * Reads system chat packets, takes a whisper sender out of the plain text, filters it by friend
 * status and the Reply To choice, and picks the friend or the general message. The send is handed
 * to the client thread through mc.execute, where sendReply checks the 2b2t guard and a per-player
 * cooldown before sending a msg command. replyTimes is the only shared state; it is cleared on
 * each enable, so cooldowns never carry over a toggle.
 */
package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.TwoB2tChatGuard
import dev.delicate.util.WhisperParser
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket

/**
 * Replies to whispers with a fixed message, answering each player at most once
 * per cooldown.
 */
class AutoReply :
    Module(
        name = "AutoReply",
        description = "Replies to whispers with a message of your choosing",
        category = ModuleCategory.MISC,
    ) {
    private val replyMessage =
        textSetting(
            name = "Reply",
            description = "What to answer with",
            default = "I'm AFK right now, I'll get back to you.",
            maxLength = 200,
        )
    private val friendReplyMessage =
        textSetting(
            name = "Friend Reply",
            description = "What to answer friends with; empty uses Reply",
            default = "",
            maxLength = 200,
        )
    /**
     * Option indexes matter: 0 answers everyone, 1 only friends and 2 only non-friends, as matched
     * by the when in onChatPacket.
     */
    private val replyTo =
        enumSetting(
            name = "Reply To",
            options = listOf("Everyone", "Friends", "Others"),
            default = 0,
            description = "Whose whispers get an answer",
        )
    private val cooldown =
        intSetting(
            name = "Cooldown",
            description = "Seconds before the same player is answered again",
            default = 60,
            min = 5,
            max = 600,
        )
    private val on2b2t =
        boolSetting(
            name = "On 2b2t",
            description = "Reply on 2b2t too, whose rules can mute or ban an account for automated chat",
            default = false,
        )

    /** Last reply we sent, keyed by lowercased player name, millis. */
    private val replyTimes = HashMap<String, Long>()

    override fun onEnable() {
        replyTimes.clear()
        TwoB2tChatGuard.warnIfBlocked(this, on2b2t.value)
        onEvent<PacketReceiveEvent> { onChatPacket(it) }
    }

    /**
     * Sends a reply as a `msg` command unless the same player was answered within
     * the cooldown.
     */
    private fun sendReply(
        name: String,
        message: String,
    ) {
        if (!TwoB2tChatGuard.allowChatSend(this, on2b2t.value)) return
        val now = System.currentTimeMillis()
        val key = name.lowercase()
        val last = replyTimes[key]
        // With Cooldown 60 the window is 60000 ms, so a whisper 30 s after the last reply is
        // dropped; the time is stored only when a reply passes, so dropped whispers never stretch
        // the window.
        if (last != null && now - last < cooldown.value * 1000L) return
        replyTimes[key] = now
        // The command keeps the sender's own casing while the cooldown key is lowercased, so "Bob"
        // and "bob" share one cooldown.
        mc.connection?.sendCommand("msg $name $message")
    }

    private fun onChatPacket(event: PacketReceiveEvent) {
        val packet = event.packet as? ClientboundSystemChatPacket ?: return
        // Overlay messages go to the action bar, not chat, and are skipped.
        if (packet.overlay()) return

        val plain = packet.content().string
        val sender = WhisperParser.parseSender(plain) ?: return
        val localPlayer = mc.player ?: return
        // A sender matching the local player's name, in any case, gets no reply, so the module
        // never answers itself.
        if (sender.equals(localPlayer.gameProfile.name(), true)) return

        val isFriend = FriendRegistry.findFriend(sender) != null
        when (replyTo.value) {
            1 -> if (!isFriend) return
            2 -> if (isFriend) return
        }

        val reply =
            if (isFriend && friendReplyMessage.value.isNotBlank()) {
                friendReplyMessage.value
            } else {
                replyMessage.value
            }

        // Sending and the cooldown bookkeeping both happen on the client thread.
        mc.execute { sendReply(sender, reply) }
    }
}
