/*
 * Publishes a Discord rich presence that describes what the player is doing, refreshed from the
 * client tick loop while the module is enabled. Each refresh sorts the client into one of three
 * states: in menus, in the 2b2t queue or in game. It then builds the two text lines either from
 * fixed automatic descriptions or from the user's templates, whose placeholders are resolved
 * through placeholder(). The settings supply the timer start, images and buttons, and the finished
 * RichPresence goes to the shared DiscordRpc instance. sessionStart, wasQueued and tickCounter are
 * shared between the event handlers and buildPresence; sessionStart is reset by the InputEvent
 * handler and when the queue ends.
 */
package dev.delicate.module.modules.misc

import dev.delicate.DelicateMod
import dev.delicate.event.EventBus
import dev.delicate.event.events.InputEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.PlayerEvent
import dev.delicate.gui.Animator
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.ui.menu.MainMenuScreen
import dev.delicate.util.TpsTracker
import dev.delicate.util.TwoB2tQueueTracker
import dev.delicate.util.discord.DiscordRpc
import dev.delicate.util.discord.RichPresence
import dev.delicate.util.discord.TemplateFormatter
import java.lang.management.ManagementFactory
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.SharedConstants
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.DeathScreen
import net.minecraft.client.gui.screens.DirectJoinServerScreen
import net.minecraft.client.gui.screens.DisconnectedScreen
import net.minecraft.client.gui.screens.GenericMessageScreen
import net.minecraft.client.gui.screens.LevelLoadingScreen
import net.minecraft.client.gui.screens.ManageServerScreen
import net.minecraft.client.gui.screens.PauseScreen
import net.minecraft.client.gui.screens.ProgressScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.gui.screens.TitleScreen
import net.minecraft.client.gui.screens.WinScreen
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen
import net.minecraft.client.gui.screens.packs.PackSelectionScreen
import net.minecraft.client.gui.screens.worldselection.AbstractGameRulesScreen
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen
import net.minecraft.client.player.LocalPlayer
import net.minecraft.realms.RealmsScreen
import net.minecraft.world.level.Level

/**
 * Settings are grouped onto four pages by the categories selector. Each visibleIfSetting call ties
 * a setting to one page, and the optional lambda further hides it unless a condition on other
 * settings holds, such as the current mode.
 */
class DiscordRpcModule : Module(
    "DiscordRPC",
    "Shows what you're doing in Delicate on your Discord profile",
    ModuleCategory.MISC,
) {
    val categories = pageSetting(GENERAL_PAGE, TEXT_PAGE, IMAGE_PAGE, BUTTONS_CATEGORY)

    /**
     * Index 0 is Auto and 1 is Custom, matching AUTO_MODE and CUSTOM_MODE. It decides both which
     * Text-page settings appear and which branch buildPresence takes for the two lines.
     */
    val mode = enumSetting(
        "Mode",
        listOf("Auto", "Custom"),
        AUTO_MODE,
        "Auto describes what you're doing; Custom uses your own lines",
    ).visibleIfSetting(categories, GENERAL_PAGE)

    val showServer = boolSetting(
        "Show Server",
        "Name the server you're on; off just says Multiplayer",
        true,
    ).visibleIfSetting(categories, GENERAL_PAGE)

    val showQueue = boolSetting(
        "Show Queue",
        "Show your 2b2t queue position and estimated wait",
        true,
    ).visibleIfSetting(categories, GENERAL_PAGE)

    /**
     * Option indexes line up with TIMER_SESSION (0) and TIMER_SERVER (1); any other index, here
     * Off, makes buildPresence send no start time.
     */
    val timer = enumSetting(
        "Timer",
        listOf("Session", "Server", "Off"),
        TIMER_SERVER,
        "Elapsed time since launching the game, since getting onto the current server, or none",
    ).visibleIfSetting(categories, GENERAL_PAGE)

    /**
     * The chosen index is used directly as an index into RichPresence.StatusDisplayType.entries,
     * so STATUS_TEXT_OPTIONS has to list its labels in the same order as those entries.
     */
    val statusText = enumSetting(
        "Status Text",
        STATUS_TEXT_OPTIONS,
        0,
        "What the member list shows next to your name: the client's name, the second line or the first",
    ).visibleIfSetting(categories, GENERAL_PAGE)

    /**
     * Clamped to 5..120 seconds. buildPresence divides the wall clock by this length to get the
     * rotation stamp, so a larger value makes every rotating line change less often.
     */
    val cycleSeconds = intSetting(
        "Cycle",
        "Seconds each rotating line stays up",
        15,
        5,
        120,
    ).visibleIfSetting(categories, GENERAL_PAGE)

    /**
     * These four Auto-mode toggles feed gameLine's rotation; each one that is on adds one
     * candidate line.
     */
    val showDimension = boolSetting("Dimension", "Mention the dimension you're in", true)
        .visibleIfSetting(categories, TEXT_PAGE) { isAutoMode() }
    val showPlayerCount = boolSetting("Player Count", "Mention how many players are online", true)
        .visibleIfSetting(categories, TEXT_PAGE) { isAutoMode() }
    val showPing = boolSetting("Ping", "Mention your ping", false)
        .visibleIfSetting(categories, TEXT_PAGE) { isAutoMode() }
    val showHealth = boolSetting("Health", "Mention your health", false)
        .visibleIfSetting(categories, TEXT_PAGE) { isAutoMode() }

    /**
     * The six template settings are shown only in Custom mode, and buildLines picks a pair of them
     * according to the presence state.
     */
    val menuDetails = textSetting(
        "Menu Details",
        "First line in the menus. $PLACEHOLDER_HELP",
        "Delicate {version}",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }
    val menuState = textSetting(
        "Menu State",
        "Second line in the menus. $PLACEHOLDER_HELP",
        "{screen}",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }
    val queueDetails = textSetting(
        "Queue Details",
        "First line in a queue. $PLACEHOLDER_HELP",
        "In queue for {server}",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }
    val queueState = textSetting(
        "Queue State",
        "Second line in a queue. $PLACEHOLDER_HELP",
        "Position {queue} | About {eta} left",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }
    val gameDetails = textSetting(
        "Game Details",
        "First line in game. $PLACEHOLDER_HELP",
        "Playing on {server}",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }
    val gameState = textSetting(
        "Game State",
        "Second line in game. $PLACEHOLDER_HELP",
        "In {dimension} | {online} players online",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }
    /**
     * Index 1 is Random; buildLines turns that into the boolean passed to TemplateFormatter.
     */
    val order = enumSetting(
        "Order",
        listOf("Sequential", "Random"),
        0,
        "How alternatives separated by | take turns",
    ).visibleIfSetting(categories, TEXT_PAGE) { isCustomMode() }

    val imageMode = enumSetting(
        "Image",
        listOf("Logo", "URL"),
        0,
        "The large picture: the Delicate logo, or any image by link",
    ).visibleIfSetting(categories, IMAGE_PAGE)

    /**
     * Capped at 256 characters. It is used only when Image is URL and the value is not blank;
     * otherwise the logo key is sent.
     */
    val imageUrl = textSetting(
        "Image URL",
        "Direct https link to a PNG, JPEG, WebP or GIF",
        "",
        256,
    ).visibleIfSetting(categories, IMAGE_PAGE) { imageMode.value == IMAGE_URL_MODE }

    val showHead = boolSetting(
        "Head",
        "Your Minecraft head as the small picture. It tells everyone which account you're on",
        false,
    ).visibleIfSetting(categories, IMAGE_PAGE)

    val showButton = boolSetting(
        "Button",
        "A link button under the presence; only other people see it",
        true,
    ).visibleIfSetting(categories, BUTTONS_CATEGORY)
    val buttonLabel = textSetting(
        "Button Label",
        "Text on the button, up to 32 characters",
        "Delicate Discord",
        32,
    ).visibleIfSetting(categories, BUTTONS_CATEGORY) { showButton.value }
    val buttonUrl = textSetting(
        "Button URL",
        "Where the button goes; must start with https://",
        DISCORD_URL,
        512,
    ).visibleIfSetting(categories, BUTTONS_CATEGORY) { showButton.value }

    /**
     * The second button is added after the first, and independently of it, so with the first off
     * it becomes the only button.
     */
    val showSecondButton = boolSetting("Second Button", "Another link button", false)
        .visibleIfSetting(categories, BUTTONS_CATEGORY)
    val secondLabel = textSetting(
        "Second Label",
        "Text on the second button",
        "",
        32,
    ).visibleIfSetting(categories, BUTTONS_CATEGORY) { showSecondButton.value }
    val secondUrl = textSetting(
        "Second URL",
        "Where the second button goes",
        "",
        512,
    ).visibleIfSetting(categories, BUTTONS_CATEGORY) { showSecondButton.value }

    /**
     * JVM start time in epoch seconds, read once. It is the Session timer start and the fallback
     * start whenever no server start is known.
     */
    private val startTime: Long = ManagementFactory.getRuntimeMXBean().startTime / 1000L
    /**
     * Epoch seconds when the server timer started; 0 means unknown, in which case the GAME state
     * falls back to startTime.
     */
    private var sessionStart = 0L
    /**
     * Queue state seen at the previous refresh; a change from true to false is what restarts the
     * server timer.
     */
    private var wasQueued = false
    /**
     * Counts tick events since enabling; only every TICKS_PER_UPDATE-th one triggers a refresh.
     */
    private var tickCounter = 0
    /**
     * Summary of the last exception logged, kept so that each distinct failure is logged once
     * instead of on every refresh.
     */
    private var lastError: String? = null

    private fun isAutoMode() = mode.value == AUTO_MODE
    private fun isCustomMode() = mode.value == CUSTOM_MODE

    override fun onLoad() {
        // Registered at load with a null owner, unlike the handlers in onEnable, which use this as
        // owner; each PlayerEvent stops the DiscordRpc instance.
        EventBus.register(null, PlayerEvent::class, 0) { DiscordRpc.instance.stop() }
    }

    override fun onEnable() {
        // Resetting the counter makes the first tick after enabling refresh at once. Seeding
        // wasQueued from the tracker makes the first refresh compare against the state at enable
        // time. The server timer starts now only if a connection already exists.
        tickCounter = 0
        wasQueued = TwoB2tQueueTracker.inQueue
        sessionStart = if (mc.connection != null) nowSeconds() else 0L
        DiscordRpc.instance.start(APPLICATION_ID)

        // Each join restarts the server timer.
        EventBus.register(this, InputEvent::class, 0) {
            sessionStart = nowSeconds()
        }

        EventBus.register(this, MinecraftTickEvent::class, 0) {
            // Post-increment means refreshes happen at counts 0, 10, 20 and so on.
            if (tickCounter++ % TICKS_PER_UPDATE != 0) return@register
            // Leaving the queue restarts the server timer.
            val queued = TwoB2tQueueTracker.inQueue
            // Only a true-to-false transition counts, so staying out of the queue does not keep
            // resetting the timer. The check runs only on refresh ticks, so a queue that starts
            // and ends between two refreshes goes unseen.
            if (wasQueued && !queued) sessionStart = nowSeconds()
            wasQueued = queued

            // A failing build skips setTransport for this refresh. The warning with stack trace is
            // logged only when the class-and-message text differs from the last one logged, so a
            // failure that repeats on every refresh is logged once.
            try {
                DiscordRpc.instance.setTransport(buildPresence())
            } catch (e: Exception) {
                val report = "${e.javaClass.simpleName}: ${e.message}"
                if (report != lastError) {
                    lastError = report
                    DelicateMod.logger.warn("Discord RPC: could not build the presence", e)
                }
            }
        }
    }

    override fun onDisable() {
        // The presence is set to null on the shared instance first, then the client that onEnable
        // started is stopped.
        DiscordRpc.instance.setTransport(null)
        DiscordRpc.instance.stop()
    }

    private fun buildPresence(): RichPresence {
        val player = mc.player
        // MENU whenever either the player or the level is missing. The queue counts as QUEUE only
        // when Show Queue is on; otherwise a queued client is reported as GAME.
        val state = when {
            player == null || mc.level == null -> PresenceState.MENU
            TwoB2tQueueTracker.inQueue && showQueue.value -> PresenceState.QUEUE
            else -> PresenceState.GAME
        }
        // Picks which rotating line is up; changes once per cycle.
        val stamp = System.currentTimeMillis() / (cycleSeconds.value.toLong() * 1000L)
        // Example: with Cycle at 15, a clock of 1,000,000 ms gives stamp 66 (1,000,000 / 15,000),
        // and it stays 66 until 1,005,000 ms. The helpers take the stamp modulo their candidate
        // count.
        val (details, stateLine) = if (isCustomMode()) {
            buildLines(state, stamp)
        } else when (state) {
            PresenceState.MENU -> "Delicate ${DelicateMod.VERSION}" to describeScreen(mc.gui.screen())
            PresenceState.QUEUE -> queueHeader() to queueLine(stamp)
            // player!! cannot throw here, because player was read once above and a null player
            // already made the state MENU.
            PresenceState.GAME -> gameHeader() to gameLine(player!!, stamp)
        }

        // Under Server, menus count from JVM start, the queue from the tracker's start converted
        // from milliseconds to seconds, and the game from sessionStart when it is positive.
        val elapsed = when (timer.value) {
            TIMER_SESSION -> startTime
            TIMER_SERVER -> when (state) {
                PresenceState.MENU -> startTime
                PresenceState.QUEUE -> TwoB2tQueueTracker.queueStartTime / 1000L
                PresenceState.GAME -> sessionStart.takeIf { it > 0L } ?: startTime
            }
            else -> null
        }

        // Each button is added only when its toggle is on, so the list holds zero, one or two
        // entries, with label and URL passed as typed.
        val buttons = buildList {
            if (showButton.value) add(RichPresence.Button(buttonLabel.value, buttonUrl.value))
            if (showSecondButton.value) {
                add(RichPresence.Button(secondLabel.value, secondUrl.value))
            }
        }
        val user = mc.user
        // largeImage prefers a non-blank URL in URL mode and otherwise sends LOGO_KEY. smallImage
        // and smallText are both set only when Head is on, built from the account's profile id and
        // name.
        return RichPresence(
            details = details,
            state = stateLine,
            startSeconds = elapsed,
            largeImage = if (imageMode.value == IMAGE_URL_MODE && imageUrl.value.isNotBlank()) {
                imageUrl.value
            } else {
                LOGO_KEY
            },
            largeText = "Delicate ${DelicateMod.VERSION} for Minecraft ${gameVersion()}",
            smallImage = if (showHead.value) {
                "https://mc-heads.net/avatar/${user.getProfileId()}/128"
            } else {
                null
            },
            smallText = if (showHead.value) user.name else null,
            buttons = buttons,
            statusDisplay = RichPresence.StatusDisplayType.entries[statusText.value],
        )
    }

    /**
     * The user's own lines for [state], with placeholders filled in by [TemplateFormatter].
     */
    private fun buildLines(state: PresenceState, stamp: Long): Pair<String, String> {
        // The same stamp and random flag go to both formatTemplate calls, with ::placeholder
        // resolving each {name}.
        val (top, bottom) = when (state) {
            PresenceState.MENU -> menuDetails.value to menuState.value
            PresenceState.QUEUE -> queueDetails.value to queueState.value
            PresenceState.GAME -> gameDetails.value to gameState.value
        }
        val random = order.value == 1

        return TemplateFormatter.formatTemplate(top, stamp, random, 1, ::placeholder) to
            TemplateFormatter.formatTemplate(bottom, stamp, random, 2, ::placeholder)
    }

    private fun queueHeader(): String =
        if (showServer.value) "In queue for ${serverName()}" else "Waiting in a queue"

    private fun queueLine(stamp: Long): String {
        val position = TwoB2tQueueTracker.queuePosition
        // A zero or negative position means the tracker has no number yet, so no ETA or priority
        // part is built.
        if (position <= 0) return "Joining the queue"
        val lines = buildList {
            add("Position $position")
            add("About ${TemplateFormatter.formatDuration(
                TwoB2tQueueTracker.estimateWaitTime(),
            )} left")
            // An unknown priority (null) adds nothing, leaving only the ETA to rotate.
            when (TwoB2tQueueTracker.hasPriority) {
                true -> add("Priority queue")
                false -> add("Regular queue")
                null -> {}
            }
        }
        // The position always shows; the other parts take turns after it.
        val detail = lines.drop(1)
        // detail always holds the ETA entry, so its size is 1 or 2 and the mod never divides by
        // zero. Example: position 42, priority known, stamp 67 gives index 67 mod 2 = 1, so the
        // line reads Position 42 · Priority queue.
        return "${lines[0]} · ${detail[stamp.mod(detail.size.toLong()).toInt()]}"
    }

    private fun gameHeader(): String = when {
        // Singleplayer is checked first, so Show Server only affects multiplayer.
        mc.hasSingleplayerServer() -> "Playing singleplayer"
        showServer.value -> "Playing on ${serverName()}"
        else -> "Playing multiplayer"
    }

    private fun gameLine(player: LocalPlayer, stamp: Long): String {
        val screen = mc.gui.screen()
        // These checks run in priority order and each returns a fixed line, so dying, the config
        // screen, the pause menu and elytra flight all take precedence over the rotation below.
        if (player.isDeadOrDying || screen is DeathScreen) return "Dead"
        if (screen is Animator) return "Configuring Delicate"
        if (screen is PauseScreen) return "In the pause menu"
        if (player.isFallFlying) return "Flying through ${dimensionName()}"

        val contributions = buildList {
            if (showDimension.value) add("In ${dimensionName()}")
            // Player count and ping are skipped in singleplayer, so there the rotation has at most
            // dimension and health.
            if (showPlayerCount.value && !mc.hasSingleplayerServer()) {
                add("${onlineCount()} players online")
            }
            if (showPing.value && !mc.hasSingleplayerServer()) add("${pingMillis()} ms ping")
            if (showHealth.value) add("${healthPoints(player)} health")
        }
        if (contributions.isEmpty()) return "Playing"
        // Example: dimension, player count and health on in multiplayer give three entries; stamp
        // 66 picks index 66 mod 3 = 0, the dimension line, and stamp 67 the player count.
        return contributions[stamp.mod(contributions.size.toLong()).toInt()]
    }

    /**
     * Branches are tried top to bottom, so the config screen is recognised before anything else,
     * and the package-name test applies only to screens that matched none of the listed types.
     */
    private fun describeScreen(screen: Screen?): String = when {
        screen == null -> "Loading"
        screen is Animator -> "Configuring Delicate"
        screen is MainMenuScreen || screen is TitleScreen -> "In the main menu"
        screen is SelectWorldScreen -> "Choosing a world"
        screen is CreateWorldScreen || screen is AbstractGameRulesScreen -> "Creating a world"
        screen is EditWorldScreen -> "Editing a world"
        screen is JoinMultiplayerScreen || screen is DirectJoinServerScreen -> "Choosing a server"
        screen is ManageServerScreen -> "Adding a server"
        // The server is named only when Show Server is on and a server entry exists.
        screen is ConnectScreen ->
            if (showServer.value && mc.currentServer != null) "Connecting to ${serverName()}"
            else "Connecting to a server"
        screen is LevelLoadingScreen || screen is GenericMessageScreen ||
            screen is ProgressScreen -> "Loading"
        screen is DisconnectedScreen -> "Disconnected"
        screen is PackSelectionScreen -> "Choosing resource packs"
        screen is WinScreen -> "Reading the credits"
        screen is RealmsScreen -> "Browsing Realms"
        else -> if (screen::class.java.packageName.startsWith(OPTIONS_PACKAGE)) {
            "In the settings"
        } else {
            "In the menus"
        }
    }

    /** The server address without port or trailing dot, in lower case. */
    private fun serverName(): String {
        // Example: Some.Host.:25565 becomes some.host. With no current server entry the text is a
        // server.
        val ip = mc.currentServer?.ip ?: return "a server"
        return ip.substringBefore(':').trimEnd('.').lowercase()
    }

    private fun dimensionName(): String {
        val level = mc.level ?: return "the void"
        // With no level, as in the menus, the result is the void. An unknown dimension drops its
        // namespace, so a path deep_dark_realm becomes Deep Dark Realm.
        return when (level.dimension()) {
            Level.OVERWORLD -> "the Overworld"
            Level.NETHER -> "the Nether"
            Level.END -> "the End"
            // Any other dimension: its path, words title-cased.
            else -> level.dimension().identifier().path
                .split('_')
                .joinToString(" ") { it.replaceFirstChar { c -> c.titlecase(Locale.ROOT) } }
        }
    }

    /**
     * 0 when not connected.
     */
    private fun onlineCount(): Int = mc.connection?.onlinePlayers?.size ?: 0

    private fun pingMillis(): Int {
        val player = mc.player ?: return 0
        // Latency comes from this player's own entry in the connection's player list; it is 0 when
        // there is no player, connection or entry.
        return mc.connection?.getPlayerInfo(player.uuid)?.latency ?: 0
    }

    /**
     * Absorption is included, so 17.6 health plus 4 absorption rounds to 22.
     */
    private fun healthPoints(player: LocalPlayer): Int =
        (player.health + player.absorptionAmount).roundToInt()

    /** Horizontal speed in blocks per second. */
    private fun speedText(player: LocalPlayer): String {
        // deltaMovement is per tick, and the factor 20 converts it at 20 ticks per second.
        // Example: x 0.3 and z 0.4 give 0.5 per tick, shown as 10.0; vertical motion is ignored.
        val velocity = player.deltaMovement
        val blocksPerSecond = sqrt(
            velocity.x * velocity.x + velocity.z * velocity.z,
        ) * 20.0
        return "%.1f".format(Locale.ROOT, blocksPerSecond)
    }

    private fun gameVersion(): String = SharedConstants.getCurrentVersion().name()

    private fun nowSeconds(): Long = System.currentTimeMillis() / 1000L

    /**
     * The value for a `{name}` placeholder, or `null` when no placeholder has that name.
     */
    private fun placeholder(name: String): String? {
        // Player-dependent names fall back to ? when no player exists, so they still produce text
        // in menus. {tps} reads 20.0 until the tracker has samples, and unknown names return null.
        val player = mc.player
        return when (name) {
            "player" -> mc.user.name
            "server" -> when {
                mc.hasSingleplayerServer() -> "Singleplayer"
                showServer.value -> serverName()
                else -> "Multiplayer"
            }
            "version" -> DelicateMod.VERSION
            "mc" -> gameVersion()
            "screen" -> describeScreen(mc.gui.screen())
            "dimension" -> dimensionName()
            "x" -> player?.blockX?.toString() ?: "?"
            "y" -> player?.blockY?.toString() ?: "?"
            "z" -> player?.blockZ?.toString() ?: "?"
            "health" -> player?.let { healthPoints(it).toString() } ?: "?"
            "hunger" -> player?.foodData?.foodLevel?.toString() ?: "?"
            "speed" -> player?.let(::speedText) ?: "?"
            "ping" -> pingMillis().toString()
            "tps" -> if (TpsTracker.hasTpsSamples()) {
                "%.1f".format(Locale.ROOT, TpsTracker.getTps())
            } else {
                "20.0"
            }
            "online" -> onlineCount().toString()
            "fps" -> mc.fps.toString()
            "queue" -> TwoB2tQueueTracker.queuePosition
                .let { if (it > 0) it.toString() else "?" }
            "eta" -> if (TwoB2tQueueTracker.queuePosition > 0) {
                // {queue} and {eta} show ? until the tracker has a positive position.
                TemplateFormatter.formatDuration(TwoB2tQueueTracker.estimateWaitTime())
            } else {
                "?"
            }
            "waited" -> if (TwoB2tQueueTracker.inQueue) {
                // Time waited is the current time minus the tracker's start, both in milliseconds,
                // divided by 1000 into seconds before formatting.
                TemplateFormatter.formatDuration(
                    (System.currentTimeMillis() - TwoB2tQueueTracker.queueStartTime) / 1000,
                )
            } else {
                "?"
            }
            "priority" -> when (TwoB2tQueueTracker.hasPriority) {
                true -> "Priority"
                false -> "Regular"
                null -> "?"
            }
            "modules" -> ModuleRegistry.modules.count { it.isEnabled }.toString()
            else -> null
        }
    }

    /**
     * The three shapes a presence can take; buildPresence picks one per refresh, and every when
     * over it covers all three.
     */
    private enum class PresenceState { MENU, QUEUE, GAME }

    companion object {
        /**
         * These names are both the page selector's values and the keys that visibleIfSetting
         * checks against.
         */
        const val GENERAL_PAGE = "General"
        const val TEXT_PAGE = "Text"
        const val IMAGE_PAGE = "Image"
        const val BUTTONS_CATEGORY = "Buttons"

        /**
         * These indexes have to match the option lists passed to the corresponding enumSetting
         * calls above.
         */
        private const val AUTO_MODE = 0
        private const val CUSTOM_MODE = 1
        private const val IMAGE_URL_MODE = 1
        private const val TIMER_SESSION = 0
        private const val TIMER_SERVER = 1
        private val STATUS_TEXT_OPTIONS = listOf("Client", "State", "Details")

        // Presence refresh interval, in ticks.
        private const val TICKS_PER_UPDATE = 10

        /**
         * Appended to every template setting's description; its list matches the names that
         * placeholder() handles.
         */
        private const val PLACEHOLDER_HELP =
            "Placeholders: {player} {server} {version} {mc} {screen} {dimension} {x} {y} {z} " +
                "{health} {hunger} {speed} {ping} {tps} {online} {fps} {queue} {eta} {waited} " +
                "{priority} {modules}. Separate alternatives with |"

        // Discord application id.
        private const val APPLICATION_ID = 0L
        /**
         * Asset key sent as largeImage when no URL image is used.
         */
        private const val LOGO_KEY = "logo"
        private const val DISCORD_URL = "https://discord.gg/example"
        /**
         * describeScreen treats any screen class in this package as a settings screen.
         */
        private const val OPTIONS_PACKAGE = "net.minecraft.client.gui.screens.options"
    }
}
