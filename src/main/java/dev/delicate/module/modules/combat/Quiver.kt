package dev.delicate.module.modules.combat

import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.rotation.RotationManager
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffectCategory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.BowItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Shoots helpful tipped arrows up in the air so they fall onto you.
 *
 * Turns straight up, draws the bow for a few ticks, then releases - a light
 * draw fires the arrow almost vertically, so it comes back down on the player.
 * With automatic on it repeats after the delay while a worthwhile arrow is
 * available; with it off it fires one and disables.
 *
 * An arrow is worthwhile when it carries a beneficial effect the player does
 * not already have. Arrows with any harmful effect are left alone.
 *
 * Needs a bow in the hotbar.
 */
class Quiver : Module("Quiver", "Shoots your beneficial tipped arrows up so they land on you", Category.COMBAT) {
    private val chargeTicks = int("Charge", "Ticks to draw; a light shot comes straight back down", 3, 3, 10)
    private val cooldown = int("Cooldown", "Seconds between arrows", 2, 1, 20)
    private val onlyStill =
        bool(
            "Only Standing",
            "Only shoot while standing still, or the arrow misses you",
            true,
        )
    private val auto =
        bool(
            "Automatic",
            "Keep shooting while there is a helpful arrow you lack; off shoots one and turns off",
            true,
        )

    private enum class Stage { IDLE, AIMING, DRAWING }

    private var stage = Stage.IDLE
    private var stageTicks = 0
    private var lastShot = 0L

    override fun onEnable() {
        stage = Stage.IDLE
        onEvent<PreTickEvent> { event ->
            val player = event.mc.player ?: return@onEvent stop()
            val gameMode = event.mc.gameMode ?: return@onEvent stop()
            val bowSlot = InventoryManager.findHotbarSlot { it.item is BowItem }

            when (stage) {
                Stage.IDLE -> {
                    if (bowSlot == -1) return@onEvent
                    // Cooldown 2 means at least 2000 ms after the last release.
                    if (System.currentTimeMillis() - lastShot < cooldown.value.toLong() * 1000) return@onEvent
                    if (onlyStill.value && player.deltaMovement.horizontalDistanceSqr() > STILL_SPEED_SQR) return@onEvent

                    // Checks the arrow this bow would actually fire, so the test matches what gets
                    // shot.
                    val arrow = player.getProjectile(player.inventory.getItem(bowSlot))
                    if (!worthShooting(arrow, player)) {
                        // With Automatic off, having nothing worth shooting turns the module off
                        // without firing.
                        if (!auto.value) disable()
                        return@onEvent
                    }
                    InventoryManager.requestSlot(this, bowSlot, SLOT_PRIORITY)
                    stage = Stage.AIMING
                    stageTicks = 0
                }
                Stage.AIMING -> {
                    // Look straight up so the arrow falls back onto the player.
                    RotationManager.submit(this, player.yRot, -90f, ROTATION_PRIORITY, instant = true)
                    // Aiming gives up after 20 ticks if the slot switch or rotation never settles,
                    // handing back the slot and rotation.
                    if (++stageTicks > AIM_TIMEOUT) return@onEvent stop()
                    if (player.inventory.selectedSlot == bowSlot && RotationManager.isSettled(this)) {
                        gameMode.useItem(player, InteractionHand.MAIN_HAND)
                        // Holding the use key keeps the bow drawn on the following ticks; stop()
                        // lets it go.
                        event.mc.options.keyUse.isDown = true
                        stage = Stage.DRAWING
                        stageTicks = 0
                    }
                }
                Stage.DRAWING -> {
                    RotationManager.submit(this, player.yRot, -90f, ROTATION_PRIORITY, instant = true)
                    // If the draw was interrupted, reset rather than release.
                    if (!player.isUsingItem) return@onEvent stop()
                    // With Charge at 3, the arrow is released on the third drawing tick.
                    if (++stageTicks < chargeTicks.value) return@onEvent

                    gameMode.releaseUsingItem(player)
                    lastShot = System.currentTimeMillis()
                    stop()
                    if (!auto.value) disable()
                }
            }
        }
    }

    override fun onDisable() = stop()

    private fun stop() {
        // Only the drawing stage holds the use key down, so releasing it in other stages would
        // cancel a use key the player is holding.
        if (stage == Stage.DRAWING) mc.options.keyUse.isDown = false
        stage = Stage.IDLE
        stageTicks = 0
        InventoryManager.releaseSlot(this)
        RotationManager.withdraw(this)
    }

    /** True when the resolved projectile stack is a tipped arrow with a benefit the player lacks. */
    private fun worthShooting(
        arrow: ItemStack,
        player: Player,
    ): Boolean {
        if (!arrow.`is`(Items.TIPPED_ARROW)) return false
        val contents = arrow.get(DataComponents.POTION_CONTENTS) ?: return false
        val effects = contents.allEffects.toList()
        if (effects.isEmpty()) return false
        // Never shoot harm onto yourself.
        if (effects.any { it.effect.value().category == MobEffectCategory.HARMFUL }) return false
        // One missing effect is enough, even if the arrow's other effects are already active.
        return effects.any { !player.hasEffect(it.effect) }
    }

    private companion object {
        const val SLOT_PRIORITY = 30

        const val ROTATION_PRIORITY = 60
        const val AIM_TIMEOUT = 20
        /**
         * Squared horizontal speed per tick; 0.0025 is 0.05 blocks per tick.
         */
        const val STILL_SPEED_SQR = 0.0025
    }
}
