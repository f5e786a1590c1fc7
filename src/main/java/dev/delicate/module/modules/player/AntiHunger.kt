package dev.delicate.module.modules.player

import dev.delicate.event.ResetReason
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.mixin.accessor.PlayerMoveC2SPacketAccessor
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.anticheat.PacketLedger
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket

/**
 * Saves hunger while running. Sprint mode hides sprinting from the server;
 * Ground mode reports the player airborne on move packets while sprinting on
 * the ground, and puts the player back on the ground before a dig.
 */
class AntiHunger : Module(
    name = "AntiHunger",
    description = "Saves hunger while you run, on servers without Grim",
    category = Category.PLAYER,
    key = 0
) {

    private val mode = enum("Mode", listOf(MODE_SPRINT, MODE_GROUND), 0,
        "Sprint hides your sprinting: running is free and jumps cost a quarter, but hits lose sprint knockback. Ground reports you airborne while you run: running is nearly free, knockback stays, jumps cost the same")

    /** Fall distance the server has counted from the move packets sent. */
    private var serverFall = 0.0

    /** The previous move packet was reported airborne by us. */
    private var spoofedLast = false

    /** Sprinting is currently hidden from the server. */
    private var hiding = false
    private var ticks = 0
    private var lastDigTick = -0x4000_0000
    private var sendingOwn = false

    override fun onEnable() {
        serverFall = mc.player?.fallDistance ?: 0.0
        spoofedLast = false
        hiding = false
        lastDigTick = -0x4000_0000

        onEvent<PreTickEvent> { event ->
            ticks++
            val player = event.mc.player ?: return@onEvent

            val hide = hidingSprint(player)
            if (hide) {
                if (PacketLedger.serverSprinting) sendSprint(player, false)
            } else if (hiding && player.isSprinting && !PacketLedger.serverSprinting) {
                // Hiding ended: tell the server about the sprint it missed.
                sendSprint(player, true)
            }
            hiding = hide
        }

        onEvent<PacketSendEvent>(priority = -200) { event ->
            if (sendingOwn) return@onEvent
            val player = mc.player ?: return@onEvent
            when (val packet = (event.replacement ?: event.packet)) {
                // While hiding, the game's own sprint starts never reach the server.
                is ServerboundPlayerCommandPacket -> if (packet.action == ServerboundPlayerCommandPacket.Action.START_SPRINTING && hidingSprint(player)) {
                    event.cancelled = true
                }
                is ServerboundMovePlayerPacket -> onMove(event, packet, player)
                is ServerboundPlayerActionPacket -> if (PacketLedger.isDig(packet.action)) onDig(player)
            }
        }
    }

    override fun onDisable() {
        // Give the server back the sprint a hide took away.
        val player = mc.player
        if (hiding && player != null && player.isSprinting && !PacketLedger.serverSprinting) {
            sendSprint(player, true)
        }
        hiding = false
    }

    override fun onReset(reason: ResetReason) {
        serverFall = 0.0
        spoofedLast = false
        hiding = false
    }

    private fun hidingSprint(player: LocalPlayer) = mode.current == MODE_SPRINT
        && !player.isInWater && !player.isInLava
        && !player.isSwimming && !player.isPassenger

    private fun sendSprint(player: LocalPlayer, sprinting: Boolean) {
        val action = if (sprinting) ServerboundPlayerCommandPacket.Action.START_SPRINTING
        else ServerboundPlayerCommandPacket.Action.STOP_SPRINTING
        sendOwn(player, ServerboundPlayerCommandPacket(player, action))
    }

    private fun onMove(event: PacketSendEvent, packet: ServerboundMovePlayerPacket, player: LocalPlayer) {
        val acc = packet as PlayerMoveC2SPacketAccessor
        var onGround = acc.isOnGround
        spoofedLast = false

        if (onGround && mode.current == MODE_GROUND && serverFall <= 0.0
            && !PacketLedger.isTeleportAnswer(packet) && canSpoofGround(player)
        ) {
            val replacement = airborne(packet, acc)
            if (replacement != null) {
                event.replacement = replacement
                onGround = false
                spoofedLast = true
            }
        }

        val drop = if (packet.hasPosition()) PacketLedger.lastY - acc.y else 0.0
        serverFall = if (onGround) 0.0 else serverFall + maxOf(drop, 0.0)
    }

    /** Whether this move may be reported airborne. */
    private fun canSpoofGround(player: LocalPlayer): Boolean {
        if (!player.isSprinting) return false
        if (player.isCreative || player.isSpectator || player.abilities.flying) return false
        if (player.isPassenger || player.isFallFlying) return false
        if (player.isInWater || player.isInLava || player.onClimbable()) return false
        if (mc.gameMode?.isDestroying == true || mc.options.keyAttack.isDown) return false
        if (ticks - lastDigTick < DIG_GRACE_TICKS) return false
        return true
    }

    private fun onDig(player: LocalPlayer) {
        lastDigTick = ticks
        if (!spoofedLast) return
        // The last move went out airborne: put the player back on the ground
        // before the dig.
        sendOwn(player, ServerboundMovePlayerPacket.StatusOnly(true, player.horizontalCollision))
        spoofedLast = false
        serverFall = 0.0
    }

    private fun sendOwn(player: LocalPlayer, packet: Packet<*>) {
        sendingOwn = true
        try {
            player.connection.send(packet)
        } finally {
            sendingOwn = false
        }
    }

    private fun airborne(packet: ServerboundMovePlayerPacket, acc: PlayerMoveC2SPacketAccessor): ServerboundMovePlayerPacket? = when (packet) {
        is ServerboundMovePlayerPacket.PosRot -> ServerboundMovePlayerPacket.PosRot(acc.x, acc.y, acc.z, acc.yaw, acc.pitch, false, acc.isHorizontalCollision)
        is ServerboundMovePlayerPacket.Pos -> ServerboundMovePlayerPacket.Pos(acc.x, acc.y, acc.z, false, acc.isHorizontalCollision)
        is ServerboundMovePlayerPacket.Rot -> ServerboundMovePlayerPacket.Rot(acc.yaw, acc.pitch, false, acc.isHorizontalCollision)
        is ServerboundMovePlayerPacket.StatusOnly -> ServerboundMovePlayerPacket.StatusOnly(false, acc.isHorizontalCollision)
        else -> null
    }

    private companion object {
        const val MODE_SPRINT = "Sprint"
        const val MODE_GROUND = "Ground"

        /** Ticks after a dig during which moves are not reported airborne. */
        const val DIG_GRACE_TICKS = 10
    }
}
