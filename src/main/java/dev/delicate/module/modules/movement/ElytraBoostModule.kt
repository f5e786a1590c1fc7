package dev.delicate.module.modules.movement

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.player.ElytraFlyController
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket

/**
 * ElytraFly: flies the elytra along the heading by [ElytraFlyController], bouncing on the ground
 * when Auto Sprint is on and stopping before an obstacle.
 */
class ElytraBoostModule : Module(
    "ElytraFly",
    "Flies the elytra for you along your heading, bouncing off the ground (highway travel)",
    ModuleCategory.MOVEMENT,
) {
    private val pitch = floatSetting("Pitch", "Pitch held while flying", 0f, -90f, 90f)
    private val yawSnap = boolSetting("Yaw Snap", "Snap the heading to 45 degree steps", true)
    private val autoFly = boolSetting("Auto Fly", "Follow the path ahead on its own", false)
    private val autoSprint = boolSetting("Auto Sprint", "Sprint and bounce on landing", true)
    private val sprintSpeed = floatSetting("Sprint Speed", "Stop sprinting above this speed in blocks per tick; 0 never stops", 0f, 0f, 5f)
    private val obstacleStop = boolSetting("Obstacle Stop", "Brake before a wall or a drop ahead", true)

    private val controller = ElytraFlyController(
        this, { pitch.value }, { yawSnap.value }, { autoFly.value },
        { autoSprint.value }, { sprintSpeed.value }, { obstacleStop.value },
    )

    override fun onEnable() {
        controller.fullReset()
        onEvent<MinecraftUpdateEvent> { event ->
            event.client.player?.let { controller.onTick(it) }
            controller.tickBounce()
        }
        onEvent<MovementInputEvent> { event -> mc.player?.let { controller.onMove(event, it) } }
        onEvent<PacketReplaceEvent> { controller.onPacketSend(it) }
        onEvent<PacketReceiveEvent> { if (it.packet is ClientboundPlayerPositionPacket) controller.requestReset() }
    }

    override fun onDisable() = controller.disable()

    override fun handleEvent(event: GameEventType) = controller.fullReset()

    /** Whether ElytraFly is flying [player] now. */
    fun isBoostActive(player: LocalPlayer): Boolean = isEnabled && player === mc.player && controller.isActive

    /** Same as [isBoostActive]. */
    fun isBoosting(player: LocalPlayer): Boolean = isBoostActive(player)
}
