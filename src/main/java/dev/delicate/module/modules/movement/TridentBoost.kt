package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.TridentItem
import net.minecraft.world.item.enchantment.EnchantmentHelper

/**
 * Riptide tridents launch further (Boost is not Grim). Auto Release lets go
 * of a charged riptide trident by itself; with Pitch Lock the trident is
 * charged and launched at a set pitch while the yaw follows the camera.
 */
class TridentBoost : Module(
    name = "TridentBoost",
    description = "Riptide tridents launch further (Boost is not Grim), let go by themselves and fly at a set pitch",
    category = Category.MOVEMENT
) {

    private val boost = float("Boost", "How many times the riptide launch to fly. 1 is vanilla (not Grim above 1)", 2f, 1f, 5f)

    private val autoRelease = bool("Auto Release", "Let go of a riptide trident the moment it is charged", false)

    private val pitchLock = bool(
        "Pitch Lock",
        "Charge and launch at a set pitch whatever you look at; the server and your screen agree (Grim-safe)",
        false
    ).visibleWhen { autoRelease.value }

    private val pitch = float("Pitch", "Launch pitch. Negative climbs", -15f, -90f, 90f)
        .visibleWhen { autoRelease.value && pitchLock.value }

    /** Whether the current riptide spin has already been boosted. */
    private var boosted = false

    override fun onEnable() {
        boosted = false
        cameraYaw = Float.NaN

        onEvent<MovementInputEvent> {
            mc.player?.let { cameraYaw = RotationManager.cameraYaw(it) }
        }

        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent

            if (locking()) cycle(player) else if (autoRelease.value) releaseCharged(player)

            // A riptide launch is a pose; anything else means the previous
            // boost ended and a fresh one is owed at the next start.
            if (!player.isAutoSpinAttack) {
                boosted = false
                return@onEvent
            }
            if (boosted) return@onEvent
            boosted = true

            if (boost.value > 1f) {
                player.deltaMovement = player.deltaMovement.scale(boost.value.toDouble())
            }
        }
    }

    private fun locking() = autoRelease.value && pitchLock.value

    /**
     * Whether using [hand] is left to the pitch lock, which charges and
     * releases the riptide trident itself.
     */
    fun holdsBack(player: Player, hand: InteractionHand): Boolean =
        enabled && locking() && player == mc.player && riptide(player, hand)

    /**
     * Drives the riptide while pitch-locked: faces the camera yaw at the set
     * pitch, then charges and releases once the rotation has settled.
     */
    private fun cycle(player: LocalPlayer) {
        val hand = InteractionHand.entries.firstOrNull { riptide(player, it) }
        val wanted = hand != null && mc.options.keyUse.isDown
            && player.isInWaterOrRain && !player.isPassenger
        val charging = player.isUsingItem && player.useItem.item is TridentItem

        // Nothing to charge or release and not spinning: give the rotation back.
        if (!wanted && !charging && !player.isAutoSpinAttack) {
            RotationManager.withdraw(this)
            return
        }

        val yaw = if (cameraYaw.isNaN()) player.yRot else cameraYaw
        RotationManager.submit(this, yaw, pitch.value, 2, 180f, true)

        // Use the item only once the rotation has settled.
        if (!RotationManager.isSettled(this)) return

        val gameMode = mc.gameMode ?: return
        if (charging) {
            if (player.ticksUsingItem >= CHARGE_TICKS) gameMode.releaseUsingItem(player)
        } else if (wanted && !player.isAutoSpinAttack) {
            gameMode.useItem(player, hand!!)
        }
    }

    /** Releases a charging riptide trident once it has charged long enough. */
    private fun releaseCharged(player: LocalPlayer) {
        val stack = player.useItem
        if (!player.isUsingItem || stack.item !is TridentItem
            || !player.isInWaterOrRain || player.isPassenger
        ) return

        // Only tridents that actually have riptide.
        if (EnchantmentHelper.getTridentSpinAttackStrength(stack, player) <= 0f) return
        if (player.ticksUsingItem >= CHARGE_TICKS) mc.gameMode?.releaseUsingItem(player)
    }

    /** Whether the item in [hand] is a riptide trident. */
    private fun riptide(player: Player, hand: InteractionHand): Boolean {
        val stack = player.getItemInHand(hand)
        return stack.item is TridentItem
            && EnchantmentHelper.getTridentSpinAttackStrength(stack, player) > 0f
    }

    /** The camera's yaw, captured on each movement-input event; NaN until the first one. */
    private var cameraYaw = Float.NaN

    override fun onDisable() {
        RotationManager.withdraw(this)
    }

    private companion object {
        /** Ticks a riptide trident is charged before it is released. */
        const val CHARGE_TICKS = 10
    }
}
