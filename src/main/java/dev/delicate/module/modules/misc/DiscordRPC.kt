/*
 * Publishes a Discord Rich Presence that describes what the player is doing in the client.
 * Enabling the module starts the Discord connection and subscribes to client ticks. Every tenth
 * tick it notes when the player leaves a server queue, builds a RichPresence from the settings and
 * sends it through DiscordIpc. The two text lines come either from automatic descriptions or from
 * user templates, which PresenceText renders by asking placeholder for each name. serverStart and
 * wasQueued are shared between the join handler, the tick handler and buildPresence. Disabling
 * clears the presence and stops the connection.
 */
package dev.delicate.module.modules.misc

import dev.delicate.DelicateMod
import dev.delicate.event.EventBus
import dev.delicate.event.events.ClientStoppingEvent
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.event.events.ConnectionJoinEvent
import dev.delicate.gui.ClickGui
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.on
import dev.delicate.ui.menu.DelicateMainMenu
import dev.delicate.util.ServerQueue
import dev.delicate.util.ServerStats
import dev.delicate.util.discord.DiscordIpc
import dev.delicate.util.discord.PresenceText
import dev.delicate.util.discord.RichPresence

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
 * Each setting is tied through on to a value of the page setting, and some also take a condition
 * lambda, so the auto-only and custom-only text settings switch with mode.
 */
class DiscordRPC : Module(
    "DiscordRPC",
    "Shows what you're doing in Delicate on your Discord profile",
    Category.MISC
) {

    val page: EnumSetting = pages(PAGE_GENERAL, PAGE_TEXT, PAGE_IMAGE, PAGE_BUTTONS)

    val mode: EnumSetting = enum_("Mode", MODES, MODE_AUTO,
        "Auto describes what you're doing; Custom uses your own lines").on(page, PAGE_GENERAL)
    val showServer: BooleanSetting = bool("Show Server",
        "Name the server you're on; off just says Multiplayer", true).on(page, PAGE_GENERAL)
    val showQueue: BooleanSetting = bool("Show Queue",
        "Show your 2b2t queue position and estimated wait", true).on(page, PAGE_GENERAL)
    val timer: EnumSetting = enum_("Timer", TIMERS, TIMER_SERVER,
        "Elapsed time since launching the game, since getting onto the current server, or none").on(page, PAGE_GENERAL)
    /**
     * The chosen index is used directly as an index into RichPresence.StatusDisplay.entries, so
     * STATUS_TEXTS must list its choices in the same order as those entries.
     */
    val statusText: EnumSetting = enum_("Status Text", STATUS_TEXTS, 0,
        "What the member list shows next to your name: the client's name, the second line or the first").on(page, PAGE_GENERAL)
    /**
     * Sets the length of one rotation step: buildPresence divides the current time in milliseconds
     * by this value times 1000 to get the slot.
     */
    val cycle: IntSetting = int_("Cycle", "Seconds each rotating line stays up",
        15, 5, 120).on(page, PAGE_GENERAL)

    val dimension: BooleanSetting = bool("Dimension", "Mention the dimension you're in",
        true).on(page, PAGE_TEXT) { isAuto }
    val playerCount: BooleanSetting = bool("Player Count", "Mention how many players are online",
        true).on(page, PAGE_TEXT) { isAuto }
    val ping: BooleanSetting = bool("Ping", "Mention your ping", false).on(page, PAGE_TEXT) { isAuto }
    val health: BooleanSetting = bool("Health", "Mention your health", false).on(page, PAGE_TEXT) { isAuto }

    val menuDetails: StringSetting = text("Menu Details", "First line in the menus. $PLACEHOLDER_HELP",
        "Delicate {version}").on(page, PAGE_TEXT) { isCustom }
    val menuState: StringSetting = text("Menu State", "Second line in the menus. $PLACEHOLDER_HELP",
        "{screen}").on(page, PAGE_TEXT) { isCustom }
    val queueDetails: StringSetting = text("Queue Details", "First line in a queue. $PLACEHOLDER_HELP",
        "In queue for {server}").on(page, PAGE_TEXT) { isCustom }
    val queueState: StringSetting = text("Queue State", "Second line in a queue. $PLACEHOLDER_HELP",
        "Position {queue} | About {eta} left").on(page, PAGE_TEXT) { isCustom }
    val gameDetails: StringSetting = text("Game Details", "First line in game. $PLACEHOLDER_HELP",
        "Playing on {server}").on(page, PAGE_TEXT) { isCustom }
    val gameState: StringSetting = text("Game State", "Second line in game. $PLACEHOLDER_HELP",
        "In {dimension} | {online} players online").on(page, PAGE_TEXT) { isCustom }
    /**
     * Only the choice of ORDER_RANDOM matters; customLines turns it into the boolean it passes to
     * PresenceText.render.
     */
    val order: EnumSetting = enum_("Order", ORDERS, 0,
        "How alternatives separated by | take turns").on(page, PAGE_TEXT) { isCustom }

    val image: EnumSetting = enum_("Image", IMAGES, 0,
        "The large picture: the Delicate logo, or any image by link").on(page, PAGE_IMAGE)
    /**
     * Only used when Image is set to URL and the text is not blank; otherwise buildPresence sends
     * LOGO_ASSET.
     */
    val imageUrl: StringSetting = text("Image URL",
        "Direct https link to a PNG, JPEG, WebP or GIF", "", 256)
        .on(page, PAGE_IMAGE) { image.value == IMAGE_URL }
    val head: BooleanSetting = bool("Head",
        "Your Minecraft head as the small picture. It tells everyone which account you're on", false)
        .on(page, PAGE_IMAGE)

    val button: BooleanSetting = bool("Button",
        "A link button under the presence; only other people see it", true).on(page, PAGE_BUTTONS)
    val buttonLabel: StringSetting = text("Button Label",
        "Text on the button, up to 32 characters", "Delicate Discord", 32)
        .on(page, PAGE_BUTTONS) { button.value }
    val buttonUrl: StringSetting = text("Button URL",
        "Where the button goes; must start with https://", DISCORD_INVITE, 512)
        .on(page, PAGE_BUTTONS) { button.value }
    val secondButton: BooleanSetting = bool("Second Button",
        "Another link button", false).on(page, PAGE_BUTTONS)
    val secondLabel: StringSetting = text("Second Label",
        "Text on the second button", "", 32).on(page, PAGE_BUTTONS) { secondButton.value }
    val secondUrl: StringSetting = text("Second URL",
        "Where the second button goes", "", 512).on(page, PAGE_BUTTONS) { secondButton.value }

    /**
     * Both flags compare the mode index against the companion constants, which match the positions
     * in MODES.
     */
    private val isAuto get() = mode.value == MODE_AUTO
    private val isCustom get() = mode.value == MODE_CUSTOM

    /**
     * The JVM start time comes in epoch milliseconds and is kept in seconds, like every other
     * timestamp passed as the presence start.
     */
    private val sessionStart = ManagementFactory.getRuntimeMXBean().startTime / 1000L
    /**
     * Epoch seconds at which the current server timer began; 0 means none is known, and
     * buildPresence then falls back to sessionStart.
     */
    private var serverStart = 0L
    /**
     * Queue state seen at the previous update, so the tick handler can spot the move from queued
     * to not queued.
     */
    private var wasQueued = false
    private var ticks = 0
    /**
     * Last failure text that was logged, so a failure that keeps repeating is written to the log
     * only once.
     */
    private var lastError: String? = null

    override fun onRegister() {
        // Subscribed at registration rather than in onEnable, so shutting down the Discord
        // connection when the client stops doesn't depend on the module having been enabled.
        EventBus.subscribe(null, ClientStoppingEvent::class, 0) { DiscordIpc.stop() }
    }

    override fun onEnable() {
        ticks = 0
        // Starting from the current queue state keeps a value left over from an earlier session
        // from looking like a queue exit on the first update.
        wasQueued = ServerQueue.inQueue
        // Enabling the module while already connected starts the server timer now; in the menus it
        // stays 0 until a join happens.
        serverStart = if (mc.connection != null) nowSeconds() else 0L
        DiscordIpc.start(CLIENT_ID)

        EventBus.subscribe(this, ConnectionJoinEvent::class, 0) { serverStart = nowSeconds() }
        EventBus.subscribe(this, ClientTickEvent::class, 0) {
            // The post-increment makes the first tick after enabling send an update right away.
            // After that an update goes out every UPDATE_TICKS ticks, which is twice a second at
            // 20 ticks per second.
            val currentTicks = ticks++
            if (currentTicks % UPDATE_TICKS != 0) return@subscribe

            val queued = ServerQueue.inQueue
            // Leaving the queue restarts the server timer.
            if (wasQueued && !queued) serverStart = nowSeconds()
            wasQueued = queued

            // Any exception thrown while building or sending the presence is caught here, so one
            // bad update doesn't stop the updates that follow.
            try {
                DiscordIpc.update(buildPresence())
            } catch (e: Exception) {
                val reason = "${e.javaClass.simpleName}: ${e.message}"
                if (reason != lastError) {
                    lastError = reason
                    DelicateMod.logger.warn("Discord RPC: could not build the presence", e)
                }
            }
        }
    }

    override fun onDisable() {
        // The presence is cleared before the connection stops, so the profile doesn't keep showing
        // the last activity.
        DiscordIpc.update(null)
        DiscordIpc.stop()
    }

    private enum class Place { MENU, QUEUE, GAME }

    private fun buildPresence(): RichPresence {
        val player = mc.player
        // Order matters: without a player or level the place is MENU. A queued player counts as
        // QUEUE only when Show Queue is on, and otherwise falls through to GAME.
        val place = when {
            player == null || mc.level == null -> Place.MENU
            ServerQueue.inQueue && showQueue.value -> Place.QUEUE
            else -> Place.GAME
        }

        // Index of the rotating line to show; advances once per cycle.
        val slot = System.currentTimeMillis() / (cycle.value * 1000L)

        val (details, state) = if (isCustom) {
            customLines(place, slot)
        } else {
            when (place) {
                Place.MENU -> "Delicate ${DelicateMod.VERSION}" to screenState(mc.gui.screen())
                Place.QUEUE -> queueDetailsAuto() to queueStateAuto(slot)
                // GAME is only chosen when player is non-null, so the non-null assertion holds
                // here.
                Place.GAME -> gameDetailsAuto() to gameStateAuto(player!!, slot)
            }
        }

        // Session always uses the game's launch time. Server uses launch time in the menus, the
        // queue's own start time while queued (converted from milliseconds), and serverStart in
        // game, or launch time when serverStart is 0. Off sends no start time.
        val start: Long? = when (timer.value) {
            TIMER_SESSION -> sessionStart
            TIMER_SERVER -> when (place) {
                Place.MENU -> sessionStart
                Place.QUEUE -> ServerQueue.since / 1000L
                Place.GAME -> serverStart.takeIf { it > 0 } ?: sessionStart
            }
            else -> null
        }

        // Holds zero, one or two buttons, in settings order; the first button's switch doesn't
        // affect the second.
        val buttons = buildList {
            if (button.value) add(RichPresence.Button(buttonLabel.value, buttonUrl.value))
            if (secondButton.value) add(RichPresence.Button(secondLabel.value, secondUrl.value))
        }

        // The arguments are positional: the two lines, the start time, the large image and its
        // hover text, then the small image and its hover text. Both small-image values are null
        // unless Head is on, and then the display style comes last.
        return RichPresence(
            details,
            state,
            start,
            if (image.value == IMAGE_URL && imageUrl.value.isNotBlank()) imageUrl.value else LOGO_ASSET,
            "Delicate ${DelicateMod.VERSION} for Minecraft ${minecraftVersion()}",
            if (head.value) "https://mc-heads.net/avatar/${mc.user.profileId}/128" else null,
            mc.user.name.takeIf { head.value },
            buttons,
            RichPresence.StatusDisplay.entries[statusText.value]
        )
    }

    /**
     * Picks the template pair for the place and renders each line with the same slot and order
     * flag but a different last argument, 1 for details and 2 for state. Every placeholder lookup
     * goes through placeholder, which returns null for unknown names.
     */
    private fun customLines(place: Place, slot: Long): Pair<String, String> {
        val (detailsLine, stateLine) = when (place) {
            Place.MENU -> menuDetails.value to menuState.value
            Place.QUEUE -> queueDetails.value to queueState.value
            Place.GAME -> gameDetails.value to gameState.value
        }
        val random = order.value == ORDER_RANDOM

        return PresenceText.render(detailsLine, slot, random, 1) { name ->
            placeholder(name)
        } to PresenceText.render(stateLine, slot, random, 2) { name ->
            placeholder(name)
        }
    }

    // --- The automatic lines --------------------------------------------------------------

    private fun queueDetailsAuto() =
        if (showServer.value) "In queue for ${serverName()}" else "Waiting in a queue"

    /**
     * A position of 0 or less means no position has been seen yet. Otherwise facts always holds
     * the position and the wait estimate, plus the queue kind when ServerQueue.priority is known.
     */
    private fun queueStateAuto(slot: Long): String {
        val position = ServerQueue.position
        if (position <= 0) return "Joining the queue"

        val facts = buildList {
            add("Position $position")
            add("About ${PresenceText.duration(ServerQueue.etaSeconds())} left")
            when (ServerQueue.priority) {
                true -> add("Priority queue")
                false -> add("Regular queue")
                null -> {}
            }
        }
        // The position always shows; the time left and the queue kind take turns.
        val extra = facts.drop(1)
        // extra holds one or two entries, and floorMod keeps the index non-negative. Example: with
        // slot 7 and two entries, 7 mod 2 = 1 picks the queue kind; with only one entry the wait
        // estimate always shows.
        val second = extra[Math.floorMod(slot, extra.size.toLong()).toInt()]

        return "${facts[0]} · $second"
    }

    /**
     * The singleplayer check comes first, so Show Server has no effect in singleplayer.
     */
    private fun gameDetailsAuto() = when {
        mc.hasSingleplayerServer() -> "Playing singleplayer"
        showServer.value -> "Playing on ${serverName()}"
        else -> "Playing multiplayer"
    }

    private fun gameStateAuto(player: LocalPlayer, slot: Long): String {
        val screen = mc.gui.screen()
        // These checks come before the rotating facts, so death, the client's own GUI, the pause
        // menu and elytra flight each replace the whole line.
        if (player.isDeadOrDying || screen is DeathScreen) return "Dead"
        if (screen is ClickGui) return "Configuring Delicate"
        if (screen is PauseScreen) return "In the pause menu"
        if (player.isFallFlying) return "Flying through ${dimensionName()}"

        val facts = buildList {
            if (dimension.value) add("In ${dimensionName()}")
            // Player count and ping are left out in singleplayer.
            if (playerCount.value && !mc.hasSingleplayerServer()) add("${onlineCount()} players online")
            if (ping.value && !mc.hasSingleplayerServer()) add("${pingMillis()} ms ping")
            if (health.value) add("${healthPoints(player)} health")
        }
        // Example: with the dimension, health and player count enabled in multiplayer there are
        // three facts, and slot 10 picks index 10 mod 3 = 1, the player count.
        return if (facts.isEmpty()) "Playing"
        else facts[Math.floorMod(slot, facts.size.toLong()).toInt()]
    }

    /**
     * Checks run top to bottom, so the client's own GUI and the specific Minecraft screens win
     * before the settings-package check and the final fallback.
     */
    private fun screenState(screen: Screen?): String = when {
        screen == null -> "Loading"
        screen is ClickGui -> "Configuring Delicate"
        screen is DelicateMainMenu || screen is TitleScreen -> "In the main menu"
        screen is SelectWorldScreen -> "Choosing a world"
        screen is CreateWorldScreen || screen is AbstractGameRulesScreen -> "Creating a world"
        screen is EditWorldScreen -> "Editing a world"
        screen is JoinMultiplayerScreen || screen is DirectJoinServerScreen -> "Choosing a server"
        screen is ManageServerScreen -> "Adding a server"
        screen is ConnectScreen ->
            if (showServer.value && mc.currentServer != null) "Connecting to ${serverName()}"
            else "Connecting to a server"
        screen is LevelLoadingScreen || screen is GenericMessageScreen || screen is ProgressScreen ->
            "Loading"
        screen is DisconnectedScreen -> "Disconnected"
        screen is PackSelectionScreen -> "Choosing resource packs"
        screen is WinScreen -> "Reading the credits"
        screen is RealmsScreen -> "Browsing Realms"
        // Option screens all live under one package.
        screen.javaClass.packageName.startsWith(OPTIONS_PACKAGE) -> "In the settings"
        else -> "In the menus"
    }

    // --- Placeholders ---------------------------------------------------------------------

    /** Resolves a placeholder name for a custom line, or null if the name is unknown. */
    private fun placeholder(name: String): String? {
        // Names that depend on the player resolve to "?" when there is no player, so templates
        // still render in the menus.
        val player = mc.player
        return when (name) {
            "player" -> mc.user.name
            "server" -> when {
                mc.hasSingleplayerServer() -> "Singleplayer"
                showServer.value -> serverName()
                else -> "Multiplayer"
            }
            "version" -> DelicateMod.VERSION
            "mc" -> minecraftVersion()
            "screen" -> screenState(mc.gui.screen())
            "dimension" -> dimensionName()
            "x" -> player?.blockX?.toString() ?: "?"
            "y" -> player?.blockY?.toString() ?: "?"
            "z" -> player?.blockZ?.toString() ?: "?"
            "health" -> if (player != null) healthPoints(player).toString() else "?"
            "hunger" -> player?.foodData?.foodLevel?.toString() ?: "?"
            "speed" -> if (player != null) speedBlocksPerSecond(player) else "?"
            "ping" -> pingMillis().toString()
            "tps" -> if (ServerStats.hasData) {
                // Formats with Locale.ROOT so the decimal separator is always a dot. Without
                // server data the value shows as 20.0.
                String.format(Locale.ROOT, "%.1f", ServerStats.tps)
            } else "20.0"
            "online" -> onlineCount().toString()
            "fps" -> mc.fps.toString()
            "queue" -> if (ServerQueue.position > 0) ServerQueue.position.toString() else "?"
            "eta" ->
                if (ServerQueue.position > 0) PresenceText.duration(ServerQueue.etaSeconds()) else "?"
            "waited" ->
                if (ServerQueue.inQueue) {
                    // ServerQueue.since is in epoch milliseconds, so the time waited is converted
                    // to whole seconds before PresenceText.duration.
                    PresenceText.duration((System.currentTimeMillis() - ServerQueue.since) / 1000L)
                } else "?"
            "priority" -> when (ServerQueue.priority) {
                true -> "Priority"
                false -> "Regular"
                null -> "?"
            }
            "modules" -> ModuleManager.modules.count { it.enabled }.toString()
            else -> null
        }
    }

    // --- Facts about the world ------------------------------------------------------------

    /** The host as people know it: what you typed, lowercased, without the port or trailing dot. */
    private fun serverName() = mc.currentServer?.ip
        ?.substringBefore(':')?.trimEnd('.')?.lowercase() ?: "a server"

    /**
     * The three vanilla dimensions have fixed names, and having no level gives "the void".
     */
    private fun dimensionName(): String = when (mc.level?.dimension()) {
        Level.OVERWORLD -> "the Overworld"
        Level.NETHER -> "the Nether"
        Level.END -> "the End"
        null -> "the void"
        // Other dimensions: the path's words, each capitalised.
        else -> mc.level!!.dimension().identifier().path
            .split('_').joinToString(" ") { word -> word.replaceFirstChar { it.titlecase(Locale.ROOT) } }
    }

    /**
     * With no connection the count is 0.
     */
    private fun onlineCount() = mc.connection?.onlinePlayers?.size ?: 0

    /**
     * Returns 0 when there is no player or no list entry for the player's UUID.
     */
    private fun pingMillis(): Int {
        val player = mc.player ?: return 0
        return mc.connection?.getPlayerInfo(player.uuid)?.latency ?: 0
    }

    /**
     * Absorption counts as health. Example: 17.5 health plus 4 absorption is 21.5, which
     * roundToInt rounds to 22.
     */
    private fun healthPoints(player: LocalPlayer) =
        (player.health + player.absorptionAmount).roundToInt()

    /** Horizontal blocks per second. */
    private fun speedBlocksPerSecond(player: LocalPlayer): String {
        val movement = player.deltaMovement
        // deltaMovement is per tick, so the horizontal length is multiplied by 20 ticks per
        // second. Example: x 0.3 and z 0.4 give 0.5 per tick, shown as "10.0".
        val perSecond = sqrt(movement.x * movement.x + movement.z * movement.z) * 20.0
        return String.format(Locale.ROOT, "%.1f", perSecond)
    }

    private fun minecraftVersion() = SharedConstants.getCurrentVersion().name()

    /**
     * Epoch seconds, the same unit as sessionStart and the queue start once divided.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000L

    /**
     * The index constants must match positions in their lists, because the settings store the
     * chosen index.
     */
    companion object {
        const val PAGE_GENERAL = "General"
        const val PAGE_TEXT = "Text"
        const val PAGE_IMAGE = "Image"
        const val PAGE_BUTTONS = "Buttons"

        /** Discord application id. */
        private const val CLIENT_ID = 0L
        private const val LOGO_ASSET = "logo"
        private const val DISCORD_INVITE = "https://discord.gg/example"
        private const val OPTIONS_PACKAGE = "net.minecraft.client.gui.screens.options"
        // Ticks between presence updates.
        private const val UPDATE_TICKS = 10

        private val MODES = listOf("Auto", "Custom")
        private const val MODE_AUTO = 0
        private const val MODE_CUSTOM = 1

        /**
         * The third choice, Off, has no constant; buildPresence's else branch sends no start time
         * for it.
         */
        private val TIMERS = listOf("Session", "Server", "Off")
        private const val TIMER_SESSION = 0
        private const val TIMER_SERVER = 1

        private val STATUS_TEXTS = listOf("Client", "State", "Details")
        private val ORDERS = listOf("Sequential", "Random")
        private const val ORDER_RANDOM = 1

        private val IMAGES = listOf("Logo", "URL")
        private const val IMAGE_URL = 1

        /**
         * The names listed here should match the names that placeholder resolves; any other name
         * makes placeholder return null.
         */
        private const val PLACEHOLDER_HELP = "Placeholders: {player} {server} {version} {mc} {screen} " +
            "{dimension} {x} {y} {z} {health} {hunger} {speed} {ping} {tps} {online} {fps} " +
            "{queue} {eta} {waited} {priority} {modules}. Separate alternatives with |"
    }
}
