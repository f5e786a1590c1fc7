/*
 * Each update tick, picks the closest entity within the range setting that isMountable accepts and
 * that has no passengers, and hands it to an EntityAim whose callback sends a main-hand interact
 * and restarts the stopwatch. While the player is a passenger or, with the pause setting on, holds
 * sneak, the aim is reset and no search runs. A new target is searched only when trackTarget
 * returns false and the stopwatch has passed the delay setting; onDisable resets the aim.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.EntityAim
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.animal.camel.Camel
import net.minecraft.world.entity.animal.equine.AbstractHorse
import net.minecraft.world.entity.animal.equine.Llama
import net.minecraft.world.entity.animal.pig.Pig
import net.minecraft.world.entity.monster.Strider
import net.minecraft.world.entity.vehicle.boat.AbstractBoat
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart
import net.minecraft.world.phys.EntityHitResult

/**
 * Mounts the nearest eligible rideable within range — boats, minecarts, tamed
 * horses/llamas/camels, and saddled pigs/striders. Stays off while the player
 * is already riding or, if set, holding sneak.
 */
class AutoMount : Module(
    name = "AutoMount",
    description = "Mounts the nearest boat, minecart, horse, pig or strider",
    category = ModuleCategory.PLAYER,
) {
    private val mountBoats = boolSetting("Boats", "Mount boats and rafts", true)
    private val mountMinecarts = boolSetting("Minecarts", "Mount minecarts", false)
    private val mountHorses = boolSetting("Horses", "Mount tame horses, donkeys, mules, camels and llamas", true)
    private val mountPigs = boolSetting("Pigs", "Mount saddled pigs and striders", false)
    /**
     * Range is capped at 3 and squared once per tick in onTick, so the default 3 gives a bound of
     * 9.0.
     */
    private val range = floatSetting("Range", "How far to reach", 3f, 1f, 3f)
    private val delay = intSetting("Delay", "Milliseconds between attempts", 500, 50, 3000)
    private val pauseOnSneak = boolSetting("Pause On Sneak", "Stay off while you hold sneak", true)

    /**
     * Restarted by interactWith; onTick searches for a new target only after it has run past the
     * delay setting.
     */
    private val timer = Stopwatch()
    private val targeter = EntityAim(this)

    override fun onEnable() {
        onEvent<MinecraftUpdateEvent> { onTick(it) }
    }

    override fun onDisable() {
        targeter.reset()
    }

    /**
     * `when` takes the first matching branch, so Llama and Camel are decided here, before the
     * AbstractHorse case, and carry their own baby check.
     */
    private fun isMountable(entity: Entity): Boolean = when (entity) {
        is AbstractBoat -> mountBoats.value
        is AbstractMinecart -> mountMinecarts.value && entity.isRideable()
        is Llama -> mountHorses.value && entity.isTamed() && !entity.isBaby()
        is Camel -> mountHorses.value && entity.isTamed() && !entity.isBaby()
        is AbstractHorse -> mountHorses.value && entity.isTamed() && !entity.isBaby()
        is Pig -> mountPigs.value && entity.isSaddled()
        is Strider -> mountPigs.value && entity.isSaddled()
        else -> false
    }

    /**
     * An entity that already carries any passenger is skipped, so an occupied boat or a ridden
     * horse is never picked.
     */
    private fun isValidMount(entity: Entity): Boolean = isMountable(entity) && entity.passengers.isEmpty()

    private fun interactWith(player: LocalPlayer, entity: Entity) {
        mc.gameMode?.interact(player, entity, EntityHitResult(entity), InteractionHand.MAIN_HAND)
        timer.reset()
    }

    private fun onTick(event: MinecraftUpdateEvent) {
        val player = mc.player ?: return
        val level = mc.level ?: return

        if (player.isPassenger || (pauseOnSneak.value && player.isShiftKeyDown)) {
            targeter.reset()
            return
        }

        // Squared distances avoid a square root per entity; range 2.5 gives rangeSq 6.25.
        val rangeSq = range.value.toDouble() * range.value
        // The tracker is checked first every tick; when it returns true the rest is skipped, so no
        // new target is chosen that tick.
        if (targeter.trackTarget(player, rangeSq, ::isValidMount, { interactWith(player, it) })) return
        if (!timer.hasElapsed(delay.value)) return

        // Of all loaded entities but the player, the valid mount with the smallest squared
        // distance wins, ties going to the first one met; an empty result ends the tick.
        val target = level.entitiesForRendering()
            .asSequence()
            .filter { it !== player && isValidMount(it) && player.distanceToSqr(it) <= rangeSq }
            .minByOrNull { player.distanceToSqr(it) } ?: return

        targeter.setTarget(target)
    }
}
