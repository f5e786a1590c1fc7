package dev.delicate.util.player

import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ServerboundUseItemPacket
import net.minecraft.world.item.Items
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.util.combat.CombatLatencyTracker

/**
 * Tracks the last time the player threw an ender pearl and the last time
 * the player finished eating a chorus fruit, so that corrections caused by
 * those teleports can be told apart from others.
 */
object ItemUseTracker {
    /** Pearls thrown at or above this pitch are not recorded. */
    private const val MAX_PITCH = 70f
    private const val PEARL_WINDOW_MS = 4000L

    private const val CHORUS_WINDOW_MS = 1500L

    /** Remaining use ticks at or below which an ended chorus eat counts as finished. */
    private const val CHORUS_MAX_TICKS = 2

    @Volatile
    private var lastPearlTime: Long = 0L
    private var lastChorusTime: Long = 0L
    private var wasUsingChorus = false
    private var remainingTicks = Int.MAX_VALUE

    private fun minecraft(): Minecraft = Minecraft.getInstance()

    fun getLastPearlTime(): Long = lastPearlTime

    fun getLastChorusTime(): Long = lastChorusTime

    fun register() {
        EventBus.register<PacketReplaceEvent> { onUseItemPacket(it) }
        EventBus.register<MinecraftTickEvent> { onPlayerTick(it) }
    }

    /**
     * The latency tracker's last correction time, or 0 when a pearl or a
     * chorus fruit was used shortly before that correction.
     */
    fun getSafeTime(): Long {
        val now = CombatLatencyTracker.lastCorrectionTime
        if (now - lastPearlTime in 0..PEARL_WINDOW_MS) return 0L
        if (now - lastChorusTime in 0..CHORUS_WINDOW_MS) return 0L
        return now
    }

    /**
     * Track whether the player is currently eating a chorus fruit and,
     * when the eat ends close to completion, capture the timestamp.
     */
    private fun updateChorus(player: LocalPlayer?) {
        if (player == null) {
            wasUsingChorus = false
            return
        }
        val chorus = player.isUsingItem && player.useItem.`is`(Items.CHORUS_FRUIT)
        if (chorus) {
            wasUsingChorus = true
            remainingTicks = player.getUseItemRemainingTicks()
        } else if (wasUsingChorus && remainingTicks <= CHORUS_MAX_TICKS) {
            lastChorusTime = System.currentTimeMillis()
            wasUsingChorus = false
        } else {
            wasUsingChorus = false
        }
    }

    private fun onPlayerTick(event: MinecraftTickEvent) {
        updateChorus(event.client.player)
    }

    private fun onUseItemPacket(event: PacketReplaceEvent) {
        val packet = event.packet as? ServerboundUseItemPacket
            ?: return
        val player = minecraft().player ?: return
        val held = player.getItemInHand(packet.hand())
        if (held.`is`(Items.ENDER_PEARL).not()) return
        if (packet.xRot() >= MAX_PITCH) return
        lastPearlTime = System.currentTimeMillis()
    }
}
