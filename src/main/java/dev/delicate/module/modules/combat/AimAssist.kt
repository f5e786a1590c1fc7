package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.render.RenderPhase
import dev.delicate.util.combat.TargetFinder
import dev.delicate.util.rotation.RotationMath
import kotlin.math.exp
import net.minecraft.client.player.LocalPlayer
import net.minecraft.tags.ItemTags
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3

/**
 * Eases the camera toward a player in front of you, for aiming by hand.
 *
 * It only turns the view; attacking stays entirely with the player.
 */
class AimAssist : Module(
    name = "AimAssist",
    description = "Eases your camera toward a player in front of you, for aiming by hand",
    category = ModuleCategory.COMBAT
) {
    private val range: FloatSetting = floatSetting("Range", "How far a player may be", 5f, 2f, 10f)
    private val fov: FloatSetting = floatSetting(
        "FOV", "How far off your crosshair a player may be, in degrees either way", 45f, 10f, 180f
    )

    /**
     * Rate of the exponential approach toward the wanted angles; higher
     * closes the gap faster.
     */
    private val speed: FloatSetting = floatSetting(
        "Speed", "How quickly the aim catches up; higher is snappier", 5f, 1f, 20f
    )
    private val vertical: BooleanSetting = boolSetting(
        "Vertical", "Turn up and down too, not only left and right", true
    )

    private val weaponOnly: BooleanSetting = boolSetting(
        "Weapon Only", "Only while holding a sword, axe, mace, trident or spear", true
    )
    private val onlyWhenClicking: BooleanSetting = boolSetting(
        "Only Clicking", "Only while you hold the attack button", false
    )

    /**
     * Stop easing while the crosshair is already on the target.
     */
    private val stopOnTarget: BooleanSetting = boolSetting(
        "Stop On Target", "Leave the aim alone while the crosshair is already on them", true
    )

    /**
     * Keep the chosen target while it stays valid and visible, instead of
     * picking a new one every frame.
     */
    private val sticky: BooleanSetting = boolSetting(
        "Sticky", "Stay on one player while they are in range and in the cone", true
    )
    private val invisible: BooleanSetting = boolSetting("Invisible", "Aim at invisible players too", false)
    private val throughWalls: BooleanSetting = boolSetting("Through Walls", "Aim at players you cannot see", false)

    private var target: LivingEntity? = null

    /**
     * Zero means no frame has been timed yet since enabling.
     */
    private var lastTickNanos: Long = 0

    override fun onEnable() {
        target = null
        lastTickNanos = 0L

        EventBus.register<WorldRenderEvent>(this) {
            if (it.pipeline != RenderPhase.END_MAIN) return@register
            val now = System.nanoTime()
            // The first frame after enabling yields a zero delta, so aimStep leaves the view
            // alone. Later deltas are capped at MAX_DELTA_SECONDS, so a stall cannot cause one
            // large jump.
            val seconds = if (lastTickNanos == 0L) {
                0.0
            } else {
                ((now - lastTickNanos) / 1_000_000_000.0).coerceAtMost(MAX_DELTA_SECONDS)
            }
            // This is updated before the player check, so frames without a player still advance
            // the clock.
            lastTickNanos = now
            val p = mc.player ?: return@register

            aimStep(p, seconds)
        }
    }

    override fun onDisable() {
        target = null
    }

    private fun aimStep(player: LocalPlayer, deltaSeconds: Double) {
        if (deltaSeconds <= 0.0) return
        if (mc.gui.screen() != null) return
        if (weaponOnly.value && !isHoldingWeapon(player.mainHandItem)) return
        if (onlyWhenClicking.value && !mc.options.keyAttack.isDown) return

        val enemy = findTarget(player) ?: return
        // This is an identity check, so the view stays put only while this exact entity is under
        // the crosshair.
        if (stopOnTarget.value && mc.crosshairPickEntity === enemy) return

        val eye = player.eyePosition
        // Aim at the target's x/z at your own eye height, kept 0.2 inside the
        // top and bottom of its bounding box.
        val box = enemy.boundingBox
        // For example, an eye at y 65.62 with a box from 64.0 to 65.8 is clamped to the range 64.2
        // to 65.6, giving 65.6.
        val inset = 0.2
        val point = Vec3(
            enemy.x,
            eye.y.coerceIn(box.minY + inset, box.maxY - inset),
            enemy.z
        )

        val (wantedYaw, wantedPitch) = RotationMath.getAngleTo(eye, point)

        // Exponential approach, so the easing does not depend on the frame
        // rate (within the delta cap).
        val strength = (1.0 - exp(-speed.value * deltaSeconds)).toFloat()

        // Wrapping takes the short way round. Going from yaw 170 to -170 is a turn of +20, not
        // -340.
        val yawDelta = Mth.wrapDegrees(wantedYaw - player.yRot) * strength
        val pitchDelta = if (vertical.value) (wantedPitch - player.xRot) * strength else 0f

        player.yRot += yawDelta
        // The previous-frame yaw moves by the same amount, so interpolation between the two shows
        // no backward swing.
        player.yRotO += yawDelta

        // The previous pitch moves by the change that was actually applied after clamping, not by
        // the raw pitchDelta.
        val pitch = (player.xRot + pitchDelta).coerceIn(-90f, 90f)
        player.xRotO += pitch - player.xRot
        player.xRot = pitch
    }

    private fun findTarget(player: LocalPlayer): LivingEntity? {
        val filter = TargetFinder.TargetFilter(
            range = range.value,
            players = true,
            // The filter takes the full cone width; the setting is degrees
            // either way.
            fov = fov.value * 2f,
            sort = TargetFinder.SortMode.ANGLE,
            ignoreInvisible = !invisible.value
        )

        // A sticky target is kept only while it still passes the filter and the sight check.
        // Otherwise a fresh one is picked.
        val current = target
        if (sticky.value && current != null &&
            TargetFinder.isValidTarget(current, filter) && canSee(player, current)
        ) {
            return current
        }

        // Only the best pick by angle is sight-checked. If it is hidden, nothing is aimed at this
        // frame and the stored target is cleared.
        val chosen = TargetFinder.findTarget(filter)?.takeIf { canSee(player, it) }
        target = chosen
        return chosen
    }

    private fun canSee(player: LocalPlayer, entity: LivingEntity): Boolean =
        throughWalls.value || player.hasLineOfSight(entity)

    private fun isHoldingWeapon(stack: ItemStack): Boolean =
        stack.`is`(ItemTags.SWORDS) || stack.`is`(ItemTags.AXES) || stack.`is`(ItemTags.SPEARS) ||
            stack.`is`(Items.MACE) || stack.`is`(Items.TRIDENT)

    companion object {
        // This caps the frame delta in seconds, so one step turns at most 1 - e^(-Speed*0.1) of
        // the gap.
        private const val MAX_DELTA_SECONDS = 0.1
    }
}
