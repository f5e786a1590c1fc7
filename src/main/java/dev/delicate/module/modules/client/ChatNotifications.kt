/*
 * Posts client-side chat lines for module toggles, totem pops, deaths after pops, other players'
 * ender pearls, and tab-list joins and leaves. All handlers are registered on the EventBus in
 * onLoad. Each checks the module's enabled state and its own setting, builds a colored line and
 * passes it to send, which can first delete an earlier GuiMessage from the chat component.
 * popCounts, lastPopMessages, lastToggleMessage and pendingPearls carry state between events, and
 * handleEvent clears them. Join and leave work is queued with mc.execute before names are
 * announced.
 */
package dev.delicate.module.modules.client

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.EntityEvent
import dev.delicate.event.events.EntityIdsEvent
import dev.delicate.event.events.InputEvent
import dev.delicate.event.events.LivingEntityEvent
import dev.delicate.event.events.ModuleToggleEvent
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.PlayerActionEvent
import dev.delicate.friend.EnemyRegistry
import dev.delicate.friend.FriendRegistry
import dev.delicate.mixin.accessor.ChatComponentAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.modules.render.HudModule
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.TwoB2tQueueTracker
import net.minecraft.client.gui.components.ChatComponent
import net.minecraft.client.multiplayer.chat.GuiMessage
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket
import net.minecraft.world.entity.player.Player
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.phys.Vec3
import java.util.UUID

class ChatNotifications : Module(
    name = "Notifications",
    description = "Chat messages for module toggles, totem pops, deaths after pops, pearls, and players joining or leaving",
    category = ModuleCategory.CLIENT,
    enabledByDefault = true
) {
    /* ─────────────────────────────────── Settings ────────────────────────────────── */

    private val announceToggles = boolSetting("Toggles", "Say in chat when a module is switched on or off", true)
    private val replaceToggles = boolSetting(
        "Replace Toggles",
        "Each toggle message replaces the last one instead of stacking",
        true
    ).visibleIf { announceToggles.value }

    private val announcePops = boolSetting("Totem Pops", "Say in chat when a player pops a totem", true)
    private val announceDeaths = boolSetting("Pop Deaths", "Say in chat when a player dies after popping", true)
    private val includeSelf = boolSetting("Self", "Include your own pops", true)
    private val includeFriends = boolSetting("Friends", "Include friends' pops", true)
    private val replacePops =
        boolSetting(
            "Replace Pops",
            "A player's newest pop line replaces their previous one",
            true
        ).visibleIf { announcePops.value }

    private val announcePearls = boolSetting(
        "Pearls",
        "Say in chat when another player throws an ender pearl, then where it lands",
        true
    )

    private val announceJoinLeave = boolSetting(
        "Joins & Leaves",
        "Say in chat when a player joins or leaves the server, read from the tab list even where the server hides it",
        false
    )
    private val onlyFriends = boolSetting(
        "Only Friends",
        "Only for friends and enemies",
        false
    ).visibleIf { announceJoinLeave.value }

    /* ─────────────────────────────────── State ───────────────────────────────────── */

    private var lastToggleMessage: GuiMessage? = null
    /**
     * Counts pops per player UUID since the last reset. It grows on every pop event, even while
     * the module or pop announcing is off, so a later death line reports the full total.
     */
    private val popCounts = HashMap<UUID, Int>()
    /**
     * The newest pop line for each player. It is the target that the next pop line replaces, and
     * it is dropped when that player dies.
     */
    private val lastPopMessages = HashMap<UUID, GuiMessage>()

    /**
     * origin is the pearl's position when it was first seen and is used for the travelled
     * distance. message is the "threw a pearl" line, which the landing line replaces; it is null
     * if send returned nothing.
     */
    private class PendingPearl(
        val pearl: ThrownEnderpearl,
        val ownerName: String,
        val origin: Vec3,
        var message: GuiMessage?
    )

    /** Flying pearls by entity id, until one of them lands. */
    private val pendingPearls = HashMap<Int, PendingPearl>()

    /**
     * Stays 0 until the first InputEvent, so the grace check never blocks before then. After that,
     * each InputEvent restarts the window.
     */
    private var loadTime = 0L

    override fun onLoad() {
        EventBus.register<ModuleToggleEvent> { event ->
            if (!isEnabled || !announceToggles.value) {
                return@register
            }
            val module = event.module
            // The identity check skips this module's own toggles, and HudModule toggles are never
            // announced.
            if (module === this || module is HudModule) {
                return@register
            }
            if (mc.player == null) {
                return@register
            }
            val state = if (event.enabled) "§aon" else "§coff"
            // With Replace Toggles off, takeIf yields null, so lines stack. The returned line is
            // still stored, so turning replacement back on swaps from the newest line.
            lastToggleMessage = send("§f${module.name} §7$state", lastToggleMessage.takeIf { replaceToggles.value })
        }
        EventBus.register<PlayerActionEvent> { event ->
            val player = event.player
            // Counting happens before the settings checks. For example, after two pops while
            // disabled, enabling the module and popping again reports "popped 3 totems".
            val total = (popCounts[player.uuid] ?: 0) + 1
            popCounts[player.uuid] = total
            if (!isEnabled || !announcePops.value || !shouldNotify(player)) {
                return@register
            }
            val replacing = if (replacePops.value) lastPopMessages[player.uuid] else null
            val sent = send("${coloredName(player)} §7popped §f$total §7${totemWord(total)}", replacing)
            // The map is only updated when send found a line, so a failed send keeps the older
            // replacement target.
            if (sent != null) {
                lastPopMessages[player.uuid] = sent
            }
        }
        EventBus.register<InputEvent> {
            // Every input event pushes the join/leave grace window forward by JOIN_GRACE_MILLIS.
            loadTime = System.currentTimeMillis()
        }
        EventBus.register<PacketSendEvent> { event ->
            if (!isEnabled || !announceJoinLeave.value || TwoB2tQueueTracker.inQueue) {
                return@register
            }
            // Example: with loadTime at 10 000 ms, packets handled before 15 000 ms produce no
            // join or leave lines.
            if (System.currentTimeMillis() - loadTime < JOIN_GRACE_MILLIS) {
                return@register
            }
            when (val packet = event.packet) {
                is ClientboundPlayerInfoUpdatePacket -> {
                    val entries = packet.newEntries()
                    // A batch of four or more new entries is skipped entirely, with no message for
                    // any of them. An empty batch is skipped as well.
                    if (entries.isEmpty() || entries.size > MAX_BATCH_SIZE) {
                        return@register
                    }
                    // Entries without a profile are dropped. UUID and name pairs are copied out
                    // here and announced later.
                    val batch = entries.mapNotNull { entry ->
                        entry.profile()?.let { entry.profileId() to it.name() }
                    }
                    // Announcing runs in a task handed to mc.execute rather than inside this
                    // handler.
                    mc.execute { announceJoins(batch) }
                }

                is ClientboundPlayerInfoRemovePacket -> {
                    val ids = packet.profileIds()
                    if (ids.size > MAX_BATCH_SIZE) {
                        return@register
                    }
                    // Names are looked up inside the queued task, and ids without player info at
                    // that point are silently skipped.
                    mc.execute { announceLeaves(ids) }
                }
            }
        }
        EventBus.register<EntityEvent> { event ->
            val pearl = event.entity as? ThrownEnderpearl ?: return@register
            // Pearls whose owner is not a Player, or is unknown, are ignored before any setting is
            // read.
            val owner = pearl.owner as? Player ?: return@register
            if (!isEnabled || !announcePearls.value || owner === mc.player) {
                return@register
            }
            val ownerName = coloredName(owner)
            // Keyed by entity id, so a second spawn event with the same id overwrites the earlier
            // entry.
            pendingPearls[pearl.id] = PendingPearl(
                pearl,
                ownerName,
                pearl.position(),
                send("$ownerName §7threw a pearl", null)
            )
        }
        EventBus.register<EntityIdsEvent> { event ->
            if (pendingPearls.isEmpty()) {
                return@register
            }
            val player = mc.player
            for (id in event.ids) {
                // The entry is removed before the settings and range checks, so disabled or
                // distant pearls still leave the map.
                val pending = pendingPearls.remove(id) ?: continue
                if (!isEnabled || !announcePearls.value || player == null) {
                    continue
                }
                // Distance is measured from the pearl's last known position to the local player at
                // removal time. Landings beyond PEARL_RANGE blocks go unreported.
                if (pending.pearl.distanceTo(player) > PEARL_RANGE) {
                    continue
                }
                val landing = pending.pearl.blockPosition()
                // Straight-line distance, truncated by toInt. For example, from (0, 64, 0) to (30,
                // 64, 40) this gives 50m.
                val travelled = pending.pearl.position().distanceTo(pending.origin)
                send(
                    "${pending.ownerName}§7's pearl landed at §f${landing.x}, ${landing.y}, ${landing.z} " +
                        "§7(§f${travelled.toInt()}m§7)",
                    pending.message
                )
            }
        }
        EventBus.register<LivingEntityEvent> { event ->
            val player = event.entity as? Player ?: return@register
            // Removal happens before any check, so the count resets on every death. A count of 0
            // means no pop was seen since the last reset, and no death line is sent.
            val popped = popCounts.remove(player.uuid) ?: 0
            lastPopMessages.remove(player.uuid)
            if (!isEnabled || !announceDeaths.value || popped == 0 || !shouldNotify(player)) {
                return@register
            }
            send("${coloredName(player)} §7died after popping §f$popped §7${totemWord(popped)}", null)
        }
    }

    override fun handleEvent(event: GameEventType) {
        // Pearls are always forgotten. On RESPAWN the method returns early, so pop counts and
        // replacement targets survive into the next life.
        pendingPearls.clear()
        if (event == GameEventType.RESPAWN) {
            return
        }
        popCounts.clear()
        lastPopMessages.clear()
        lastToggleMessage = null
    }

    /* ─────────────────────────────────── Helpers ─────────────────────────────────── */

    /** Whether pops and deaths of [player] are reported under the Self and Friends settings. */
    private fun shouldNotify(player: Player): Boolean {
        // Matched by reference, so only the local player object itself counts as self.
        if (player === mc.player) {
            return includeSelf.value
        }
        if (FriendRegistry.containsFriend(player.uuid)) {
            return includeFriends.value
        }
        // Enemies and all other players are always reported.
        return true
    }

    /**
     * Own name pink, friends blue, enemies red, everyone else white.
     */
    private fun coloredName(player: Player): String {
        val color = when {
            player === mc.player -> "§d"
            FriendRegistry.containsFriend(player.uuid) -> "§b"
            EnemyRegistry.containsEnemy(player.uuid) -> "§c"
            else -> "§f"
        }
        return color + player.gameProfile.name()
    }

    private fun totemWord(total: Int) = if (total == 1) "totem" else "totems"

    private fun announceJoins(entries: List<Pair<UUID, String>>) {
        for ((uuid, name) in entries) {
            announcePresence(uuid, name, joined = true)
        }
    }

    private fun announceLeaves(ids: Collection<UUID>) {
        for (uuid in ids) {
            // Uses the connection's player info for the name. If the connection or info is
            // missing, that id is skipped.
            val name = mc.connection?.getPlayerInfo(uuid)?.profile?.name() ?: continue
            announcePresence(uuid, name, joined = false)
        }
    }

    private fun announcePresence(uuid: UUID, name: String, joined: Boolean) {
        // The local player's own join or leave is never announced.
        if (uuid == mc.player?.uuid) {
            return
        }
        val friend = FriendRegistry.containsFriend(uuid)
        val enemy = EnemyRegistry.containsEnemy(uuid)
        if (onlyFriends.value && !friend && !enemy) {
            return
        }
        // A player in both registries is shown in the friend color.
        val color = if (friend) "§b" else if (enemy) "§c" else "§f"
        val verb = if (joined) "§ajoined" else "§cleft"
        send("$color$name $verb", null)
    }

    /**
     * The chat HUD's newest lines sit at the front of its list. When [replacing]
     * is still showing, this drops both the stored message and its rendered
     * lines so the two never stack, then returns the new line for the next swap.
     */
    private fun send(text: String, replacing: GuiMessage?): GuiMessage? {
        val chat: ChatComponent = mc.gui.hud.chat
        val accessor = chat as ChatComponentAccessor
        val all = accessor.delicateAllMessages()
        // Removal is by reference. The trimmed lines are rebuilt only when a message was actually
        // removed, so a line that has already scrolled out costs nothing.
        if (replacing != null && all.removeIf { it === replacing }) {
            accessor.delicateRefreshTrimmed()
        }
        chat.addClientSystemMessage(
            Component.literal("§8[§5Delicate§8] §r$text")
        )
        // Returns null if the chat list is empty after adding.
        return all.firstOrNull()
    }

    private companion object {
        /** Join and leave messages are held back this long after [loadTime] is set. */
        private const val JOIN_GRACE_MILLIS = 5_000L

        /**
         * Upper bound on entries per packet. Larger player-info batches are ignored in both
         * directions.
         */
        private const val MAX_BATCH_SIZE = 3

        /** Landings farther than this from the local player are not reported. */
        private const val PEARL_RANGE = 60f
    }
}
