/*
 * On each client update while enabled, collects living endermen within Range. Depending on Mode,
 * it either tips the view's pitch until none counts as stared at, or aims at the eyes of the
 * nearest one in sight. Both paths feed RotationManager with this module as owner, and every case
 * with nothing to do removes that target, so no rotation is left behind. The stare test uses a
 * threshold that narrows with distance, and angleToEnderman inverts the same formula to size each
 * pitch step.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.monster.Enderman
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.Vec3
import kotlin.math.sqrt

/**
 * Keeps the view off nearby endermen (Avoid) or turns it onto the eyes of the nearest one (Stare).
 */
class EndermanLook : Module(
    name = "EndermanLook",
    description = "Stops you angering endermen by looking at them, or looks at them on purpose to draw them in",
    category = ModuleCategory.PLAYER,
) {
    private val modeSetting: OptionSetting = enumSetting(
        "Mode",
        listOf("Avoid", "Stare"),
        default = 0,
        description = "Avoid tips your head off their eyes; Stare looks into the nearest one's",
    )
    private val rangeSetting: FloatSetting = floatSetting("Range", "Endermen further than this are ignored", 64.0f, 4.0f, 64.0f)

    override fun onEnable() {
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register

            // Nothing to do while a disguise item is worn.
            if (!LivingEntity.PLAYER_NOT_WEARING_DISGUISE_ITEM.test(player)) {
                RotationManager.removeTarget(this)
                return@register
            }

            // Compared against squared distances so no square root is needed per entity; the
            // default Range of 64 gives 4096.
            val range2 = rangeSetting.value.toDouble() * rangeSetting.value.toDouble()
            val endermen = level.entitiesForRendering()
                .filterIsInstance<Enderman>()
                .filter { it.isAlive && player.distanceToSqr(it) <= range2 }
            if (endermen.isEmpty()) {
                RotationManager.removeTarget(this)
                return@register
            }

            if (modeSetting.value == MODE_STARE) stare(player, endermen) else avoid(player, endermen)
        }
    }

    private fun avoid(player: LocalPlayer, endermen: List<Enderman>) {
        val yaw = RotationManager.getRenderYaw(player)
        var pitch = RotationManager.getRenderPitch(player)

        // Tip the pitch away, a limited number of times, until no enderman counts as looked at.
        var adjustments = 0
        // The post-increment runs only while some enderman is still looked at, so at most four
        // adjustments are made, and the view can still point at one afterwards.
        while (endermen.any { isLookingAt(player, it, yaw, pitch) } && adjustments++ < MAX_ADJUSTMENTS) {
            // For an enderman 10 blocks away, acos(1 - 0.025/10) is about 4.05°, so the step is
            // about 6.05°. Pitch moves downward while it stays within 90 and upward otherwise.
            val step = endermen.maxOf { angleToEnderman(player, it) } + ANGLE_STEP
            pitch = if (pitch + step <= 90f) pitch + step else pitch - step
        }

        // Nothing moved: no rotation is needed.
        if (pitch == RotationManager.getRenderPitch(player)) RotationManager.removeTarget(this)
        else RotationManager.updateTarget(this, yaw, pitch.coerceIn(-90f, 90f), ROTATION_PRIORITY, 180f)
    }

    private fun stare(player: LocalPlayer, endermen: List<Enderman>) {
        val target = endermen
            .filter { !it.isCreepy && hasLineOfSight(player, it) }
            .minByOrNull { player.distanceToSqr(it) }
        if (target == null) {
            RotationManager.removeTarget(this)
            return
        }

        // Aim at the eye height.
        val eye = Vec3(target.x, target.getEyeY(), target.z)
        val (yaw, pitch) = RotationMath.getAngleTo(player.eyePosition, eye)
        RotationManager.updateTarget(this, yaw, pitch, ROTATION_PRIORITY)
    }

    /** Whether the view at the given yaw and pitch points at the enderman's eyes with a clear line of sight. */
    private fun isLookingAt(player: LocalPlayer, enderman: Enderman, yaw: Float, pitch: Float): Boolean {
        val look = Entity.calculateViewVector(pitch, yaw).normalize()
        val toEnderman = Vec3(
            enderman.x - player.x,
            enderman.getEyeY() - player.eyeY,
            enderman.z - player.z,
        )
        val distance = toEnderman.length()
        if (distance < 1.0E-6) return true
        // The threshold loosens as the enderman gets nearer: at 1 block the dot product must
        // exceed 0.975, at 25 blocks 0.999. Eyes practically at the player's own eye position
        // count as looked at.
        return look.dot(toEnderman.normalize()) > 1.0 - DISTANCE_OFFSET / distance && hasLineOfSight(player, enderman)
    }

    /** The angle around the view line within which the enderman's eyes count as looked at. */
    private fun angleToEnderman(player: LocalPlayer, enderman: Enderman): Float {
        val oneAxis = Vec3(
            enderman.x - player.x,
            enderman.getEyeY() - player.eyeY,
            enderman.z - player.z,
        )
        // Clamped to at least 0.025 so the acos argument never drops below zero, and coerceIn
        // keeps it within acos's domain.
        val distance = sqrt(oneAxis.x * oneAxis.x + oneAxis.y * oneAxis.y + oneAxis.z * oneAxis.z)
            .coerceAtLeast(DISTANCE_OFFSET)
        return Math.toDegrees(kotlin.math.acos((1.0 - DISTANCE_OFFSET / distance).coerceIn(-1.0, 1.0))).toFloat()
    }

    private fun hasLineOfSight(player: LocalPlayer, entity: net.minecraft.world.entity.Entity): Boolean =
        player.hasLineOfSight(entity, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity.getEyeY())

    companion object {
        private const val ROTATION_PRIORITY = 1
        private const val DISTANCE_OFFSET = 0.025
        private const val ANGLE_STEP = 2f
        private const val MAX_ADJUSTMENTS = 4
        private const val MODE_STARE = 1
    }
}
