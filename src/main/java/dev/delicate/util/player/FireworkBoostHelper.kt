package dev.delicate.util.player

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.mixin.accessor.FireworkRocketAccessor
import net.minecraft.client.Minecraft
import net.minecraft.client.multiplayer.MultiPlayerGameMode
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.projectile.FireworkRocketEntity
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.Fireworks
import kotlin.math.max

/** Firework-rocket glide boosting: elytra checks, double-jump start, and rocket selection. */
object FireworkBoostHelper {

    private val mc get() = Minecraft.getInstance()

    private const val TICKS_PER_DURATION = 10
    private const val BASE_TICKS = 5

    fun canGlide(player: LocalPlayer): Boolean =
        LivingEntity.canGlideUsing(player.getItemBySlot(EquipmentSlot.CHEST), EquipmentSlot.CHEST)

    fun getDurabilityLeft(player: LocalPlayer): Int {
        val chestplate = player.getItemBySlot(EquipmentSlot.CHEST)
        // A chest item with no durability, including an empty slot, reports Int.MAX_VALUE so a
        // remaining-durability threshold never treats it as worn out.
        return if (chestplate.maxDamage <= 0) Int.MAX_VALUE
        else chestplate.maxDamage - chestplate.damageValue
    }

    fun canStartFlying(player: LocalPlayer): Boolean {
        // Gliding can't begin on the ground, in water or on a ladder or vine, or while already
        // gliding.
        if (player.onGround()) return false
        if (player.isInWater) return false
        if (player.onClimbable()) return false
        return !player.isFallFlying
    }

    fun startFallFlying(player: LocalPlayer) {
        // This only asks the server to start gliding and doesn't change local state. Callers
        // should check canStartFlying and canGlide first.
        player.connection.send(
            ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_FALL_FLYING),
        )
    }

    /**
     * Search radius for finding attached fireworks.
     */
    private const val SEARCH_RADIUS = 3.0

    fun hasAttachedFirework(player: LocalPlayer): Boolean =
        player.level().getEntitiesOfClass(FireworkRocketEntity::class.java, player.boundingBox.inflate(SEARCH_RADIUS))
            .any { it.isAlive && (it as FireworkRocketAccessor).attachedToEntity == player }

    fun getBoostTicksLeft(player: LocalPlayer): Int {
        // With several attached rockets the longest remaining one wins. With none the result is 0.
        var remaining = 0
        for (firework in player.level().getEntitiesOfClass(FireworkRocketEntity::class.java, player.boundingBox.inflate(SEARCH_RADIUS))) {
            val accessor = firework as FireworkRocketAccessor
            if (!firework.isAlive || accessor.attachedToEntity != player) continue
            // A rocket with no fireworks component is treated as flight duration 1.
            val flightDuration = firework.item.get(DataComponents.FIREWORKS)?.flightDuration() ?: 1
            // For example, flight duration 1 and life 8 give 10 * (1 + 1) + 5 - 8 = 17 ticks.
            remaining = max(remaining, TICKS_PER_DURATION * (flightDuration + 1) + BASE_TICKS - accessor.life)
        }
        // A rocket past its estimate would give a negative value, so this clamps it to 0.
        return remaining.coerceAtLeast(0)
    }

    fun findFireworkSlot(player: LocalPlayer): Int {
        // Only hotbar slots 0–8 are searched. The result is -1 when none holds a rocket.
        for (slot in 0 until 9) {
            if (player.inventory.getItem(slot).item === Items.FIREWORK_ROCKET) return slot
        }
        return -1
    }

    fun tryBoost(player: LocalPlayer, offhandFirst: Boolean, useSlotChecks: Boolean): Boolean {
        val im = mc.gameMode ?: return false
        // With offhandFirst an offhand rocket is used before the hotbar. Otherwise the offhand is
        // only the fallback when the hotbar has none.
        if (offhandFirst) {
            if (player.offhandItem.item === Items.FIREWORK_ROCKET) {
                im.useItem(player, InteractionHand.OFF_HAND)
                return true
            }
        }
        val slot = findFireworkSlot(player)
        if (slot == -1) {
            if (player.offhandItem.item === Items.FIREWORK_ROCKET) {
                im.useItem(player, InteractionHand.OFF_HAND)
                return true
            }
            return false
        }
        val action: () -> Unit = { useRocketInMainHand(im, player) }
        // Returns true whichever HotbarSwitcher path runs, without knowing whether it actually ran
        // the action.
        if (useSlotChecks) HotbarSwitcher.runInSlotChecked(slot, action) else HotbarSwitcher.runWithSlot(slot, action)
        return true
    }

    private fun useRocketInMainHand(im: MultiPlayerGameMode, player: LocalPlayer) {
        im.useItem(player, InteractionHand.MAIN_HAND)
    }

    /**
     * Jump latch: while armed and the player can start gliding, jump is held off if the event is
     * locked and otherwise pressed once, after which the latch disarms. It also disarms as soon as
     * the player can no longer start gliding.
     */
    class BoostTrigger {
        private var armed = false

        fun arm() { armed = true }
        fun disarm() { armed = false }

        fun onUseEvent(event: MovementInputEvent, player: LocalPlayer) {
            if (!armed) return
            if (canStartFlying(player) && canGlide(player)) {
                if (event.isLocked) {
                    // While locked, jump is held off and the latch stays armed, so the single
                    // press happens on a later unlocked event.
                    event.isJumping = false
                } else {
                    event.isJumping = true
                    // Disarming after one press keeps it to a single jump.
                    armed = false
                }
            } else {
                armed = false
            }
        }
    }
}
