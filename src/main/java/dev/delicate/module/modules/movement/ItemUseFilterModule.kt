package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.TridentItem
import net.minecraft.world.item.enchantment.EnchantmentHelper

/**
 * TridentBoost — tridentele riptide te lansează mai departe (`Boost`), se eliberează
 * singure când sunt încărcate (`Auto Release`) și pot lansa la un pitch ales (`Pitch Lock`).
 */
class ItemUseFilterModule : Module(
    "TridentBoost", "Riptide tridents launch further (Boost is not Grim), let go by themselves and fly at a set pitch",
    ModuleCategory.MOVEMENT
) {

    private val boost: FloatSetting = floatSetting(
        "Boost", "How many times the riptide launch to fly. 1 is vanilla (not Grim above 1)", 2f, 1f, 5f
    )

    private val autoRelease: BooleanSetting = boolSetting(
        "Auto Release", "Let go of a riptide trident the moment it is charged", false
    )

    private val pitchLock: BooleanSetting = boolSetting(
        "Pitch Lock", "Charge and launch at a set pitch whatever you look at; the server and your screen agree (Grim-safe)", false
    ).visibleIf { autoRelease.value }

    private val pitch: FloatSetting = floatSetting(
        "Pitch", "Launch pitch. Negative climbs", -15f, -90f, 90f
    ).visibleIf { autoRelease.value && pitchLock.value }

    private var releasing = false
    private var savedYaw = Float.NaN

    override fun onEnable() {
        releasing = false
        savedYaw = Float.NaN
        EventBus.register<MovementInputEvent>(owner = this, priority = 0) { captureYaw(it) }
        EventBus.register<MinecraftUpdateEvent>(owner = this, priority = 0) { onTick(it) }
    }

    /**
     * Adevărat când modulul e pornit, Pitch Lock e activ, jucătorul e cel local și ține
     * un trident riptide în mâna dată.
     */
    fun isRiptideReady(player: Player, hand: InteractionHand): Boolean =
        isEnabled && isPitchLockActive && player === mc.player && isRiptideTrident(player, hand)

    /**
     * Încarcă tridentul riptide din mână (click dreapta ținut în apă/ploaie) la pitch-ul
     * ales și îl eliberează după 10 tick-uri de încărcare.
     */
    private fun handleCharging(player: LocalPlayer) {
        val hand = InteractionHand.entries.firstOrNull { isRiptideTrident(player, it) }
        val shouldCharge = hand != null && mc.options.keyUse.isDown &&
            player.isInWaterOrRain && !player.isPassenger
        val usingTrident = player.isUsingItem && player.useItem.item is TridentItem &&
            EnchantmentHelper.getTridentSpinAttackStrength(player.useItem, player) > 0f &&
            player.isInWaterOrRain

        if (!shouldCharge && !usingTrident && !player.isAutoSpinAttack) {
            RotationManager.removeTarget(this)
            return
        }

        val yaw = if (savedYaw.isNaN()) player.yRot else savedYaw
        RotationManager.updateTarget(this, yaw, pitch.value, priority = 2, turnSpeed = 180f, smooth = true)
        if (!RotationManager.isStableFor(this)) return

        val controller = mc.gameMode ?: return
        when {
            usingTrident -> if (player.ticksUsingItem >= USE_TICKS_BEFORE_RELEASE)
                controller.releaseUsingItem(player)

            shouldCharge && !player.isAutoSpinAttack -> controller.useItem(player, hand!!)
        }
    }

    private fun releaseWhenCharged(player: LocalPlayer) {
        val stack = player.useItem
        if (!player.isUsingItem || stack.item !is TridentItem) return
        if (!player.isInWaterOrRain || player.isPassenger) return

        if (EnchantmentHelper.getTridentSpinAttackStrength(stack, player) <= 0f) return

        if (player.ticksUsingItem >= USE_TICKS_BEFORE_RELEASE) {
            mc.gameMode?.releaseUsingItem(player)
        }
    }

    private fun isRiptideTrident(player: Player, hand: InteractionHand): Boolean {
        val stack = player.getItemInHand(hand)
        return stack.item is TridentItem &&
            EnchantmentHelper.getTridentSpinAttackStrength(stack, player) > 0
    }

    override fun onDisable() {
        RotationManager.removeTarget(this)
    }

    private fun captureYaw(e: MovementInputEvent) {
        // Reține yaw-ul de randare pentru lansarea cu Pitch Lock.
        mc.player?.let { savedYaw = RotationManager.getRenderYaw(it) }
    }

    private val isPitchLockActive: Boolean get() = autoRelease.value && pitchLock.value

    private fun onTick(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return

        // Auto Release singur are nevoie doar de momentul eliberării, nu de un pitch fixat.
        if (isPitchLockActive) handleCharging(player) else if (autoRelease.value) releaseWhenCharged(player)

        if (!player.isAutoSpinAttack) {
            releasing = false
            return
        }
        if (releasing) return
        releasing = true

        if (boost.value > 1f) {
            player.deltaMovement = player.deltaMovement.scale(boost.value.toDouble())
        }
    }

    private companion object {
        const val USE_TICKS_BEFORE_RELEASE = 10
    }
}
