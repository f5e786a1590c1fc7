/*
 * Automatically feeds breeding food to nearby adult animals, driven by each game update event.
 * Each tick either continues with the pending target, aiming at it until the rotation settles and
 * then interacting with a hotbar food item, or, once the delay has elapsed, picks a new target
 * from in-range animals grouped by entity type. The fields target, attempts and foodSlot carry
 * this state between ticks, and reset clears it and releases the rotation. The timer restarts only
 * after an interaction is sent.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import dev.delicate.util.rotation.RotationMath
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.animal.Animal
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.Vec3
import kotlin.math.pow

class AutoBreed : Module(
    name = "AutoBreed",
    description = "Legit automatic breeding for survival servers",
    category = ModuleCategory.PLAYER,
) {
    val breedingRange = floatSetting("Range", "Breeding range", 4.5f, 1.0f, 6.0f)
    val delay = intSetting("Delay", "Delay (ms)", 700, 100, 3000)
    /**
     * A type with this many or more animals in range is skipped entirely; with the default 12, a
     * group of 12 is not bred.
     */
    val maxPerType = intSetting("Max Per Type", "Max animals per type", 12, 2, 50)

    private val timer = Stopwatch()
    private var target: Animal? = null
    private var foodSlot = 0
    private var attempts = 0

    private companion object {
        const val MAX_ATTEMPTS = 20
    }

    override fun onEnable() {
        target = null
        attempts = 0
        onEvent<MinecraftUpdateEvent> { onUpdate() }
    }

    override fun onDisable() {
        target = null
        attempts = 0
        RotationManager.removeTarget(this)
    }

    private fun onUpdate() {
        val player = mc.player ?: return
        val level = mc.level ?: return
        // Distances are compared squared, so the default 4.5 becomes 20.25.
        val rangeSq = breedingRange.value.toDouble().pow(2.0)

        val current = target
        // A false result means the target was dropped, so a new search may still run this same
        // tick.
        if (current != null && tryBreed(player, current, rangeSq)) return

        if (!timer.hasElapsed(delay.value)) return

        val candidates = level.entitiesForRendering()
            .filterIsInstance<Animal>()
            .filter { it.isAlive }
            .filter { player.distanceToSqr(it) <= rangeSq }
            .groupBy { it.type }

        for ((_, group) in candidates) {
            // The count includes babies and animals already in love.
            if (group.size >= maxPerType.value) continue
            val adults = group.filter { !it.isBaby }
            if (adults.size < 2) continue

            // If every adult is already in love, this type is skipped.
            val best = adults.firstOrNull { !it.isInLove } ?: continue
            // foodSlot is assigned only when some hotbar item is food for this animal; otherwise
            // the next type is tried.
            foodSlot = findFoodSlot(best) ?: continue

            target = best
            attempts = 0
            aimAt(player, best)
            return
        }
    }

    private fun tryBreed(player: LocalPlayer, animal: Animal, rangeSq: Double): Boolean {
        if (!animal.isAlive || animal.isInLove || player.distanceToSqr(animal) > rangeSq) {
            reset()
            return false
        }
        // Ticks spent waiting for the rotation also count, so a target is abandoned after about 20
        // unsettled ticks.
        attempts++
        if (attempts > MAX_ATTEMPTS) {
            reset()
            return false
        }
        aimAt(player, animal)
        // Keep the target until the rotation has settled on it
        if (!RotationManager.isStableFor(this)) return true
        HotbarSwitcher.runWithSlot(foodSlot) { sendInteract(player, animal) }
        reset()
        timer.reset()
        return true
    }

    private fun reset() {
        target = null
        attempts = 0
        RotationManager.removeTarget(this)
    }

    private fun aimAt(player: LocalPlayer, animal: Animal) {
        val origin = player.eyePosition
        // Aims at the vertical middle of the bounding box.
        val point = Vec3(animal.x, animal.y + animal.bbHeight * 0.5, animal.z)
        val (yaw, pitch) = RotationMath.getAngleTo(origin, point)
        RotationManager.updateTarget(this, yaw, pitch)
    }

    private fun findFoodSlot(animal: Animal): Int? {
        val player = mc.player ?: return null
        // Only hotbar slots 0 to 8 are searched, and the lowest matching slot wins.
        for (slot in 0..8) if (animal.isFood(player.inventory.getItem(slot))) return slot
        return null
    }

    private fun sendInteract(player: LocalPlayer, animal: Animal) {
        val gm = mc.gameMode ?: return
        gm.interact(player, animal, EntityHitResult(animal), InteractionHand.MAIN_HAND)
    }
}
