package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.PacketSendEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module

import net.minecraft.core.BlockPos
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.world.level.Level
import net.minecraft.client.player.LocalPlayer

import kotlin.math.max

/**
 * Cancels outgoing movement packets while falling with no solid block within
 * the trigger height below, for at most [maxTicks] ticks at a time.
 */
class AntiVoid : Module(
    name = "AntiVoid",
    description = "Holds position packets when you start falling into the void",
    category = Category.MOVEMENT,
) {
    val triggerHeight = int_("Trigger", "Blocks of open air below before it engages", 12, 4, 64)
    val maxTicks = int_("Max Ticks", "Longest the client may stay silent", 60, 10, 200)
    val minFall = float_("Min Fall", "Blocks already fallen before it engages", 3f, 0f, 20f)
    val ignoreElytra = bool("Ignore Elytra", "Do nothing while gliding", true)
    val ignoreFlying = bool("Ignore Flying", "Do nothing while flying", true)
    val warn = bool("Warn", "Say when it catches you", true)

    private var holding = false
    private var heldTicks = 0

    /** Set once the tick ceiling is hit while still in danger; packets are not
     *  held again until the danger has passed. */
    private var capped = false

    override fun onEnable() {
        release()

        EventBus.subscribe(this, TickEvent::class, 0) { ev ->
            val player = ev.mc.player ?: return@subscribe
            val world = ev.mc.level ?: return@subscribe

            val danger = inDanger(world, player)
            if (!danger) capped = false

            if (danger && !capped && heldTicks < maxTicks.value) {
                if (!holding && warn.value) {
                    player.sendOverlayMessage(Component.literal("[AntiVoid] holding position"))
                }
                holding = true
                heldTicks++
            } else {
                if (holding && danger) capped = true
                if (holding && warn.value && !danger) {
                    player.sendOverlayMessage(Component.literal("[AntiVoid] released"))
                }
                holding = false
                heldTicks = 0
            }
        }

        EventBus.subscribe(this, PacketSendEvent::class, 0) { ev ->
            if (!holding) return@subscribe
            if (ev.packet is ServerboundMovePlayerPacket) ev.cancelled = true
        }
    }

    override fun onDisable() = release()
    override fun onReset(reason: ResetReason) = release()

    private fun release() {
        holding = false
        heldTicks = 0
        capped = false
    }

    private fun inDanger(world: Level, player: LocalPlayer): Boolean {
        if (player.onGround() || player.isPassenger) return false
        if (player.deltaMovement.y >= 0) return false
        if (player.fallDistance < minFall.value) return false
        if (ignoreElytra.value && player.isFallFlying) return false
        if (ignoreFlying.value && player.abilities.flying) return false
        if (player.isInWater || player.isInLava) return false

        return !hasGroundBelow(world, player)
    }

    private fun hasGroundBelow(world: Level, player: LocalPlayer): Boolean {
        val x = player.blockX
        val z = player.blockZ
        val top = player.blockY - 1
        val bottom = max(top - triggerHeight.value, world.minY)
        val cursor = BlockPos.MutableBlockPos()

        for (y in top downTo bottom) {
            cursor.set(x, y, z)
            val state = world.getBlockState(cursor)
            if (!state.isAir && !state.getCollisionShape(world, cursor).isEmpty) return true
        }
        return false
    }
}
