package dev.delicate.module.modules.misc

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.mixin.accessor.DisconnectedScreenAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.ui.menu.MainMenuScreen
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.ConnectScreen
import net.minecraft.client.gui.screens.DisconnectedScreen
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.multiplayer.ServerData
import net.minecraft.client.multiplayer.resolver.ServerAddress
import java.util.WeakHashMap

/**
 * Joins the last server again after a disconnect, and keeps the countdown on the
 * disconnect screen — or says why it will not.
 */
class AutoReconnect : Module(
    name = "AutoReconnect",
    description = "Reconnects to the last server after a disconnect",
    category = ModuleCategory.MISC,
    0,
) {
    private companion object {
        const val DEFAULT_STOP_WORDS =
            "banned, blacklisted, whitelist, white-listed, logged in from another location, outdated"

        const val STOP_WORDS_MAX_LENGTH = 256
        const val TICKS_PER_SECOND = 20

        /** Y of the status line. */
        const val REASON_Y = 12

        /** Lavender for the countdown. */
        const val STATUS_COLOR = 0xFFB7A6FF.toInt()

        /** Light red to say why there is no countdown. */
        const val WARNING_COLOR = 0xFFFF7070.toInt()
    }

    val delay =
        intSetting(
            name = "Delay",
            description = "Seconds to wait before reconnecting",
            default = 5,
            min = 1,
            max = 60,
        )
    val attempts =
        intSetting(
            name = "Attempts",
            description = "Give up after this many tries, 0 to never give up",
            default = 5,
            min = 0,
            max = 50,
        )
    val stopOn =
        textSetting(
            name = "Stop On",
            description =
                "Stay on the disconnect screen when the reason holds one of these words, " +
                    "comma-separated: a ban or a whitelist would only turn you away again",
            default = DEFAULT_STOP_WORDS,
            maxLength = STOP_WORDS_MAX_LENGTH,
        )
    val countdown =
        boolSetting(
            name = "Countdown",
            description = "Say on the disconnect screen when the next try comes, or why none will",
            default = true,
        )

    /**
     * The server to rejoin, remembered from the live connection.
     */
    private var currentServer: ServerData? = null
    private var ticksUntilRetry = 0
    private var tries = 0

    /** The disconnect screen currently being handled. */
    private var disconnectedScreen: DisconnectedScreen? = null

    /** A Stop On word showing in the reason, or null when there is none. */
    private var stopReason: String? = null
    /**
     * Used as a weak set. Each disconnect screen gets its draw hook only once, and screens no
     * longer referenced can still be collected.
     */
    private val seenScreens = WeakHashMap<DisconnectedScreen, Unit>()

    /**
     * Set by AutoLog so that this module leaves its disconnect screen alone.
     */
    private var autoLogHold = false

    /**
     * Set once a disconnect screen has been seen while the hold is armed; only then
     * may a tick without such a screen clear the hold.
     */
    private var autoLogHoldSeen = false

    /**
     * Makes way for AutoLog on the next disconnect screen.
     */
    fun armAutoLogHold() {
        // Clearing the seen flag keeps the hold alive through the ticks before the disconnect
        // screen appears. Without it, the first tick with no such screen would clear the hold at
        // once.
        autoLogHold = true
        autoLogHoldSeen = false
    }

    override fun onLoad() {
        // Registered once at load rather than on enable, so the draw hook checks isEnabled itself.
        ScreenEvents.AFTER_INIT.register { _, screen, _, _ -> onScreenInit(screen) }
    }

    override fun onEnable() {
        ticksUntilRetry = 0
        tries = 0
        autoLogHold = false
        autoLogHoldSeen = false
        disconnectedScreen = null
        stopReason = null
        onEvent<MinecraftTickEvent> { onTick(it) }
    }

    override fun onDisable() {
        ticksUntilRetry = 0
        tries = 0
        disconnectedScreen = null
        stopReason = null
    }

    /** The Stop On word in the screen's reason, or null when there is none. */
    private fun findStopWord(screen: DisconnectedScreen): String? {
        val reason = (screen as DisconnectedScreenAccessor).`delicateDetails`()
            .reason()
            .string
            .lowercase()
        // Entries are trimmed and compared in lower case. Blank entries are skipped, since every
        // reason contains the empty string.
        return stopOn.value
            .split(',')
            .map { it.trim().lowercase() }
            .firstOrNull { it.isNotEmpty() && reason.contains(it) }
    }

    private fun drawStatus(
        screen: DisconnectedScreen,
        extractor: GuiGraphicsExtractor,
    ) {
        val server = currentServer
        val text =
            when {
                autoLogHold ->
                    "AutoReconnect: leaving this disconnect alone, as AutoLog asked"

                stopReason != null ->
                    "AutoReconnect: not reconnecting, the reason says \"$stopReason\" (Stop On)"

                // With no server to rejoin, no line is drawn.
                server == null -> return

                // This is the same give-up check as in onTick, so the line agrees with what the
                // tick does.
                attempts.value != 0 && tries >= attempts.value ->
                    "AutoReconnect: gave up after $tries tries"

                else -> {
                    val seconds =
                        ((delay.value * TICKS_PER_SECOND - ticksUntilRetry + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND)
                            .coerceAtLeast(0)
                    val out = if (attempts.value == 0) "" else " of ${attempts.value}"
                    "AutoReconnect: joining ${server.ip} again in ${seconds}s, try ${tries + 1}$out"
                }
            }
        val font = mc.font
        // Only a Stop On match is drawn in the warning colour; an AutoLog hold uses the status
        // colour.
        drawGuiText(
            graphics = extractor,
            font = font,
            text = text,
            x = (screen.width - getTextWidth(font, text)) / 2,
            y = REASON_Y,
            color = if (stopReason != null) WARNING_COLOR else STATUS_COLOR,
        )
    }

    /**
     * Hooks the status line onto each disconnect screen once, when it is first set up.
     */
    private fun onScreenInit(screen: Screen) {
        // put returns null only the first time a screen is seen, so a screen set up again, as on
        // resize, is not hooked twice.
        if (screen is DisconnectedScreen && seenScreens.put(screen, Unit) == null) {
            ScreenEvents
                .afterExtract(screen)
                .register { _, extractor, _, _, _ ->
                    if (isEnabled && countdown.value && screen == disconnectedScreen) {
                        drawStatus(screen, extractor)
                    }
                }
        }
    }

    private fun onTick(event: MinecraftTickEvent) {
        val minecraft = event.client
        // Any tick with a live connection refreshes the server and resets tries. Attempts
        // therefore counts only the tries since the last time connected.
        minecraft.currentServer?.let {
            currentServer = it
            tries = 0
        }

        // Leaving the disconnect screen restarts the countdown and drops the stop word. This
        // includes moving to the connect screen after a try.
        val screen = minecraft.gui.screen() as? DisconnectedScreen
        if (screen == null) {
            ticksUntilRetry = 0
            disconnectedScreen = null
            stopReason = null
            // Only once the held screen has come and gone may the hold clear.
            if (autoLogHoldSeen) autoLogHold = false
            return
        }

        // The reason is scanned once per screen, not every tick.
        if (screen != disconnectedScreen) {
            disconnectedScreen = screen
            stopReason = findStopWord(screen)
        }

        // AutoLog owns this disconnect.
        if (autoLogHold) {
            autoLogHoldSeen = true
            return
        }

        // A Stop On word in the reason means no reconnect.
        if (stopReason != null) return

        val server = currentServer ?: return
        // Attempts 0 never gives up.
        if (attempts.value != 0 && tries >= attempts.value) return

        ticksUntilRetry++
        if (ticksUntilRetry < delay.value * TICKS_PER_SECOND) return

        ticksUntilRetry = 0
        // Counted before connecting, so the status line's "try tries + 1" names the next one.
        tries++
        ConnectScreen.startConnecting(
            MainMenuScreen(),
            minecraft,
            ServerAddress.parseString(server.ip),
            server,
            false,
            null,
        )
    }
}
