package dev.delicate.module.modules.client

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.ConnectionJoinEvent
import dev.delicate.event.events.EntitiesRemovedEvent
import dev.delicate.event.events.EntityDeathEvent
import dev.delicate.event.events.EntitySpawnEvent
import dev.delicate.event.events.ModuleToggleEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.TotemPopEvent
import dev.delicate.friend.FriendManager
import dev.delicate.mixin.accessor.ChatComponentAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.modules.render.HudModule
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.ServerQueue

import java.util.HashMap
import java.util.UUID

import net.minecraft.client.multiplayer.chat.GuiMessage
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.phys.Vec3

/**
 * Chat notifications for module toggles, totem pops, deaths after popping, pearls thrown by
 * other players, and players joining or leaving, read from the tab-list packets.
 *
 * The "Replace" options delete the previous line from the chat history before the new one is
 * added, and the trimmed list the chat renders from is rebuilt after each removal.
 *
 * Self is shown in light purple, friends in aqua and everyone else in white.
 */
internal class Notifications : Module(
    name = "Notifications",
    description = "Chat messages for module toggles, totem pops, deaths after pops, " +
        "pearls, and players joining or leaving",
    category = Category.CLIENT,
    defaultEnabled = true,
) {
    private val toggles = bool("Toggles", "Say in chat when a module is switched on or off", true)
    private val replaceToggles =
        bool("Replace Toggles", "Each toggle message replaces the last one instead of stacking", true)
            .visibleWhen { toggles() }

    private val pops = bool("Totem Pops", "Say in chat when a player pops a totem", true)
    private val popDeaths = bool("Pop Deaths", "Say in chat when a player dies after popping", true)
    private val self = bool("Self", "Include your own pops", true)
    private val friends = bool("Friends", "Include friends' pops", true)
    private val replacePops = bool(
        "Replace Pops",
        "A player's newest pop line replaces their previous one",
        true,
    ).visibleWhen { pops() }

    private val pearls = bool(
        "Pearls",
        "Say in chat when another player throws an ender pearl, then where it lands",
        true,
    )

    private val joins = bool(
        "Joins & Leaves",
        "Say in chat when a player joins or leaves the server, read from the tab list even " +
            "where the server hides it",
        false,
    )
    private val joinsFriendsOnly =
        bool("Only Friends", "Only for friends", false).visibleWhen { joins() }

    /** When we connected, to hold join announcements over the tab-list flood on join. */
    private var connectedAt = 0L

    /** Pop count per player (UUID) since their last death. */
    private val lifePops = HashMap<java.util.UUID, Int>()

    /** The most recent toggle line, so "Replace Toggles" knows what to remove. */
    private var lastToggleLine: GuiMessage? = null

    /** The most recent per-player pop line. */
    private val lastPopLine = HashMap<java.util.UUID, GuiMessage>()

    /** Thrown pearls in flight, keyed by entity id. */
    private val flying = HashMap<Int, Pearl>()

    override fun onRegister() {
        EventBus.on<ModuleToggleEvent> { event ->
            val module = event.module
            // Skip this module's own toggle and the HUD module's.
            if (!enabled || !toggles() || module === this || module is HudModule || mc.player == null) return@on
            val state = if (event.enabled) "§aon" else "§coff"
            // With replacing off, takeIf gives null and lines stack; the newest line is still
            // remembered for when it is switched back on.
            lastToggleLine = say("§f${module.name} §7$state", lastToggleLine.takeIf { replaceToggles() })
        }

        EventBus.on<TotemPopEvent> { event ->
            val player = event.player
            // Counted even when disabled or excluded, so a later "died after popping" total stays
            // right if the option is switched on mid-life.
            val n = (lifePops[player.uuid] ?: 0) + 1
            lifePops[player.uuid] = n
            if (!enabled || !pops() || !include(player)) return@on

            val line = say(
                "${nameOf(player)} §7popped §f$n §7${totems(n)}",
                if (replacePops()) lastPopLine[player.uuid] else null,
            )
            // A null return would mean the chat history is empty, so the previous line is kept for
            // replacement.
            if (line != null) lastPopLine[player.uuid] = line
        }

        // Starts the join grace window.
        EventBus.on<ConnectionJoinEvent> { connectedAt = System.currentTimeMillis() }

        EventBus.on<PacketReceiveEvent> { event ->
            if (!enabled || !joins() || ServerQueue.inQueue) return@on
            // The first moments after joining are a batch tab-list load, not people arriving.
            if (System.currentTimeMillis() - connectedAt < JOIN_GRACE_MS) return@on

            when (val packet = event.packet) {
                is ClientboundPlayerInfoUpdatePacket -> {
                    val added = packet.newEntries()
                    // More than a few entries at once is a list resend, not arrivals.
                    if (added.isEmpty() || added.size > MAX_JOIN_BURST) return@on
                    // Entries without a profile are dropped.
                    val arrivals = added.mapNotNull { entry ->
                        entry.profile()?.let { entry.profileId() to it.name() }
                    }
                    // Chat is written on the client thread, so the announcement is handed over
                    // rather than printed from the packet handler.
                    mc.execute {
                        for ((uuid, name) in arrivals) announce(uuid, name!!, joined = true)
                    }
                }
                is ClientboundPlayerInfoRemovePacket -> {
                    val ids = packet.profileIds()
                    if (ids.size > MAX_JOIN_BURST) return@on
                    // The packet carries only UUIDs; names come from our own tab list.
                    mc.execute {
                        for (uuid in ids) {
                            // Players missing from our tab list have no name to show and are
                            // skipped.
                            val name = mc.connection?.getPlayerInfo(uuid)?.profile?.name()
                                ?: continue
                            announce(uuid, name, joined = false)
                        }
                    }
                }
                else -> Unit
            }
        }

        EventBus.on<EntitySpawnEvent> { event ->
            val pearl = event.entity as? ThrownEnderpearl ?: return@on
            val thrower = pearl.owner as? Player ?: return@on
            if (!enabled || !pearls() || thrower === mc.player) return@on

            val name = nameOf(thrower)
            // The throw line is kept so the landing message can replace it in place.
            flying[pearl.id] = Pearl(pearl, name, pearl.position(), say("$name §7threw a pearl", null))
        }

        EventBus.on<EntitiesRemovedEvent> { event ->
            if (flying.isEmpty()) return@on
            val player = mc.player
            for (id in event.ids) {
                // The entry is removed before any check, so pearls that end while disabled or out
                // of range do not stay in the map.
                val pearl = flying.remove(id) ?: continue
                if (!enabled || !pearls() || player == null) continue
                // Uses the entity's last client-side position as the landing spot.
                if (pearl.entity.distanceTo(player) > PEARL_TRACK_RANGE) continue
                val at = pearl.entity.blockPosition()
                // Straight-line distance from the spawn position, truncated; a 37.9 block flight
                // shows as 37m.
                val travelled = pearl.entity.position().distanceTo(pearl.start).toInt()
                say(
                    "${pearl.owner}§7's pearl landed at §f${at.x}, ${at.y}, ${at.z} §7(§f${travelled}m§7)",
                    pearl.line,
                )
            }
        }

        EventBus.on<EntityDeathEvent> { event ->
            val died = event.entity as? Player ?: return@on
            // Death resets the count. Zero means the player died without popping, so no line is
            // printed.
            val n = lifePops.remove(died.uuid) ?: 0
            // The next life's first pop starts a fresh line instead of replacing one from the
            // previous life.
            lastPopLine.remove(died.uuid)
            if (!enabled || !popDeaths() || n == 0 || !include(died)) return@on
            say("${nameOf(died)} §7died after popping §f$n §7${totems(n)}", null)
        }
    }

    override fun onReset(reason: ResetReason) {
        // Pearl entities do not carry over a reset, so their entries are always dropped.
        flying.clear()
        // On respawn only the pearls in flight are dropped; pop counts and lines are kept.
        if (reason == ResetReason.RESPAWN) return
        lifePops.clear()
        lastPopLine.clear()
        lastToggleLine = null
    }

    private fun include(player: Player): Boolean =
        if (player === mc.player) self() else if (FriendManager.isFriend(player.uuid)) friends() else true

    private fun nameOf(player: Player): String {
        val colour = when {
            player === mc.player -> "§d"
            FriendManager.isFriend(player.uuid) -> "§b"
            else -> "§f"
        }
        return colour + player.gameProfile.name()
    }

    private fun totems(n: Int) = if (n == 1) "totem" else "totems"

    /**
     * Prints a join or leave line, skipping ourselves and, with "Only Friends", anyone who is
     * not a friend.
     */
    private fun announce(uuid: java.util.UUID, name: String, joined: Boolean) {
        // Our own join or leave is never announced.
        if (uuid == mc.player?.uuid) return
        val friend = FriendManager.isFriend(uuid)
        if (joinsFriendsOnly() && !friend) return
        val who = if (friend) "§b$name" else "§f$name"
        say("$who ${if (joined) "§ajoined" else "§cleft"}", null)
    }

    /**
     * Add a line, removing `replacing` from chat first when asked.
     *
     * Returns the newest line in the chat history, so a caller can hand it back to replace
     * *it*.
     */
    private fun say(text: String, replacing: GuiMessage?): GuiMessage? {
        val chat = mc.gui.hud.chat
        val history = (chat as ChatComponentAccessor).delicateAllMessages()
        // Matched by identity, so another line with the same text is never removed. If the old
        // line has already scrolled out of the history, nothing is removed and the new line simply
        // stacks.
        if (replacing != null && history.removeIf { it === replacing }) {
            // Editing the full list does not update the trimmed one the chat renders from.
            chat.delicateRefreshTrimmed()
        }

        chat.addClientSystemMessage(Component.literal("§8[§5Delicate§8] §r$text"))
        // New lines go in at the front of the history, so after the add this is the line just
        // printed; it is null only if the history is empty.
        return history.firstOrNull()
    }

    private class Pearl(
        val entity: ThrownEnderpearl,
        val owner: String,
        val start: Vec3,
        var line: GuiMessage?,
    )

    private companion object {
        /** Ignore join noise while the initial tab-list snapshot is still arriving. */
        const val JOIN_GRACE_MS = 5_000L

        /** Beyond this many entries in one packet it is a tab-list rewrite, not an arrival. */
        const val MAX_JOIN_BURST = 3

        /** Pearls landing farther than this from us are not announced. */
        const val PEARL_TRACK_RANGE = 60f
    }
}
