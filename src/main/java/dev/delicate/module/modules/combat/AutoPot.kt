package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.effect.MobEffects
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

class AutoPot : Module(
    name = "AutoPot",
    description = "Throws splash healing potions when your health drops",
    category = ModuleCategory.COMBAT,
) {
    val health = floatSetting("Health", "Throw at or below this health", 12f, 1f, 19f)
    val throwDelay = intSetting("Delay", "Milliseconds between throws", 800, 0, 4000)
    val requireGround = boolSetting("Require Ground", "Only throw with both feet down", true)
    val maxFall = floatSetting("Max Fall", "Skip while falling further than this", 1f, 0f, 10f)
    val pauseUse = boolSetting("Pause Use", "Do not interrupt an item you are already using", true)

    private val throwTimer = Stopwatch()

    override fun onEnable() {
        throwTimer.reset()
        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            val player = event.client.player ?: return@register
            if (player.health > health.value || player.isDeadOrDying) {
                resetRotation()
            } else {
                if (requireGround.value && !player.onGround()) {
                    resetRotation()
                    return@register
                }

                if (player.fallDistance > maxFall.value) {
                    resetRotation()
                    return@register
                }

                if (pauseUse.value && player.isUsingItem) {
                    return@register
                }

                val potSlot = findBestSlot(player)
                if (potSlot < 0) {
                    resetRotation()
                    return@register
                }

                RotationManager.updateTarget(
                    module = this,
                    yaw = player.yRot,
                    pitch = 90f,
                    timeoutTicks = rotationTimeout,
                    turnSpeed = rotationSpeed,
                )

                if (!throwTimer.hasElapsed(throwDelay.value)) {
                    return@register
                }

                if (!RotationManager.isStableFor(this)) {
                    return@register
                }

                HotbarSwitcher.runInSlotDefault(potSlot) {
                    useSplashPotion(event, player)
                }

                throwTimer.reset()
            }
        }
    }

    private fun useSplashPotion(
        event: dev.delicate.event.events.MinecraftUpdateEvent,
        player: net.minecraft.client.player.LocalPlayer,
    ) {
        event.client.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
    }

    override fun onDisable() {
        resetRotation()
    }

    private fun resetRotation() {
        RotationManager.removeTarget(this)
    }

    private fun findBestSlot(player: LocalPlayer): Int {
        var bestSlot = -1
        var bestStrength = -1

        for (slot in 0 until 9) {
            val stack = player.inventory.getItem(slot)
            val strength = getPotionStrength(stack)
            if (strength > bestStrength) {
                bestStrength = strength
                bestSlot = slot
            }
        }

        return bestSlot
    }

    private fun getPotionStrength(stack: ItemStack): Int {
        if (stack.isEmpty || !stack.`is`(Items.SPLASH_POTION)) return -1

        val contents = stack.get(DataComponents.POTION_CONTENTS) ?: return -1
        var best = -1

        for (effect in contents.allEffects) {
            if (effect.effect.value() == MobEffects.INSTANT_HEALTH.value() && effect.amplifier > best) {
                best = effect.amplifier
            }
        }

        return best
    }

    private companion object {
        const val rotationTimeout = 40
        const val rotationSpeed = 180f
    }
}
