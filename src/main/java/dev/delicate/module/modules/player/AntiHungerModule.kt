package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.mixin.accessor.PlayerMoveC2SPacketAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.anticheat.PacketStateTracker
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket
import kotlin.math.max

/**
 * Saves hunger while running, either by hiding sprinting from the server (Sprint) or by reporting
 * grounded move packets as airborne while sprinting (Ground).
 */
public class AntiHungerModule : Module(
    name = "AntiHunger",
    description = "Saves hunger while you run, on servers without Grim",
    category = ModuleCategory.PLAYER,
    0
) {
    private val modeSetting = enumSetting(
        name = "Mode",
        options = listOf(SPRINT_MODE, GROUND_MODE),
        default = 0,
        description = "Sprint hides your sprinting: running is free and jumps cost a quarter, but hits lose sprint knockback. Ground reports you airborne while you run: running is nearly free, knockback stays, jumps cost the same"
    )

    /** Fall distance summed from the move packets sent since the last grounded one. */
    private var trackedFall = 0.0
    private var spoofingGround = false
    private var sprintSent = false
    private var tickCount = 0
    /** Tick of the last dig action packet; ground spoofing waits [GROUND_SPOOF_DELAY] ticks after it. */
    private var lastSprintTick = Int.MIN_VALUE / 2
    private var sendingInternal = false

    public override fun onEnable() {
        val player = mc.player
        trackedFall = player?.fallDistance ?: 0.0
        spoofingGround = false
        sprintSent = false
        lastSprintTick = Int.MIN_VALUE / 2

        onEvent<MinecraftUpdateEvent> { event ->
            tickCount++
            val player = event.client.player ?: return@onEvent

            val hideSprint = sprintHidingActive(player)
            if (hideSprint) {
                if (PacketStateTracker.isSprinting) sendSprintCommand(player, sprinting = false)
            } else if (sprintSent && player.isSprinting && !PacketStateTracker.isSprinting) {
                // Hiding just ended while the player still sprints: report the sprint again.
                sendSprintCommand(player, sprinting = true)
            }
            sprintSent = hideSprint
        }

        onEvent<PacketReplaceEvent>(-200) { event ->
            if (sendingInternal) return@onEvent
            val player = mc.player ?: return@onEvent
            val packet = event.replacement ?: event.packet
            when (packet) {
                is ServerboundPlayerCommandPacket -> if (
                    packet.action == ServerboundPlayerCommandPacket.Action.START_SPRINTING && sprintHidingActive(player)
                ) event.isCancelled = true
                is ServerboundMovePlayerPacket -> spoofMovePacket(event, packet, player)
                is ServerboundPlayerActionPacket -> if (PacketStateTracker.isDigAction(packet.action)) onActionPacket(player)
                else -> {}
            }
        }
    }

    public override fun onDisable() {
        val player = mc.player
        if (sprintSent && player != null && player.isSprinting && !PacketStateTracker.isSprinting) {
            sendSprintCommand(player, sprinting = true)
        }
        sprintSent = false
    }

    public override fun handleEvent(event: GameEventType) {
        trackedFall = 0.0
        spoofingGround = false
        sprintSent = false
    }

    private fun sprintHidingActive(player: LocalPlayer): Boolean {
        if (modeSetting.mode != SPRINT_MODE) return false

        if (player.isInWater || player.isInLava) return false
        if (player.isSwimming) return false
        if (player.isPassenger) return false

        return true
    }

    private fun sendSprintCommand(player: LocalPlayer, sprinting: Boolean) {
        val action = if (sprinting) {
            ServerboundPlayerCommandPacket.Action.START_SPRINTING
        } else {
            ServerboundPlayerCommandPacket.Action.STOP_SPRINTING
        }
        sendPacket(player, ServerboundPlayerCommandPacket(player, action))
    }

    private fun spoofMovePacket(
        event: PacketReplaceEvent,
        packet: ServerboundMovePlayerPacket,
        player: LocalPlayer
    ) {
        val accessor = packet as PlayerMoveC2SPacketAccessor
        var onGround = accessor.isOnGround
        spoofingGround = false

        // In Ground mode, replace a grounded move with an airborne copy while no fall is being tracked.
        if (onGround && modeSetting.mode == GROUND_MODE && trackedFall <= 0.0 &&
            !PacketStateTracker.isCompleteMove(packet) && canSpoofGround(player)
        ) {
            val rebuilt = rebuildMove(packet, accessor)
            if (rebuilt != null) {
                event.replacement = rebuilt
                onGround = false
                spoofingGround = true
            }
        }

        // Add the drop since the last sent position; a grounded report clears the sum.
        val climb = if (packet.hasPosition()) PacketStateTracker.posY - accessor.y else 0.0
        trackedFall = if (onGround) 0.0 else trackedFall + max(climb, 0.0)
    }

    private fun canSpoofGround(player: LocalPlayer): Boolean {
        if (!player.isSprinting) return false
        if (player.isCreative || player.isSpectator || player.abilities.flying) return false
        if (player.isPassenger || player.isFallFlying) return false
        if (player.isInWater || player.isInLava || player.onClimbable()) return false
        val hasgo = mc.gameMode?.isDestroying ?: false
        if (hasgo || mc.options.keyAttack.isDown) return false
        return tickCount - lastSprintTick >= GROUND_SPOOF_DELAY
    }

    /**
     * After a dig action, reports the player grounded again if the last move packet was sent as airborne.
     */
    private fun onActionPacket(player: LocalPlayer) {
        lastSprintTick = tickCount
        if (!spoofingGround) return
        sendPacket(player, ServerboundMovePlayerPacket.StatusOnly(true, player.horizontalCollision))
        spoofingGround = false
        trackedFall = 0.0
    }

    /** A copy of [packet] reporting the player airborne, or null for an unknown move packet type. */
    private fun rebuildMove(packet: ServerboundMovePlayerPacket, accessor: PlayerMoveC2SPacketAccessor): ServerboundMovePlayerPacket? {
        val horizontalCollision = accessor.isHorizontalCollision
        return when (packet) {
            is ServerboundMovePlayerPacket.PosRot -> ServerboundMovePlayerPacket.PosRot(
                accessor.x, accessor.y, accessor.z, accessor.yaw, accessor.pitch, false, horizontalCollision
            )
            is ServerboundMovePlayerPacket.Pos ->
                ServerboundMovePlayerPacket.Pos(accessor.x, accessor.y, accessor.z, false, horizontalCollision)
            is ServerboundMovePlayerPacket.Rot ->
                ServerboundMovePlayerPacket.Rot(accessor.yaw, accessor.pitch, false, horizontalCollision)
            is ServerboundMovePlayerPacket.StatusOnly ->
                ServerboundMovePlayerPacket.StatusOnly(false, horizontalCollision)
            else -> null
        }
    }

    private fun sendPacket(player: LocalPlayer, packet: Packet<*>) {
        sendingInternal = true
        try {
            player.connection.send(packet)
        } finally {
            sendingInternal = false
        }
    }

    private companion object {
        const val SPRINT_MODE = "Sprint"
        const val GROUND_MODE = "Ground"
        const val GROUND_SPOOF_DELAY = 10
    }
}
