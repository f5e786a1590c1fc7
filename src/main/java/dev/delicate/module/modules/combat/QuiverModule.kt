package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.BowItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents

/**
 * Switches to a bow from the hotbar and shoots straight up so a beneficial
 * tipped arrow lands back on you.
 *
 * The shot runs in three steps: aim straight up, start drawing, and release
 * once the bow has been drawn for the configured number of ticks.
 */
class QuiverModule : Module(
    name = "Quiver",
    description = "Shoots your beneficial tipped arrows up so they land on you",
    category = ModuleCategory.COMBAT
) {

    /** Ticks to hold the bow drawn before releasing. */
    private val chargeSetting = intSetting("Charge", "Ticks to draw; a light shot comes straight back down", 3, 3, 10)

    /**
     * Cooldown is measured in wall-clock milliseconds, not ticks. lastShotTime starts at 0, so the
     * first shot after loading is never held back.
     */
    private val cooldownSetting = intSetting("Cooldown", "Seconds between arrows", 2, 1, 20)

    private val onlyStandingSetting = boolSetting(
        "Only Standing",
        "Only shoot while standing still, or the arrow misses you",
        true,
    )

    private val automaticSetting = boolSetting(
        "Automatic",
        "Keep shooting while there is a helpful arrow you lack; off shoots one and turns off",
        true,
    )

    /**
     * The states cycle IDLE, then AIMING, then DRAWING, then back to IDLE. Every abort goes
     * through resetToIdle, which returns to IDLE.
     */
    private enum class ShootState { IDLE, AIMING, DRAWING }

    private var state = ShootState.IDLE
    private var aimTicks = 0
    private var lastShotTime = 0L

    override fun onEnable() {
        state = ShootState.IDLE
        onEvent<MinecraftUpdateEvent> { onUpdate(it) }
    }

    override fun onDisable() = resetToIdle()

    /**
     * This does not call EventBus. It ends the current shot and drops the slot and aim requests,
     * so the next update starts again from IDLE.
     */
    private fun resetToIdle() {
        // never leave the use key held down when we stop
        if (state == ShootState.DRAWING) mc.options.keyUse.isDown = false
        state = ShootState.IDLE
        aimTicks = 0
        HotbarSwitcher.removeRequest(this)
        RotationManager.removeTarget(this)
    }

    /** A tipped arrow is worth shooting if none of its effects is harmful and at least one is an effect you lack. */
    private fun isNeededArrow(stack: ItemStack, player: Player): Boolean {
        if (!stack.`is`(Items.TIPPED_ARROW)) return false
        val contents = stack.get(DataComponents.POTION_CONTENTS) ?: return false
        val effects = contents.allEffects.toList()
        if (effects.isEmpty()) return false
        if (effects.any { it.effect.value().category == MobEffectCategory.HARMFUL }) return false
        return effects.any { !player.hasEffect(it.effect) }
    }

    private fun isBow(stack: ItemStack) = stack.item is BowItem

    private fun onUpdate(event: MinecraftUpdateEvent) {
        // With no player or game mode, any shot in progress is dropped, which also lets go of the
        // use key.
        val player = event.client.player ?: return resetToIdle()
        val gameMode = event.client.gameMode ?: return resetToIdle()
        val bowSlot = HotbarSwitcher.findHotbarSlotWhere { isBow(it) }

        when (state) {
            ShootState.IDLE -> {
                if (bowSlot == -1) return
                // With Cooldown 2, a new shot may start only 2000 ms after the last release.
                if (System.currentTimeMillis() - lastShotTime < cooldownSetting.value * 1000L) return
                if (onlyStandingSetting.value &&
                    player.deltaMovement.horizontalDistanceSqr() > STILL_SPEED_SQR) return

                // This checks the arrow the bow would actually fire, which need not be tipped;
                // isNeededArrow turns those down.
                val heldArrow = player.getProjectile(player.inventory.getItem(bowSlot))
                if (!isNeededArrow(heldArrow, player)) {
                    if (!automaticSetting.value) disable()
                    return
                }

                HotbarSwitcher.requestSlot(this, bowSlot, SWITCH_TICKS)
                state = ShootState.AIMING
                aimTicks = 0
            }

            ShootState.AIMING -> {
                // aim straight up, keeping the current yaw
                RotationManager.updateTarget(this, player.yRot, -90f, AIM_TIMEOUT_TICKS)

                // After MAX_AIM_TICKS ticks without both the bow in hand and a stable aim, the
                // shot is dropped. lastShotTime is unchanged, so IDLE may retry on the next tick.
                aimTicks++
                if (aimTicks > MAX_AIM_TICKS) { resetToIdle(); return }

                // only start drawing once the bow is in hand and the aim has
                // settled, so the arrow goes where the crosshair is
                if (player.inventory.selectedSlot == bowSlot &&
                    RotationManager.isStableFor(this)) {
                    // useItem starts the draw, and holding the use key keeps it going across
                    // ticks. The key must be let go in resetToIdle.
                    gameMode.useItem(player, InteractionHand.MAIN_HAND)
                    event.client.options.keyUse.isDown = true
                    state = ShootState.DRAWING
                    aimTicks = 0
                }
            }

            ShootState.DRAWING -> {
                // keep the aim steady while the bow draws
                RotationManager.updateTarget(this, player.yRot, -90f, AIM_TIMEOUT_TICKS)
                // If the draw stopped early, for example because the slot changed, the shot is
                // given up.
                if (!player.isUsingItem) { resetToIdle(); return }

                // With Charge 3, the release happens on the third DRAWING tick.
                aimTicks++
                if (aimTicks < chargeSetting.value) return

                gameMode.releaseUsingItem(player)
                lastShotTime = System.currentTimeMillis()
                resetToIdle()

                if (!automaticSetting.value) disable()
            }
        }
    }

    private companion object {
        const val SWITCH_TICKS = 30
        // ticks the aim request is held
        const val AIM_TIMEOUT_TICKS = 60
        // give up aiming after this many ticks
        const val MAX_AIM_TICKS = 20
        // 0.05 blocks per tick, squared
        const val STILL_SPEED_SQR = 0.0025
    }
}
