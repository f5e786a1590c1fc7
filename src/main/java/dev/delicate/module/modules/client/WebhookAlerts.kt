/*
 * Turns in-game happenings into titled, colored embeds and hands each one to WebhookDispatcher for
 * every configured Discord or Telegram target. The happenings are stash finds, players entering or
 * leaving view, totem pops, deaths, disconnects and queue progress. Event handlers registered in
 * onEnable, and the per-tick tickState, filter each happening through the Alerts-page settings and
 * then call sendAlert. sendAlert builds the embed with an account and server label and enqueues it
 * once per target returned by buildTargets. Pending-pop, disconnect-screen and queue state live in
 * fields that onEnable resets before subscribing, and delivery results come back through the
 * listener installed in onLoad.
 */
package dev.delicate.module.modules.client

import dev.delicate.command.CommandManager
import dev.delicate.event.EventBus
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.event.events.PlayerConnectionEvent
import dev.delicate.event.events.PlayerConnectionEvent.ConnectionAction
import dev.delicate.event.events.ScreenEvent
import dev.delicate.event.events.StashFoundEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.mixin.accessor.DisconnectedScreenAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.util.TwoB2tQueueTracker
import dev.delicate.util.entity.PlayerHitTracker
import dev.delicate.util.webhook.Embed
import dev.delicate.util.webhook.Target
import dev.delicate.util.webhook.Target.DiscordTarget
import dev.delicate.util.webhook.Target.TelegramTarget
import dev.delicate.util.webhook.WebhookDispatcher
import dev.delicate.util.webhook.WebhookPayloads

import net.minecraft.client.gui.screens.DisconnectedScreen
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Items

import java.util.HashMap
import java.util.UUID
import kotlin.math.floor

/**
 * A CLIENT module whose alert handlers are subscribed in onEnable; onLoad only installs the
 * dispatcher's delivery listener.
 */
class WebhookAlerts : Module(
    "WebhookAlerts",
    "Sends stashes, players in range, pops, deaths, disconnects and the queue to Discord or Telegram",
    ModuleCategory.CLIENT
) {

    /**
     * Splits the settings into the Setup and Alerts pages; every other setting's visibility is
     * tied to this value.
     */
    val page: OptionSetting = pageSetting(SETUP_PAGE, ALERTS_PAGE)

    /**
     * Stores an index into DESTINATION_OPTIONS. The value 2, Both, equals neither constant, so
     * every != check in buildTargets and getStatus lets both destinations through.
     */
    private val sendTo = enumSetting("Send To", DESTINATION_OPTIONS, DESTINATION_DISCORD, "Where alerts go")
        .visibleIfSetting(page, SETUP_PAGE)

    /**
     * Hidden only when Send To is Telegram, so it shows for Discord and Both. The value is trimmed
     * and validated in buildTargets each time an alert is built, not when it is typed.
     */
    private val discordUrl = textSetting(
        "Discord URL",
        "The webhook's address, from a channel's Edit Channel > Integrations > Webhooks. " +
            "Paste it in; it is sealed when saved and never shown or shared",
        "",
        URL_MAX_LENGTH,
        true
    )
        .visibleIfSetting(page, SETUP_PAGE) { sendTo.value != DESTINATION_TELEGRAM }

    /**
     * Shown for Telegram and Both; buildTargets validates it together with Telegram Chat, so a
     * problem in either field drops the whole Telegram target.
     */
    private val telegramToken = textSetting(
        "Telegram Token",
        "Your bot's token from @BotFather. Sealed when saved and never shown or shared",
        "",
        TOKEN_MAX_LENGTH,
        true
    )
    .visibleIfSetting(page, SETUP_PAGE) { sendTo.value != DESTINATION_DISCORD }

    private val telegramChat = textSetting(
        "Telegram Chat",
        "The chat the bot posts in: its number, or @name for a channel",
        "",
        CHAT_ID_MAX_LENGTH
    )
        .visibleIfSetting(page, SETUP_PAGE) { sendTo.value != DESTINATION_DISCORD }

    /**
     * Read by buildAccountLabel whenever an alert is built, so a change affects only later alerts.
     */
    private val showAccount = boolSetting(
        "Show Account",
        "Name your account under each alert, to tell alts apart",
        true
    ).visibleIfSetting(page, SETUP_PAGE)
    private val showServer = boolSetting("Show Server", "Name the server under each alert", true)
        .visibleIfSetting(page, SETUP_PAGE)
    private val showCoordinates = boolSetting(
        "Coordinates",
        "Include coordinates in stash and death alerts",
        true
    ).visibleIfSetting(page, SETUP_PAGE)

    private val stashAlerts = boolSetting(
        "Stashes",
        "A stash StashFinder logs; it needs StashFinder on",
        true
    ).visibleIfSetting(page, ALERTS_PAGE)

    /**
     * An index into VISUAL_RANGE_OPTIONS, defaulting to Enemies. shouldAlertVisual maps it to a
     * filter, and Off (0) falls to its else branch, which blocks every visibility alert.
     */
    private val visualRange = enumSetting(
        "Visual Range",
        VISUAL_RANGE_OPTIONS,
        RANGE_ENEMIES,
        "Players coming into view; it needs VisualRange on. Strangers is everyone but friends"
    ).visibleIfSetting(page, ALERTS_PAGE)

    /**
     * Consulted only for LOGOUT events in handleVisibilityEvent; logouts also bypass the cooldown
     * below.
     */
    private val logoutAlerts = boolSetting(
        "Logouts",
        "Also when one of them logs out in view",
        true
    )
        .visibleIfSetting(page, ALERTS_PAGE) { visualRange.value != RANGE_OFF }
    /**
     * Ranges from 0 to 600 seconds with a default of 60. handleVisibilityEvent multiplies it by
     * MILLIS_PER_SECOND, so 60 becomes 60,000 ms.
     */
    private val visualCooldown = intSetting(
        "Cooldown",
        "Seconds before the same player raises another visual range alert",
        60,
        0,
        600
    )
        .visibleIfSetting(page, ALERTS_PAGE) { visualRange.value != RANGE_OFF }

    private val yourPops = boolSetting("Your Pops", "When you pop a totem, with how many you have left", true)
        .visibleIfSetting(page, ALERTS_PAGE)
    /**
     * An index into OTHER_POPS_OPTIONS. Under Everyone, colorFor still recolors friends and
     * enemies.
     */
    private val otherPops = enumSetting(
        "Other Pops",
        OTHER_POPS_OPTIONS,
        OTHER_POPS_ENEMIES,
        "Other players' pops you see"
    ).visibleIfSetting(page, ALERTS_PAGE)

    private val yourDeaths = boolSetting("Your Deaths", "When you die: the death message, and where", true)
        .visibleIfSetting(page, ALERTS_PAGE)
    /**
     * An index into PLAYER_DEATH_OPTIONS. It filters other players only; the local player's deaths
     * come from the kill packet and follow Your Deaths.
     */
    private val playerDeaths = enumSetting(
        "Player Deaths",
        PLAYER_DEATH_OPTIONS,
        PLAYER_DEATH_ENEMIES,
        "Other players dying in view, with their pops"
    ).visibleIfSetting(page, ALERTS_PAGE)

    private val disconnectAlerts = boolSetting("Disconnects", "When you are disconnected, and why", true)
        .visibleIfSetting(page, ALERTS_PAGE)

    private val queueAlerts = boolSetting("Queue", "When you get through 2b2t's queue", true)
        .visibleIfSetting(page, ALERTS_PAGE)
    /**
     * A place threshold from 0 to 500. With 10, the first tick that sees a place from 1 to 10
     * sends one alert, and queueNotified holds off further ones until the queue flags are cleared.
     */
    private val queueAt = intSetting(
        "Queue At",
        "Also when your place in the queue first reaches this; 0 is off",
        10,
        0,
        500
    )
        .visibleIfSetting(page, ALERTS_PAGE) { queueAlerts.value }

    /**
     * Holds each player's time in ms of the last come-into-view or log-back-in alert; logouts
     * never write it. It is cleared on enable, so cooldowns don't carry across toggles.
     */
    private val lastLogoutTimes = HashMap<UUID, Long>()

    /**
     * The disconnect screen already handled, compared by equality in tickState so each screen
     * instance alerts at most once.
     */
    private var disconnectedScreen: DisconnectedScreen? = null

    /**
     * Refreshed every tick while a server is known, so buildAccountLabel can still name the server
     * after currentServer becomes null.
     */
    private var serverIp = ""
    /**
     * Set while TwoB2tQueueTracker reports the queue, so the tick after it stops can send the
     * through-the-queue alert.
     */
    private var wasInQueue = false
    /**
     * Marks that the Queue At alert has been sent for the current stay in the queue.
     */
    private var queueNotified = false

    /**
     * Counts the ticks left before the own-pop alert; 0 means nothing is pending.
     */
    private var popCountdown = 0
    /**
     * The tracker's pop count captured when the pop event arrived, reported once the countdown
     * ends.
     */
    private var popCount = 0

    /**
     * The last configuration-problem text buildTargets printed. It is null when there was none or
     * after a reset, so the next problem gets printed.
     */
    private var lastTargetSummary: String? = null

    @Volatile
    private var testAlertUntil = 0L

    /**
     * Installs one listener on WebhookDispatcher. Failed deliveries are always logged with the
     * dispatcher's text, but successful ones are logged only inside the test window. So during
     * those 30 s any delivered alert, not just the test, prints a took-the-test-alert line. Both
     * chat writes are posted through mc.execute.
     */
    override fun onLoad() {
        WebhookDispatcher.listener = WebhookDispatcher.DeliveryListener { target, delivered, text ->
            if (!delivered) {
                mc.execute { logAlertToChat(target, text) }
            } else if (System.currentTimeMillis() < testAlertUntil) {
                mc.execute { logTestAlertToChat(target) }
            }
        }
    }

    /**
     * Resets per-session state, warns if no target is usable, then subscribes the handlers.
     * disconnectedScreen starts as the current screen, so enabling while a disconnect screen is
     * open does not alert for it.
     */
    override fun onEnable() {
        lastLogoutTimes.clear()
        disconnectedScreen = mc.gui.screen() as? DisconnectedScreen
        wasInQueue = TwoB2tQueueTracker.inQueue
        queueNotified = false
        popCountdown = 0
        lastTargetSummary = null
        // buildTargets has already printed any validation problems; this adds which fields to
        // fill, naming the Telegram pair only when Send To is exactly Telegram.
        if (buildTargets().isEmpty()) {
            CommandManager.sendChatMessage(
                WEBHOOK_PREFIX + "§rSet " + (
                    if (sendTo.value == DESTINATION_TELEGRAM) "Telegram Token and Telegram Chat"
                    else "Discord URL"
                    ) + " on the Setup page."
            )
        }

        onEvent<StashFoundEvent> { event ->
            if (!stashAlerts.value) {
                return@onEvent
            }
            // Becomes an empty string when coordinates are off, leaving just the score and the
            // stash text.
            val coordinates = if (showCoordinates.value) {
                "\nAt ${event.x}, ${event.y}, ${event.z} in the ${formatDimension(event.dimension)}"
            } else {
                ""
            }
            sendAlert(
                title = "Stash found",
                description = "Score ${event.score}: ${event.description}$coordinates",
                color = COLOR_STASH
            )
        }
        onEvent<PlayerConnectionEvent> { event ->
            handleVisibilityEvent(event)
        }
        // Handles pops. Another player's pop alerts at once with the tracker's running count,
        // while the local player's pop is deferred to tickState.
        onEvent<PlayerActionEvent> { event ->
            val player = mc.player ?: return@onEvent
            // A pop counts as another player's only when it is neither the same object nor the
            // same UUID as the local player.
            if (event.player !== player && event.player.uuid != player.uuid) {
                if (!shouldAlertOtherPop(event.player.uuid)) {
                    return@onEvent
                }
                sendAlert(
                    title = "${event.player.name.string} popped",
                    description = "${formatPops(PlayerHitTracker.getPopCount(event.player.uuid))} so far",
                    color = colorFor(event.player.uuid, COLOR_POP)
                )
                return@onEvent
            }
            if (!yourPops.value) {
                return@onEvent
            }
            // The alert waits a few ticks so the totem count reflects the pop.
            popCountdown = POP_ALERT_DELAY_TICKS
            // A second pop before the countdown ends restarts it and refreshes popCount, so pops
            // within 3 ticks of each other yield one alert with the latest count.
            popCount = PlayerHitTracker.getPopCount(event.player.uuid)
        }
        // Each LivingEntityEvent whose entity is a Player other than the local one, and which
        // passes the Player Deaths filter, sends a died alert.
        onEvent<LivingEntityEvent> { event ->
            val player = event.entity as? Player ?: return@onEvent
            val self = mc.player ?: return@onEvent
            if (player.uuid != self.uuid && shouldAlertPlayerDeath(player.uuid)) {
                val pops = PlayerHitTracker.getPopCount(player.uuid)
                sendAlert(
                    title = "${player.name.string} died",
                    description = if (pops > 0) "After ${formatPops(pops)}" else "",
                    color = colorFor(player.uuid, COLOR_DEATH)
                )
            }
        }
        // The local player's deaths come from the combat-kill packet, gated by Your Deaths.
        onEvent<PacketReceiveEvent> { event ->
            val packet = event.packet as? ClientboundPlayerCombatKillPacket ?: return@onEvent
            if (!yourDeaths.value) {
                return@onEvent
            }
            // The message is read from the packet first; the id check and coordinates then run
            // inside mc.execute against the client's player and level.
            val message = packet.message().string
            mc.execute {
                val player = mc.player ?: return@execute
                // The packet names a player by entity id, and only a match with the local player's
                // id goes on.
                if (packet.playerId() != player.id) {
                    return@execute
                }
                // Falls back to an empty dimension when no level exists, which formatDimension
                // shows as Overworld.
                val dimension = mc.level?.dimension()?.identifier()?.toString() ?: ""
                val coordinates = if (showCoordinates.value) {
                    "\nAt ${floor(player.x).toInt()}, ${floor(player.y).toInt()}, ${floor(player.z).toInt()}" +
                        " in the ${formatDimension(dimension)}"
                } else {
                    ""
                }
                sendAlert(
                    title = "You died",
                    description = message.ifBlank { "No death message" } + coordinates,
                    color = COLOR_DEATH
                )
            }
        }
        onEvent<MinecraftTickEvent> {
            tickState()
        }
        // Any screen event clears both queue flags. If the player is still queued, the next tick
        // sets wasInQueue again, and with queueNotified false the Queue At alert can fire again
        // while the place is within range.
        onEvent<ScreenEvent> {
            wasInQueue = false
            queueNotified = false
        }
    }

    override fun onDisable() {
        WebhookDispatcher.clear()
    }

    /**
     * Runs every client tick in four steps: it caches the server address, finishes a pending
     * own-pop alert, detects a new disconnect screen, then tracks the queue. The queue step is
     * skipped entirely when Queue is off.
     */
    private fun tickState() {
        mc.currentServer?.let { serverIp = it.ip }

        if (popCountdown > 0) {
            popCountdown--
            if (popCountdown == 0) {
                // Sums totem stacks over every inventory slot; the result is null with no player,
                // which drops the left suffix. For example, popCount 2 with 3 totems gives 2 pops
                // this session; 3 left.
                val totems = mc.player?.let { player ->
                    (0 until player.inventory.containerSize).sumOf { slot ->
                        player.inventory.getItem(slot)
                            .takeIf { it.`is`(Items.TOTEM_OF_UNDYING) }?.count ?: 0
                    }
                }
                val left = totems?.let { "; $it left" }.orEmpty()
                sendAlert(
                    title = "You popped a totem",
                    description = "${formatPops(popCount)} this session$left",
                    color = COLOR_POP
                )
            }
        }

        val screen = mc.gui.screen() as? DisconnectedScreen
        // Only a screen that differs from the stored one alerts. The stored one is updated even
        // when Disconnects is off, so turning it on later won't alert for a screen already seen.
        if (screen != null && screen != disconnectedScreen) {
            disconnectedScreen = screen
            if (disconnectAlerts.value) {
                // Reads the reason through the mixin accessor and substitutes No reason given when
                // it is blank.
                val reason = (screen as DisconnectedScreenAccessor).delicateDetails().reason().string
                    .ifBlank { "No reason given" }
                sendAlert(title = "Disconnected", description = reason, color = COLOR_DISCONNECT)
            }
        }

        if (!queueAlerts.value) {
            return
        }
        if (TwoB2tQueueTracker.inQueue) {
            wasInQueue = true
            val position = TwoB2tQueueTracker.queuePosition
            // With Queue At at 10, places 11 and above send nothing, place 10 sends one alert, and
            // later places 9, 8 and so on are held back by queueNotified. A place of 0 never
            // matches.
            if (queueAt.value > 0 && position in 1..queueAt.value && !queueNotified) {
                queueNotified = true
                sendAlert(
                    title = "Nearly through the queue",
                    description = "Place $position",
                    color = COLOR_QUEUE
                )
            }
        } else if (wasInQueue) {
            // Reached on the first tick the tracker stops reporting the queue after having
            // reported it. The alert needs a loaded level and no disconnect screen, so being
            // dropped from the queue doesn't count as getting in.
            wasInQueue = false
            queueNotified = false
            if (mc.level != null && mc.gui.screen() !is DisconnectedScreen) {
                sendAlert(title = "Through the queue", description = "You're in", color = COLOR_QUEUE)
            }
        }
    }

    /**
     * Filters connection events in order. LEAVE is ignored, LOGOUT needs Logouts on, every
     * remaining event must pass the Visual Range filter, and non-logout events also face the
     * per-player cooldown. With a 60 s cooldown, a player seen at 0 s and again at 30 s alerts
     * once, then alerts again at 61 s. A player with no stored time compares against 0 and passes.
     */
    private fun handleVisibilityEvent(event: PlayerConnectionEvent) {
        val logout = event.action == ConnectionAction.LOGOUT
        if (event.action == ConnectionAction.LEAVE) {
            return
        }
        if (logout && !logoutAlerts.value) {
            return
        }
        if (!shouldAlertVisual(event.uuid)) {
            return
        }
        if (!logout) {
            val now = System.currentTimeMillis()
            if (now - (lastLogoutTimes[event.uuid] ?: 0L) < visualCooldown.value * MILLIS_PER_SECOND) {
                return
            }
            lastLogoutTimes[event.uuid] = now
        }

        // RETURN and LOGOUT get their own verbs; every other action reads as coming into view.
        val verb = when (event.action) {
            ConnectionAction.RETURN -> "logged back in"
            ConnectionAction.LOGOUT -> "logged out"
            else -> "came into view"
        }
        // The enemy prefix appears only in the title; colorFor separately picks the enemy color.
        val name = if (EnemyRegistry.containsEnemy(event.uuid)) "Enemy ${event.name}" else event.name

        sendAlert(
            title = "$name $verb",
            description = "${event.distance} blocks ${event.direction}",
            color = colorFor(event.uuid, COLOR_VISUAL_RANGE)
        )
    }

    /**
     * Returns false without sending when no target is valid. Clearing lastTargetSummary first
     * makes buildTargets reprint the current problems even if they were already shown. On success
     * it opens the 30 s report window before enqueueing.
     */
    fun sendTestAlert(): Boolean {
        lastTargetSummary = null
        if (buildTargets().isEmpty()) {
            return false
        }
        testAlertUntil = System.currentTimeMillis() + TEST_ALERT_WINDOW_MS
        sendAlert(title = "Test alert", description = "WebhookAlerts can reach you.", color = COLOR_TEST)
        return true
    }

    /**
     * Builds a chat line with § color codes. It lists each destination Send To includes, marking
     * it not set when its URL or token is blank, then on or off, then the dispatcher's pending
     * count when above zero. Only blankness is checked here, not validity.
     */
    fun getStatus(): String {
        val parts = buildList {
            if (sendTo.value != DESTINATION_TELEGRAM) {
                add("Discord ${if (discordUrl.value.isBlank()) "§cnot set" else "§a${discordUrl.toDisplayString()}"}")
            }
            if (sendTo.value != DESTINATION_DISCORD) {
                add("Telegram ${if (telegramToken.value.isBlank()) "§cnot set" else "§a${telegramToken.toDisplayString()}"}")
            }
        }.joinToString("§7, ")
        val state = if (isEnabled) "§aon" else "§coff"
        val queued = with(WebhookDispatcher.pendingCount()) {
            if (this > 0) ", $this waiting" else ""
        }
        return "$parts§7; $state§7$queued"
    }

    /**
     * Builds one embed and enqueues it once per target, so under Both the same embed goes to two
     * targets. With no valid target nothing is queued.
     */
    private fun sendAlert(title: String, description: String, color: Int) {
        val embed = Embed(title, description, color, buildAccountLabel())
        for (target in buildTargets()) {
            WebhookDispatcher.enqueue(target, embed)
        }
    }

    /**
     * Validates each destination Send To includes and returns those that pass. It is called fresh
     * for every alert, so setting changes apply immediately.
     */
    private fun buildTargets(): List<Target> {
        val targets = ArrayList<Target>(2)
        val problems = ArrayList<String>(2)

        if (sendTo.value != DESTINATION_TELEGRAM) {
            val url = discordUrl.value.trim()
            val problem = WebhookPayloads.validateWebhookUrl(url)
            when {
                problem != null -> problems.add(problem)
                else -> targets.add(DiscordTarget(url))
            }
        }
        if (sendTo.value != DESTINATION_DISCORD) {
            val token = telegramToken.value.trim()
            val chat = telegramChat.value.trim()
            val problem = WebhookPayloads.validateTelegramConfig(token, chat)
            when {
                problem != null -> problems.add(problem)
                else -> targets.add(TelegramTarget(token, chat))
            }
        }

        // This is null rather than empty when nothing failed, so lastTargetSummary returns to null
        // and a problem that comes back later is printed again.
        val summary = problems.joinToString("; ").takeIf { it.isNotEmpty() }
        // A problem text identical to the last one printed is not repeated, so a steady
        // misconfiguration reports once rather than on every alert.
        if (summary != null && summary != lastTargetSummary) {
            CommandManager.sendChatMessage(WEBHOOK_PREFIX + "§r" + summary.replaceFirstChar { it.uppercase() } + ".")
        }
        lastTargetSummary = summary
        return targets
    }

    /**
     * Joins the account name and server address with a middle dot. It returns an empty string when
     * both are off, or when only the server is shown and no address has been seen.
     */
    private fun buildAccountLabel(): String {
        val parts = ArrayList<String>(2)
        if (showAccount.value) {
            parts.add(mc.user.name)
        }
        if (showServer.value) {
            // Prefers the live address and falls back to the one cached by tickState.
            val ip = mc.currentServer?.ip ?: serverIp
            if (ip.isNotEmpty()) {
                parts.add(ip)
            }
        }
        return parts.joinToString(" · ")
    }

    /**
     * Enemies alerts only for registered enemies, Strangers for anyone not a friend, and Everyone
     * for all.
     */
    private fun shouldAlertVisual(uuid: UUID): Boolean = when (visualRange.value) {
        RANGE_ENEMIES -> EnemyRegistry.containsEnemy(uuid)
        RANGE_STRANGERS -> !FriendRegistry.containsFriend(uuid)
        RANGE_EVERYONE -> true
        else -> false
    }

    /**
     * Friends & Enemies alerts if the UUID is in either registry.
     */
    private fun shouldAlertOtherPop(uuid: UUID): Boolean = when (otherPops.value) {
        OTHER_POPS_ENEMIES -> EnemyRegistry.containsEnemy(uuid)
        OTHER_POPS_FRIENDS_AND_ENEMIES -> EnemyRegistry.containsEnemy(uuid) || FriendRegistry.containsFriend(uuid)
        OTHER_POPS_EVERYONE -> true
        else -> false
    }

    private fun shouldAlertPlayerDeath(uuid: UUID): Boolean = when (playerDeaths.value) {
        PLAYER_DEATH_ENEMIES -> EnemyRegistry.containsEnemy(uuid)
        PLAYER_DEATH_EVERYONE -> true
        else -> false
    }

    /**
     * When a UUID is in both registries the enemy color wins; otherwise the alert's own color is
     * kept.
     */
    private fun colorFor(uuid: UUID, ordinary: Int): Int = when {
        EnemyRegistry.containsEnemy(uuid) -> COLOR_ENEMY
        FriendRegistry.containsFriend(uuid) -> COLOR_FRIEND
        else -> ordinary
    }

    /**
     * The singular form is used only for exactly 1; 0 reads as 0 pops.
     */
    private fun formatPops(count: Int): String = if (count == 1) "1 pop" else "$count pops"

    /**
     * Drops the namespace before matching. For example, minecraft:the_nether gives Nether, an
     * unlisted mod:caves gives caves, and an empty id gives Overworld.
     */
    private fun formatDimension(dimension: String): String = when (dimension.substringAfter(':')) {
        "overworld", "" -> "Overworld"
        "the_nether" -> "Nether"
        "the_end" -> "End"
        else -> dimension.substringAfter(':')
    }

    /**
     * Runs on the client thread for failed deliveries and prints the target's display name
     * followed by the dispatcher's text.
     */
    private fun logAlertToChat(target: Target, text: String?) {
        CommandManager.sendChatMessage(WEBHOOK_PREFIX + target.displayName + " " + text)
    }

    private fun logTestAlertToChat(target: Target) {
        CommandManager.sendChatMessage(WEBHOOK_PREFIX + target.displayName + " took the test alert.")
    }

    /**
     * Holds the page names, chat prefix, option indices, limits and colors. Positions in each
     * *_OPTIONS list line up with the integer constants compared against the enum settings.
     */
    private companion object Presets {
        const val SETUP_PAGE = "Setup"
        const val ALERTS_PAGE = "Alerts"
        const val WEBHOOK_PREFIX = "§5[WebhookAlerts] §r"

        /**
         * Indices into DESTINATION_OPTIONS.
         * The Setup page shows a destination's fields only when Send To points at it.
         */
        const val DESTINATION_DISCORD = 0
        const val DESTINATION_TELEGRAM = 1

        /**
         * Indices into VISUAL_RANGE_OPTIONS.
         */
        const val RANGE_OFF = 0
        const val RANGE_ENEMIES = 1
        const val RANGE_STRANGERS = 2
        const val RANGE_EVERYONE = 3
        /**
         * Indices into OTHER_POPS_OPTIONS; 0, Off, has no constant and reaches the else branch of
         * shouldAlertOtherPop.
         */
        const val OTHER_POPS_ENEMIES = 1
        const val OTHER_POPS_FRIENDS_AND_ENEMIES = 2
        const val OTHER_POPS_EVERYONE = 3
        /**
         * Indices into PLAYER_DEATH_OPTIONS; 0, Off, reaches the else branch of
         * shouldAlertPlayerDeath.
         */
        const val PLAYER_DEATH_ENEMIES = 1
        const val PLAYER_DEATH_EVERYONE = 2

        val DESTINATION_OPTIONS = listOf("Discord", "Telegram", "Both")
        val VISUAL_RANGE_OPTIONS = listOf("Off", "Enemies", "Strangers", "Everyone")
        val OTHER_POPS_OPTIONS = listOf("Off", "Enemies", "Friends & Enemies", "Everyone")
        val PLAYER_DEATH_OPTIONS = listOf("Off", "Enemies", "Everyone")

        /** Maximum length of the Discord URL setting. */
        const val URL_MAX_LENGTH = 256

        /** Maximum length of the Telegram token setting. */
        const val TOKEN_MAX_LENGTH = 96

        /** Maximum length of the Telegram chat setting. */
        const val CHAT_ID_MAX_LENGTH = 48

        const val MILLIS_PER_SECOND = 1000L
        /**
         * The number of client ticks between an own-pop event and its alert, so the totem count is
         * read after the pop has been applied.
         */
        const val POP_ALERT_DELAY_TICKS = 3

        /** How long after sending a test alert its delivery is reported in chat. */
        const val TEST_ALERT_WINDOW_MS = 30_000L

        /**
         * 24-bit RGB values passed to Embed as each alert's color.
         */
        const val COLOR_STASH = 0x9B59B6
        const val COLOR_VISUAL_RANGE = 0xE67E22

        /** Used in place of an alert's usual color when the player is a friend. */
        const val COLOR_FRIEND = 0x2ECC71

        /** Used in place of an alert's usual color when the player is an enemy. */
        const val COLOR_ENEMY = 0xE74C3C
        const val COLOR_POP = 0xf1c40f
        const val COLOR_DEATH = 0x992D22
        const val COLOR_DISCONNECT = 0x95A5A6
        const val COLOR_QUEUE = 0x3498DB
        const val COLOR_TEST = 0x5865F2
    }
}
