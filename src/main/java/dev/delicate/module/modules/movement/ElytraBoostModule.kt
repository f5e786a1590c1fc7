package dev.delicate.module.modules.movement

import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.render.ElytraPoseTracker
import dev.delicate.util.player.BouncePlanner
import dev.delicate.util.player.ElytraFlyController
import net.minecraft.client.player.LocalPlayer
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.world.phys.Vec3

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

    /** The movement planned for the next glide step in place of the glide's own, or null. */
    private var plannedMotion: Vec3? = null

    override fun onLoad() {
        // While ElytraFly flies the player, the local player keeps the gliding pose through each bounce.
        ElytraPoseTracker.localPredicate = { isEnabled }
    }

    override fun onEnable() {
        controller.fullReset()
        plannedMotion = null
        onEvent<MinecraftUpdateEvent> { event ->
            event.client.player?.let {
                if (!it.isFallFlying) plannedMotion = null
                controller.onTick(it)
            }
            controller.tickBounce()
        }
        onEvent<MovementInputEvent> { event -> mc.player?.let { controller.onMove(event, it) } }
        onEvent<PacketReplaceEvent> { controller.onPacketSend(it) }
        onEvent<PacketReceiveEvent> { if (it.packet is ClientboundPlayerPositionPacket) controller.requestReset() }
    }

    override fun onDisable() {
        plannedMotion = null
        controller.disable()
    }

    override fun handleEvent(event: GameEventType) {
        plannedMotion = null
        controller.fullReset()
    }

    /** Whether ElytraFly is flying [player] now. */
    fun isBoostActive(player: LocalPlayer): Boolean = isEnabled && player === mc.player && controller.isActive

    /** Same as [isBoostActive]. */
    fun isBoosting(player: LocalPlayer): Boolean = isBoostActive(player)

    /**
     * The horizontal and vertical speed, in blocks per tick, that gliding [player] can fly at next
     * tick: its speed through the air after a tick of drag, capped across by Sprint Speed when that
     * is set. Null unless ElytraFly is on and the player glides.
     */
    fun boostPair(player: LocalPlayer): Pair<Double, Double>? {
        if (!isEnabled || player !== mc.player || !player.isFallFlying) return null
        val speed = player.deltaMovement.length()
        val cap = sprintSpeed.value.toDouble().takeIf { it > 0.0 } ?: Double.MAX_VALUE
        return Pair(minOf(speed * BouncePlanner.HORIZONTAL_DRAG, cap), speed * BouncePlanner.VERTICAL_DRAG)
    }

    /** Flies the next glide step along [motion] (blocks per tick) instead of the glide's own movement. */
    fun applyPosition(motion: Vec3) {
        plannedMotion = motion
    }

    /** The movement of [player]'s next glide step when one is planned, else null. */
    fun boostVector(player: LocalPlayer): Vec3? = plannedMotion?.takeIf { player === mc.player && player.isFallFlying }

    /**
     * The movement for this glide step of [player]: the planned one, used once and kept as the
     * player's motion, or null to keep the game's [motion].
     */
    fun onElytraMovement(player: LocalPlayer, motion: Vec3): Vec3? {
        val planned = plannedMotion ?: return null
        plannedMotion = null
        player.deltaMovement = planned
        return planned
    }
}
