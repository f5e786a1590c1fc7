package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.world.level.Level

class AntiVoidModule : Module(
    "AntiVoid",
    "Holds position packets when you start falling into the void",
    ModuleCategory.MOVEMENT,
    0,
) {
    val triggerSetting = intSetting("Trigger", "Blocks of open air below before it engages", 12, 4, 64)
    val maxTicksSetting = intSetting("Max Ticks", "Longest the client may stay silent", 60, 10, 200)
    val minFallSetting = floatSetting("Min Fall", "Blocks already fallen before it engages", 3f, 0f, 20f)
    val ignoreElytraSetting = boolSetting("Ignore Elytra", "Do nothing while gliding", true)
    val ignoreFlyingSetting = boolSetting("Ignore Flying", "Do nothing while flying", true)
    val warnSetting = boolSetting("Warn", "Say when it catches you", true)

    private var engaged = false
    private var heldTicks = 0
    private var holdExpired = false

    override fun onEnable() {
        resetState()
        EventBus.register<MinecraftStopEvent>(this) { onTickUpdate(it.client) }
        EventBus.register<PacketReplaceEvent>(this) { onOutgoingPacket(it) }
    }

    override fun onDisable() {
        resetState()
    }

    override fun handleEvent(e: GameEventType) {
        resetState()
    }

    private fun resetState() {
        engaged = false
        heldTicks = 0
        holdExpired = false
    }

    /**
     * Only act on a downward fall with nothing solid underneath - never while on the ground,
     * riding, gliding or flying (when ignored), swimming, or before the minimum fall distance.
     */
    private fun isFallingIntoVoid(level: Level, player: LocalPlayer): Boolean {
        if (player.onGround() || player.isPassenger) return false
        if (player.deltaMovement.y >= 0.0) return false
        if (player.fallDistance < minFallSetting.value) return false
        if (ignoreElytraSetting.value && player.isFallFlying) return false
        if (ignoreFlyingSetting.value && player.abilities.flying) return false
        if (player.isInWater || player.isInLava) return false
        return !hasGroundBelow(level, player)
    }

    /** True if a solid block sits within the trigger window under the player's column. */
    private fun hasGroundBelow(level: Level, player: LocalPlayer): Boolean {
        val x = player.blockX
        val z = player.blockZ
        val startY = player.blockY - 1
        val endY = maxOf(startY - triggerSetting.value, level.minY)
        val pos = BlockPos.MutableBlockPos()
        for (y in startY downTo endY) {
            pos.set(x, y, z)
            val state = level.getBlockState(pos)
            if (!state.isAir && !state.getCollisionShape(level, pos).isEmpty) return true
        }
        return false
    }

    private fun onTickUpdate(client: Minecraft) {
        val player = client.player ?: return
        val level = client.level ?: return

        val falling = isFallingIntoVoid(level, player)

        // Once the void-fall condition clears, the hold can start again on the next fall.
        if (!falling) holdExpired = false

        if (falling && !holdExpired && heldTicks < maxTicksSetting.value) {
            if (!engaged && warnSetting.value) {
                player.sendOverlayMessage(Component.literal("[AntiVoid] holding position"))
            }
            engaged = true
            heldTicks++
            return
        }

        if (engaged && falling) holdExpired = true

        if (engaged && warnSetting.value && !falling) {
            player.sendOverlayMessage(Component.literal("[AntiVoid] released"))
        }
        engaged = false
        heldTicks = 0
    }

    /** Cancels outgoing movement packets while the hold is engaged. */
    private fun onOutgoingPacket(event: PacketReplaceEvent) {
        if (!engaged) return
        if (event.packet !is ServerboundMovePlayerPacket) return
        event.isCancelled = true
    }
}
