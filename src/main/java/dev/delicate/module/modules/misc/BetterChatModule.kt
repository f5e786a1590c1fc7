/*
 * Adds optional decorations to chat lines and filters or rewrites outgoing chat for a client
 * module. A receive hook records each chat message with its sender profile in a short queue.
 * decorate takes a line plus a second component that it matches by identity against that queue to
 * find the sender, then wraps the line with greentext, highlights, a head and a timestamp, in that
 * order, so the timestamp ends up outermost. Outgoing chat and commands pass a coordinate check
 * that holds a message until the same text is sent again in time, and chat text can then get a
 * suffix. NameProtect supplies the custom name used for highlighting and decides which senders get
 * no head.
 */
package dev.delicate.module.modules.misc

import com.mojang.authlib.GameProfile
import dev.delicate.command.CommandManager
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.NameProtect
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents
import net.minecraft.ChatFormatting
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.contents.objects.PlayerSprite
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.item.component.ResolvableProfile
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Optional

class BetterChatModule : Module(
    name = "BetterChat",
    description = "Timestamps, player heads, mention highlights, greentext, a chat suffix, coordinate leak protection and a longer history",
    category = ModuleCategory.MISC
) {
    val timestamps = boolSetting(
        "Timestamps",
        "Prefix every line with the time it arrived",
        true
    )
    /**
     * Index 0 is "24h" and index 1 is "12h", which formatTimestamp reads as the 12-hour switch.
     */
    val timeFormat = enumSetting(
        "Time Format",
        listOf("24h", "12h"),
        0,
        "Clock style of the timestamp"
    )
    val seconds = boolSetting(
        "Seconds",
        "Add seconds to the timestamp",
        false
    ).visibleIf { this.timestamps.value }
    val playerHeads = boolSetting(
        "Player Heads",
        "Show the sender's head before their messages",
        true
    )
    val greentext = boolSetting(
        "Greentext",
        "Colour messages that start with > green",
        true
    )
    val highlight = boolSetting(
        "Highlight",
        "Colour your name, and the words below, when someone else writes them",
        true
    )
    val highlightWords = textSetting(
        "Highlight Words",
        "More words to highlight, separated by commas",
        "",
        128
    ).visibleIf { this.highlight.value }
    val highlightColor = colorSetting(
        "Highlight Color",
        default = ModColor(255, 200, 60, 255)
    ).visibleIf { this.highlight.value }
    val mentionSound = boolSetting(
        "Mention Sound",
        "Play a sound when a message highlights you",
        true
    ).visibleIf { this.highlight.value }
    val coordProtect = boolSetting(
        "Coord Protect",
        "Hold messages that look like coordinates until sent twice",
        false
    )
    val confirmWindow = intSetting(
        "Confirm Window",
        "Seconds a held message can be resent to confirm it",
        10,
        3,
        60
    )
    val suffix = boolSetting(
        "Suffix",
        "Append text to your chat messages",
        false
    )
    val suffixText = textSetting(
        "Suffix Text",
        "What gets appended",
        " | delicate",
        64
    )
    val history = intSetting(
        "History",
        "Lines the chat keeps, where vanilla keeps 100",
        1000,
        100,
        10000
    )
    val keepHistory = boolSetting(
        "Keep History",
        "Keep the chat when you leave a server",
        true
    )

    /**
     * The held coordinate message and when it was held; cleared on confirmation and on disable.
     */
    private var lastCoordMessage: String? = null
    private var lastCoordTime = 0L

    // Received chat messages paired with their sender, so decorate can find who wrote a line
    private val recentSenders = ArrayDeque<Pair<Component, GameProfile>>()

    /**
     * Keyed by the word list joined with a NUL separator, so the same words reuse one compiled
     * pattern.
     */
    private val highlightRegexCache = HashMap<String, Regex>()

    override fun onLoad() {
        // Only messages with a non-null sender are recorded; past RECENT_LIMIT (16) the oldest
        // entries are dropped first.
        ClientReceiveMessageEvents.CHAT.register(ClientReceiveMessageEvents.Chat { message, _, sender, _, _ ->
            if (sender != null) {
                recentSenders.addLast(message to sender)
                while (recentSenders.size > RECENT_LIMIT) recentSenders.removeFirst()
            }
        })
        // Chat and commands share one check; returning false stops the message from being sent.
        ClientSendMessageEvents.ALLOW_CHAT.register(ClientSendMessageEvents.AllowChat { shouldAllowMessage(it) })
        ClientSendMessageEvents.ALLOW_COMMAND.register(ClientSendMessageEvents.AllowCommand { shouldAllowMessage(it) })
        ClientSendMessageEvents.MODIFY_CHAT.register(ClientSendMessageEvents.ModifyChat { appendSuffix(it) })
    }

    override fun onDisable() {
        lastCoordMessage = null
    }

    private fun shouldAllowMessage(message: String): Boolean {
        // Everything passes while the module or option is off, and anything starting with the
        // client command prefix is exempt.
        if (!isEnabled || !coordProtect.value) return true
        if (message.startsWith(CommandManager.instance.prefix)) return true
        if (!looksLikeCoordinates(message)) return true

        val now = System.currentTimeMillis()
        // Confirmation needs the exact same text within the window, e.g. 10 s gives 10000 ms: a
        // resend after 9.5 s goes through, one after 12 s is held again and restarts the timer.
        if (message == lastCoordMessage && now - lastCoordTime < confirmWindow.value * 1000L) {
            // Clearing here means a third identical send is held again.
            lastCoordMessage = null
            return true
        }
        lastCoordMessage = message
        lastCoordTime = now
        CommandManager.instance.sendChatMessage("§eThat looks like coordinates. Send it again within §f${confirmWindow.value}s§e to confirm.")
        return false
    }

    private fun appendSuffix(message: String): String {
        // An empty suffix adds nothing, and a message already ending in it is left alone so it is
        // never doubled.
        if (!isEnabled || !suffix.value || suffixText.value.isEmpty() || message.endsWith(suffixText.value)) return message
        // E.g. a 250-character message plus the 11-character default " | delicate" gives 261, over
        // 256, so the message stays unchanged.
        if (message.length + suffixText.value.length > MAX_MESSAGE_LENGTH) return message
        return message + suffixText.value
    }

    private fun looksLikeCoordinates(message: String): Boolean {
        return XYZ_COORDS_REGEX.containsMatchIn(message) ||
            XZ_COORDS_REGEX.containsMatchIn(message) ||
            LABELLED_COORD_REGEX.containsMatchIn(message)
    }

    /**
     * The rendered line gets the decorations, while `previous` is only used to find the sender and
     * to test for a mention.
     */
    fun decorate(message: Component, previous: Component): Component {
        if (!isEnabled) return message

        val profile = findSenderProfile(previous)
        val selfProfile = mc.player?.gameProfile
        // False when there is no player or no sender profile was found, so highlighting stays on
        // for unknown senders.
        val isSelf = selfProfile != null && profile?.id == selfProfile.id
        var result = message
        if (greentext.value) result = addGreentext(result)
        // The mention is detected with the base word list against previous.string, then coloured
        // with a pattern that also includes the NameProtect name, falling back to the base one.
        val regex = if (highlight.value && !isSelf) buildHighlightRegex() else null
        regex?.let {
            if (previous.string.contains(it)) {
                val nameRegex = buildHighlightRegex(getCustomName()) ?: it
                result = highlightMatches(result, nameRegex)
                if (mentionSound.value) {
                    mc.soundManager.play(SimpleSoundInstance.forUI(SoundEvents.EXPERIENCE_ORB_PICKUP, MENTION_PITCH, 1.0f))
                }
            }
        }
        // Senders that NameProtect has a replacement name for get no head.
        if (playerHeads.value && profile != null && !isFriend(profile)) {
            result = Component.empty()
                .append(Component.`object`(PlayerSprite(ResolvableProfile.createResolved(profile), true)))
                .append(" ")
                .append(result)
        }
        if (timestamps.value) {
            result = Component.empty()
                .append(Component.literal("[${formatTimestamp()}] ").withStyle(ChatFormatting.DARK_GRAY))
                .append(result)
        }
        return result
    }

    private fun findSenderProfile(message: Component): GameProfile? {
        // Matching is by reference, not equality; a found entry is removed so each record is used
        // once.
        recentSenders.find { it.first === message }?.let {
            recentSenders.remove(it)
            return it.second
        }
        val prefix = message.string
        if (!prefix.startsWith("<")) return null
        val close = prefix.indexOf('>')
        // The close index must be 2 to 17, i.e. a 1 to 16 character name: "<Steve> hi" gives close
        // 6 and name "Steve", which is looked up in the connection's player list.
        if (close !in 2..17) return null
        val name = prefix.substring(1, close)
        return mc.connection?.getPlayerInfo(name)?.profile
    }

    private fun isFriend(profile: GameProfile): Boolean {
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java) ?: return false
        // Counts as a friend only when NameProtect is active, its chat option is on and it has a
        // replacement for this UUID.
        return nameProtect.isActive() && nameProtect.chatSetting.value && nameProtect.getReplacementName(profile.id) != null
    }

    private fun getCustomName(): String? {
        val nameProtect = ModuleRegistry.findModuleByClass(NameProtect::class.java) ?: return null
        // The custom name is only offered when NameProtect is active with both its chat and self
        // options on.
        return if (nameProtect.isActive() && nameProtect.chatSetting.value && nameProtect.selfSetting.value) {
            nameProtect.nameSetting.value
        } else null
    }

    private fun buildHighlightRegex(customName: String? = null): Regex? {
        val ownName = mc.player?.gameProfile?.name ?: return null
        // E.g. own name "Steve" and words " foo, ,bar" give [Steve, foo, bar]; blanks from extra
        // commas are dropped.
        val words = (listOfNotNull(ownName, customName) + highlightWords.value.split(','))
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        val cacheKey = words.joinToString("\u0000")
        highlightRegexCache[cacheKey]?.let { return it }
        // At the limit the whole cache is emptied before the new pattern is added.
        if (highlightRegexCache.size >= REGEX_CACHE_LIMIT) highlightRegexCache.clear()
        // Words are escaped and must not touch letters, digits or underscores, so "Steve" matches
        // in "hi Steve!" but not in "Steves"; case is ignored.
        return Regex("(?<![A-Za-z0-9_])(${words.joinToString("|") { Regex.escape(it) }})(?![A-Za-z0-9_])", RegexOption.IGNORE_CASE)
            .also { highlightRegexCache[cacheKey] = it }
    }

    private fun highlightMatches(message: Component, regex: Regex): Component {
        val rgb = highlightColor.computeColor().rgb
        val color = net.minecraft.network.chat.TextColor.fromRgb(rgb)
        val output = Component.empty()

        // visit hands over each text segment with its resolved style, and each segment is searched
        // on its own and rebuilt into `output`.
        message.visit({ style, text ->
            var last = 0
            for (match in regex.findAll(text)) {
                if (match.range.first > last) output.append(Component.literal(text.substring(last, match.range.first)).withStyle(style))
                output.append(
                    Component
                        .literal(match.value)
                        .withStyle(style.withColor(color).withBold(true))
                )
                // range.last is inclusive, hence the +1.
                last = match.range.last + 1
            }
            if (last < text.length) output.append(Component.literal(text.substring(last)).withStyle(style))
            // An empty Optional tells visit to carry on to the next segment.
            Optional.empty<Any>()
        }, net.minecraft.network.chat.Style.EMPTY)

        return output
    }

    private fun addGreentext(message: Component): Component {
        // The result is built from the plain string, so it carries no styling from the input.
        val text = message.string
        val start = findSeparatorIndex(text)
        // E.g. "<Steve> >hi" gives start 8, where '>' begins the green part; "Steve: >hi" gives
        // start 7.
        if (start < 0 || start >= text.length || text[start] != '>') return message
        return Component.empty()
            .append(Component.literal(text.substring(0, start)))
            .append(Component.literal(text.substring(start)).withStyle(ChatFormatting.GREEN))
    }

    // Index where the message body starts, after "<name> " or "name: "
    private fun findSeparatorIndex(text: String): Int {
        // A "<" with no "> " after it falls through to the colon check.
        if (text.startsWith("<")) text.indexOf("> ").takeIf { it > 0 }?.let { return it + 2 }
        // Returning 0 treats the whole line as the body, so a line that itself starts with '>'
        // turns entirely green.
        text.indexOf(": ").takeIf { it in 1..24 }?.let { return it + 2 }
        return 0
    }

    private fun formatTimestamp(): String {
        val twelveHour = timeFormat.value == 1
        val formatter = when {
            twelveHour && seconds.value -> LONG_12_TIME_FORMAT
            twelveHour -> SHORT_12_TIME_FORMAT
            seconds.value -> LONG_24_TIME_FORMAT
            else -> SHORT_24_TIME_FORMAT
        }
        // Uses the local clock when the line is decorated, e.g. "14:05" or "2:05 PM".
        return LocalTime.now().format(formatter)
    }

    private companion object {
        val SHORT_24_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
        val SHORT_12_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm a")
        val LONG_24_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
        val LONG_12_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("h:mm:ss a")

        const val RECENT_LIMIT = 16
        const val MAX_NAME_LENGTH = 16
        const val MENTION_PITCH = 1.4f
        const val REGEX_CACHE_LIMIT = 8
        const val MAX_MESSAGE_LENGTH = 256
        const val MAX_PREFIX_LENGTH = 24
        /**
         * Three or more digits with an optional minus and decimal part, e.g. -1234.5, so short
         * numbers are not taken for x or z.
         */
        const val HORIZONTAL_NUMBER = "-?\\d{3,}(?:\\.\\d+)?"
        /**
         * A comma or space, with any whitespace around it.
         */
        const val SEPARATOR = "\\s*[, ]\\s*"
        /**
         * A number glued to a letter, digit, underscore or dot cannot start or end a match, so
         * numbers inside words or dotted versions are not taken for coordinates.
         */
        const val LEFT_BOUNDARY = "(?<![\\w.])"
        const val RIGHT_BOUNDARY = "(?![\\w.])"

        // x y z, with a short middle number for the height
        val XYZ_COORDS_REGEX = Regex("$LEFT_BOUNDARY$HORIZONTAL_NUMBER$SEPARATOR-?\\d{1,3}(?:\\.\\d+)?$SEPARATOR$HORIZONTAL_NUMBER$RIGHT_BOUNDARY")
        // x z
        val XZ_COORDS_REGEX = Regex("$LEFT_BOUNDARY$HORIZONTAL_NUMBER$SEPARATOR$HORIZONTAL_NUMBER$RIGHT_BOUNDARY")
        // x: 123 or z=456
        val LABELLED_COORD_REGEX = Regex("\\b[xz]\\s*[:=]\\s*-?\\d{2,}", RegexOption.IGNORE_CASE)
    }
}
