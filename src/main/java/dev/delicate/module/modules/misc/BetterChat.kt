/*
 * A client chat module that rewrites incoming chat lines and screens or extends outgoing ones.
 * onRegister hooks Fabric's receive event to remember recent signed messages with their sender
 * profiles. It also hooks the send events to hold coordinate-like messages and to append a suffix.
 * decorate takes the displayed line and the untouched original, finds the sender by identity, then
 * applies greentext, mention highlighting, a head and a timestamp in that order. held and heldAt
 * carry a pending confirmation between sends, while senders and patterns are bounded caches.
 */
package dev.delicate.module.modules.misc

import com.mojang.authlib.GameProfile

import dev.delicate.command.CommandManager
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.visibleWhen

import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Optional

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents
import net.minecraft.ChatFormatting
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.network.chat.TextColor
import net.minecraft.network.chat.contents.objects.PlayerSprite
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.component.ResolvableProfile

class BetterChat : Module(
    "BetterChat",
    "Timestamps, player heads, mention highlights, greentext, a chat suffix, coordinate leak protection and a longer history",
    Category.MISC
) {
    val timestamps: BooleanSetting = bool("Timestamps", "Prefix every line with the time it arrived", true)
    /**
     * Index 0 is 24-hour and 1 is 12-hour; timeNow tests for 1.
     */
    val timeFormat: EnumSetting = enum("Time Format", listOf("24h", "12h"), 0, "Clock style of the timestamp")
    val seconds: BooleanSetting = bool("Seconds", "Add seconds to the timestamp", false).visibleWhen { timestamps.value }
    val heads: BooleanSetting = bool("Player Heads", "Show the sender's head before their messages", true)
    val greentext: BooleanSetting = bool("Greentext", "Colour messages that start with > green", true)
    val highlight: BooleanSetting = bool("Highlight", "Colour your name, and the words below, when someone else writes them", true)
    val highlightWords: StringSetting = text("Highlight Words", "More words to highlight, separated by commas", "", 128)
        .visibleWhen { highlight.value }
    val highlightColor: ColorSetting = color("Highlight Color", default = ModColor(0xFF, 0xC8, 0x3C, 0xFF))
        .visibleWhen { highlight.value }
    val mentionSound: BooleanSetting = bool("Mention Sound", "Play a sound when a message highlights you", true)
        .visibleWhen { highlight.value }
    val coordProtect: BooleanSetting = bool("Coord Protect", "Hold messages that look like coordinates until sent twice", false)
    /**
     * Range 3 to 60; allow multiplies it by 1000 to compare with millisecond timestamps.
     */
    val confirmSeconds: IntSetting = int("Confirm Window", "Seconds a held message can be resent to confirm it", 10, 3, 60)
    val suffix: BooleanSetting = bool("Suffix", "Append text to your chat messages", false)
    val suffixText: StringSetting = text("Suffix Text", "What gets appended", " | delicate", 64)
    val history: IntSetting = int("History", "Lines the chat keeps, where vanilla keeps 100", 1000, 100, 10000)
    val keepHistory: BooleanSetting = bool("Keep History", "Keep the chat when you leave a server", true)

    /**
     * The last coordinate-like message that was blocked and its send time in epoch milliseconds.
     */
    private var held: String? = null
    private var heldAt = 0L

    // Recent signed messages and who sent them, matched by identity in senderOf.
    private val senders = ArrayDeque<Pair<Component, GameProfile>>()

    override fun onRegister() {
        // Messages without a sender profile are not recorded, so senderOf falls back to parsing a
        // "<name>" prefix for them.
        ClientReceiveMessageEvents.CHAT.register(ClientReceiveMessageEvents.Chat { message, _, sender, _, _ ->
            if (sender == null) return@Chat
            senders.addLast(message to sender)
            // Only the 16 newest entries are kept, and the oldest are dropped even if decorate
            // never matched them.
            while (senders.size > MAX_SENDERS) senders.removeFirst()
        })
        ClientSendMessageEvents.ALLOW_CHAT.register(ClientSendMessageEvents.AllowChat { allow(it) })
        ClientSendMessageEvents.ALLOW_COMMAND.register(ClientSendMessageEvents.AllowCommand { allow(it) })
        // The suffix is added to chat only; commands pass through allow but never through
        // withSuffix.
        ClientSendMessageEvents.MODIFY_CHAT.register(ClientSendMessageEvents.ModifyChat { withSuffix(it) })
    }

    override fun onDisable() {
        // Clearing the hold means re-enabling can never confirm a message that was held earlier.
        held = null
    }

    /** Rewrites one chat line. The untouched message is the sender index's key. */
    fun decorate(message: Component, original: Component): Component {
        if (!enabled) return message
        val sender = senderOf(original)
        val self = mc.player?.gameProfile
        // Compared by profile id, so your own lines never trigger a highlight or the mention
        // sound.
        val fromSelf = self != null && sender?.id() == self.id()
        var out = message

        // greentext rebuilds the line from its plain string when it applies, so it runs before
        // highlighting adds colour.
        if (greentext.value) out = greentext(out)

        val mention = if (highlight.value && !fromSelf) mentionPattern() else null
        if (mention != null && mention.containsMatchIn(original.string)) {
            // The mention test uses the real name on the original text, but the highlight also
            // covers the NameProtect alias, which may be what the displayed line shows.
            out = highlighted(out, mentionPattern(protectAlias()) ?: mention)
            if (mentionSound.value) {
                // A UI sound at pitch 1.4 and volume 1.
                mc.soundManager.play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, MENTION_PITCH, 1.0f))
            }
        }

        if (heads.value && sender != null && !disguised(sender)) {
            out = Component.empty()
                .append(Component.`object`(PlayerSprite(ResolvableProfile.createResolved(sender), true)))
                .append(" ")
                .append(out)
        }

        // Added last so it sits outermost, giving "[14:05] head <Steve> hi".
        if (timestamps.value) {
            val stamp = Component.literal("[${timeNow()}] ").withStyle(ChatFormatting.DARK_GRAY)
            out = Component.empty().append(stamp).append(out)
        }
        return out
    }

    /**
     * The untouched message, keyed by identity, is what still carries its
     * sender.
     */
    private fun senderOf(message: Component): GameProfile? {
        // Matched by reference, not content, and removed once used, so each recorded message
        // yields its sender once.
        senders.find { it.first === message }?.let {
            senders.remove(it)
            return it.second
        }
        // Otherwise read the name from a vanilla "<name>" prefix.
        val text = message.string
        if (!text.startsWith("<")) return null
        val end = text.indexOf('>')
        // For "<Steve> hi", end is 6 and the name is "Steve"; the range 2 to 17 allows names of 1
        // to 16 characters.
        if (end !in 2..MAX_NAME + 1) return null
        val name = text.substring(1, end)
        // Null when there is no connection or the name is not in the player list.
        return mc.connection?.getPlayerInfo(name)?.profile
    }

    /** The head is not the module's to leak while NameProtect hides it. */
    private fun disguised(profile: GameProfile): Boolean {
        // Without a registered NameProtect, heads are always shown.
        val protect = ModuleManager.get<NameProtect>() ?: return false
        return protect.active() && protect.chat.value && protect.nameFor(profile.id()) != null
    }

    private fun highlighted(message: Component, pattern: Regex): Component {
        val color = TextColor.fromRgb(highlightColor.value.rgb)
        val out = Component.empty()
        // Matching runs per styled segment, so a name split across two segments is left as it is.
        message.visit({ style, segment ->
            var last = 0
            pattern.findAll(segment).forEach { match ->
                if (match.range.first > last) {
                    out.append(Component.literal(segment.substring(last, match.range.first)).withStyle(style))
                }
                out.append(Component.literal(match.value).withStyle(style.withColor(color).withBold(true)))
                last = match.range.last + 1
            }
            if (last < segment.length) out.append(Component.literal(segment.substring(last)).withStyle(style))
            // Returning empty tells visit to keep walking every segment.
            Optional.empty<Unit>()
        }, Style.EMPTY)
        return out
    }

    private val patterns = HashMap<String, Regex>()

    /**
     * Compiled once per word list; the cache is cleared once it holds
     * MAX_PATTERNS entries.
     */
    private fun mentionPattern(alias: String? = null): Regex? {
        val name = mc.player?.gameProfile?.name() ?: return null
        // Name "Steve", no alias and words "foo, ,bar" give ["Steve", "foo", "bar"]; blank entries
        // are dropped.
        val names = (listOfNotNull(name, alias) + highlightWords.value.split(','))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val key = names.joinToString("\u0000")
        patterns[key]?.let { return it }
        // When full, the whole cache is dropped rather than evicting a single entry.
        if (patterns.size >= MAX_PATTERNS) patterns.clear()
        // The lookarounds forbid a letter, digit or underscore on either side, so "Steve" does not
        // match inside "Steven"; every word is escaped and matching ignores case.
        return Regex("(?<![A-Za-z0-9_])(${names.joinToString("|") { Regex.escape(it) }})(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
            .also { patterns[key] = it }
    }

    /** With NameProtect rewriting your own name, highlight the alias as well. */
    private fun protectAlias(): String? {
        val protect = ModuleManager.get<NameProtect>() ?: return null
        // The alias counts only when NameProtect is active and applies to chat and to your own
        // name.
        return if (protect.active() && protect.chat.value && protect.self.value) protect.alias.value else null
    }

    private fun timeNow(): String {
        val formatter = when {
            // 12-hour with seconds prints like "2:05:09 PM".
            timeFormat.value == 1 && seconds.value -> TWELVE_HOUR_SECONDS
            timeFormat.value == 1 -> TWELVE_HOUR
            seconds.value -> TWENTY_FOUR_HOUR_SECONDS
            else -> TWENTY_FOUR_HOUR
        }
        return LocalTime.now().format(formatter)
    }

    private fun greentext(message: Component): Component {
        val text = message.string
        val body = bodyStart(text)
        // For "<Steve> >lol", body is 8, so "<Steve> " stays plain and ">lol" turns green; a
        // system line starting with ">" goes entirely green.
        if (body < 0 || body >= text.length || text[body] != '>') return message
        return Component.empty()
            .append(Component.literal(text.substring(0, body)))
            .append(Component.literal(text.substring(body)).withStyle(ChatFormatting.GREEN))
    }

    /** Where "<name> " or "name: " ends; 0 for a system message. */
    private fun bodyStart(text: String): Int {
        if (text.startsWith("<")) {
            val end = text.indexOf("> ")
            // "<name> " ends two characters past the "> ".
            if (end > 0) return end + 2
        }
        val colon = text.indexOf(": ")
        // "Steve: hi" gives colon 5 and body 7; a colon at 0 or past 24 means the whole text is
        // body.
        return if (colon in 1..MAX_PREFIX) colon + 2 else 0
    }

    private fun allow(text: String): Boolean {
        if (!enabled || !coordProtect.value) return true
        // Module commands are never held.
        if (text.startsWith(CommandManager.PREFIX)) return true
        if (!looksLikeCoords(text)) return true
        val now = System.currentTimeMillis()
        // With a 10 s window, the same text resent after 4000 ms passes and clears the hold, while
        // after 12000 ms it is held again with a fresh time; any other text replaces the hold.
        if (text == held && now - heldAt < confirmSeconds.value * 1000L) {
            held = null
            return true
        }
        held = text
        heldAt = now
        CommandManager.chat("§eThat looks like coordinates. Send it again within §f${confirmSeconds.value}s§e to confirm.")
        // False cancels the send.
        return false
    }

    private fun withSuffix(message: String): String {
        if (!enabled || !suffix.value) return message
        val tail = suffixText.value
        // An empty suffix adds nothing, and a message already ending with it is not extended
        // twice.
        if (tail.isEmpty() || message.endsWith(tail)) return message
        // Past 256 characters in total, the message is sent without the suffix rather than cut
        // short.
        if (message.length + tail.length > CHAT_LIMIT) return message
        return message + tail
    }

    /** Numbers that could be a position: "x y z", "x z", or a labelled x or z. */
    private fun looksLikeCoords(text: String): Boolean =
        TRIPLE.containsMatchIn(text) || PAIR.containsMatchIn(text) || LABELLED.containsMatchIn(text)

    private companion object {
        const val MAX_SENDERS = 16
        const val MAX_NAME = 16
        const val MAX_PREFIX = 24
        const val MAX_PATTERNS = 8
        const val CHAT_LIMIT = 256
        const val MENTION_PITCH = 1.4f

        val TWENTY_FOUR_HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val TWELVE_HOUR: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")
        val TWENTY_FOUR_HOUR_SECONDS: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        val TWELVE_HOUR_SECONDS: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm:ss a")

        /** Real coordinates carry at least three digits. */
        const val NUM = """-?\d{3,}(?:\.\d+)?"""
        // A comma or a space, with any whitespace around it.
        const val SEP = """\s*[, ]\s*"""

        // No word character or dot may touch either end, so part of a longer
        // number or decimal never matches on its own.
        const val EDGE_L = """(?<![\w.])"""
        const val EDGE_R = """(?![\w.])"""

        // The first and last numbers need three or more digits; the middle one takes one to three.
        val TRIPLE = Regex("$EDGE_L$NUM$SEP-?\\d{1,3}(?:\\.\\d+)?$SEP$NUM$EDGE_R")
        val PAIR = Regex("$EDGE_L$NUM$SEP$NUM$EDGE_R")
        // x or z at a word boundary followed by ":" or "=" and at least two digits, in either
        // case.
        val LABELLED = Regex("""\b[xz]\s*[:=]\s*-?\d{2,}""", RegexOption.IGNORE_CASE)
    }
}
