package dev.delicate.module.modules.misc

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.visibleIf
import net.minecraft.client.multiplayer.chat.GuiMessage
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class ChatFilter : Module(
    "ChatFilter",
    "Hides duplicate, spammed and advertising chat messages",
    ModuleCategory.MISC,
    0,
) {

    val stack: BooleanSetting = boolSetting("Stack", "Fold a repeated message into the earlier line with a count, instead of hiding it", true)

    val stackDepth: IntSetting =
        intSetting("Stack Depth", "How many of the newest lines a repeat may fold into", 3, 1, 20)
            .visibleIf { stack.value }

    val duplicates: BooleanSetting =
        boolSetting("Duplicates", "Hide a message repeated within the window", true)
            // not stacking needs a remembered window, stacking replaces it
            .visibleIf { !stack.value }

    val window: IntSetting =
        intSetting("Window", "Seconds a message counts as a repeat", 20, 1, 300)
            .visibleIf { !stack.value }

    val rateLimit: BooleanSetting = boolSetting("Rate Limit", "Hide messages from one player flooding chat", true)
    val maxMessages: IntSetting = intSetting("Max Messages", "Messages one player may send per window", 4, 1, 20)
    val rateWindow: IntSetting = intSetting("Rate Window", "Seconds the message allowance covers", 10, 1, 120)
    val ads: BooleanSetting = boolSetting("Ads", "Hide messages carrying links and invites", true)
    val gibberish: BooleanSetting = boolSetting("Gibberish", "Hide messages that are mostly repeated characters", true)
    val antiClear: BooleanSetting = boolSetting("Anti Clear", "Hide the blank lines servers send to wipe the chat", true)
    val words: StringSetting = textSetting(
        "Words",
        "Hide messages containing any of these, separated by commas. Write one as /pattern/ for a regex",
        "",
        256,
    )
    val report: BooleanSetting = boolSetting("Report", "Say how many were hidden, once a minute", true)

    private val recentMessages = ConcurrentHashMap<String, Long>()
    private val senderTimes = ConcurrentHashMap<UUID, ArrayDeque<Long>>()
    private val hiddenCount = AtomicInteger(0)
    private var lastReportTime = 0L

    private val adPhrases = listOf("discord.gg", "discord.com/invite", "http://", "https://", "www.", ".gg/", "join my", "youtube.com", "youtu.be")

    // Rebuilt only when the pattern text changes, so the match loop does not compile a Regex per message.
    private var lastWordsSource: String? = null
    private var wordRegexes: List<Regex> = emptyList()

    /** The newest chat lines while Stack is on, newest first, for folding a repeat into an earlier line. */
    private val recentChat = ArrayDeque<ChatLine>()

    /** Set when a repeat was folded, cleared when read. */
    private var folded = false

    override fun onEnable() {
        recentMessages.clear()
        senderTimes.clear()
        hiddenCount.set(0)
        // The first report can come no sooner than a minute after enabling.
        lastReportTime = System.currentTimeMillis()

        EventBus.register(this, PacketReceiveEvent::class, 0) { onPacket(it) }
        EventBus.register(this, MinecraftStopEvent::class, 0) { reportHidden(it) }
    }

    private fun shouldHide(original: String, sender: UUID?): Boolean {
        val text = original.trim()

        // A blank line is decided here alone and never reaches the word, repeat or rate checks.
        if (text.isEmpty()) {
            return antiClear.value
        }

        // There is no toggle for this check; an empty Words setting turns it off.
        if (matchesWords(text)) {
            return true
        }

        val now = System.currentTimeMillis()
        val lower = text.lowercase()

        // The phrases are lowercase, so they are compared against the lowercased text.
        if (ads.value && adPhrases.any { lower.contains(it) }) {
            return true
        }

        if (gibberish.value && isGibberish(text)) {
            return true
        }

        // When stacking, a repeat must get through here so it can be folded into the earlier line.
        if (duplicates.value && !stack.value) {
            val last = recentMessages[lower]
            // The timestamp is refreshed even when the message is hidden, so the window runs from
            // the last sighting. With a 20 s window, a line repeated every 15 s stays hidden after
            // the first.
            recentMessages[lower] = now
            if (last != null && now - last < window.value.toLong() * 1000L) {
                return true
            }

            // Keep the repeat memory from growing with every line ever seen.
            if (recentMessages.size > MAX_RECENT_KEYS) {
                val cutoff = now - window.value.toLong() * 1000L
                // Only entries older than the window go, so the map can stay above MAX_RECENT_KEYS
                // while every entry is still recent.
                recentMessages.entries.removeAll { it.value < cutoff }
            }
        }

        if (rateLimit.value && sender != null) {
            val times = senderTimes.getOrPut(sender) { ArrayDeque() }
            val cutoff = now - rateWindow.value.toLong() * 1000L
            // Packets may arrive on several threads; the map is concurrent but each sender's
            // ArrayDeque is not, so it is locked on its own.
            synchronized(times) {
                while (times.isNotEmpty() && times.first() < cutoff) {
                    times.removeFirst()
                }
                // A hidden message is not recorded, so it does not extend the flood. With 4
                // messages per 10 s, a fifth within 10 s is hidden.
                if (times.size >= maxMessages.value) {
                    return true
                }
                times.addLast(now)
            }
        }

        return false
    }

    /**
     * Whether the message matches any of the blocked words. A term wrapped in slashes is a regex,
     * anything else is literal, matched without regard to case.
     */
    private fun matchesWords(text: String): Boolean {
        val raw = words.value
        if (raw.isBlank()) {
            return false
        }

        // Compile the pattern once per edit instead of once per message.
        if (raw != lastWordsSource) {
            lastWordsSource = raw
            wordRegexes = raw.split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .mapNotNull { term ->
                    if (term.length > 2 && term.startsWith('/') && term.endsWith('/')) {
                        // An invalid pattern is dropped instead of throwing. "//" is too short to
                        // be a regex and is matched literally.
                        runCatching { Regex(term.substring(1, term.length - 1), RegexOption.IGNORE_CASE) }.getOrNull()
                    } else {
                        // Escaped so characters such as "." in a plain term match only themselves.
                        Regex(Regex.escape(term), RegexOption.IGNORE_CASE)
                    }
                }
        }

        return wordRegexes.any { it.containsMatchIn(text) }
    }

    /** A message that is long yet only a handful of distinct characters: "aaaaaaaaaaaaaaaa". */
    private fun isGibberish(text: String): Boolean {
        if (text.length < MIN_GIBBERISH_LENGTH) {
            return false
        }
        val distinct = text.lowercase().filter { !it.isWhitespace() }.toSet()
        // Whitespace is left out of the distinct set but still counts toward the length. An
        // 18-character "aaaaaaaaaaaaaaaaaa" has 1 distinct character against an allowance of 18 /
        // 6 = 3, so it is hidden; a 24-character message may have up to 4.
        return distinct.size <= text.length / GIBBERISH_DIVISOR
    }

    /**
     * Called before a chat line is added. When [message] repeats one of the newest lines, that earlier
     * line is removed from [lines] and how many messages the new line now represents is returned.
     * Anything else returns 1, lines unchanged.
     */
    fun foldRepeat(message: Component, lines: MutableList<GuiMessage>): Int {
        if (!isEnabled || !stack.value) return 1

        val text = message.string.trim()
        if (text.isEmpty()) return 1

        // Caps the search at the lines that exist; an empty list skips the loop and returns 1.
        val searchDepth = minOf(stackDepth.value, lines.size)
        for (i in 0 until searchDepth) {
            val drawn = lines[i]
            // Lines are matched to recorded ChatLines by identity, not text, so a drawn line that
            // recordLine never saw can never be folded into.
            val match = recentChat.firstOrNull { it.component === drawn.content } ?: continue
            if (match.text != text) continue

            // Fold: the earlier line is removed, its count carries over to the new one.
            lines.removeAt(i)
            recentChat.remove(match)
            folded = true
            // The new line carries the total: folding into a line that already stood for 2
            // messages gives 3.
            return match.count + 1
        }

        return 1
    }

    /** Called after a chat line is added, so it becomes a candidate for folding. */
    fun recordLine(component: Component, message: Component, count: Int) {
        if (!isEnabled || !stack.value) return
        recentChat.addFirst(ChatLine(component, message.string.trim(), count))
        // Kept above the largest Stack Depth of 20, so a search never runs out of recorded lines.
        while (recentChat.size > MAX_CHAT_LINES) {
            recentChat.removeLast()
        }
    }

    /** Whether a repeat was folded since the last call. */
    fun consumeFoldedFlag(): Boolean {
        val result = folded
        folded = false
        return result
    }

    override fun onDisable() {
        clearState()
    }

    override fun handleEvent(event: GameEventType) {
        // Any game event resets the remembered lines and counters.
        clearState()
    }

    private fun clearState() {
        recentChat.clear()
        recentMessages.clear()
        senderTimes.clear()
        hiddenCount.set(0)
    }

    private fun onPacket(event: PacketReceiveEvent) {
        val packet = event.packet

        // The overlay branch must come before the plain system branch, because when takes the
        // first match.
        val (text, sender) = when (packet) {
            is ClientboundPlayerChatPacket -> packet.body().content() to packet.sender()
            // A disguised message comes from no real player, so there is no sender to rate against.
            is ClientboundDisguisedChatPacket -> packet.message().string to null
            // The overlay is the action bar, not the chat box.
            is ClientboundSystemChatPacket if packet.overlay() -> return
            is ClientboundSystemChatPacket -> packet.content().string to null
            else -> return
        }

        if (shouldHide(text, sender)) {
            event.cancelled = true
            hiddenCount.incrementAndGet()
        }
    }

    private fun reportHidden(event: MinecraftStopEvent) {
        if (!report.value || hiddenCount.get() == 0) {
            return
        }

        val now = System.currentTimeMillis()
        if (now - lastReportTime < REPORT_INTERVAL_MS) {
            return
        }

        lastReportTime = now
        // getAndSet keeps messages hidden during the report for the next count.
        val count = hiddenCount.getAndSet(0)
        CommandManager.sendChatMessage("§7ChatFilter hid §f$count§7 messages")
    }

    /** One recorded chat line: its component, its plain text, and how many messages it represents. */
    private class ChatLine(
        val component: Component,
        val text: String,
        val count: Int,
    )

    private companion object {
        const val REPORT_INTERVAL_MS = 60_000L

        /** The duplicate memory is swept once it grows past this. */
        const val MAX_RECENT_KEYS = 512

        /** At most this many recent lines are kept as candidates for stacking. */
        const val MAX_CHAT_LINES = 32

        /** Below this length a message is never treated as gibberish. */
        const val MIN_GIBBERISH_LENGTH = 12

        /** A gibberish message has at most this fraction of its length as distinct characters. */
        const val GIBBERISH_DIVISOR = 6
    }
}
