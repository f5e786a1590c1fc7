/*
 * Each client update lets the EntityAim helper handle its current target, and once the delay has
 * passed picks an untamed wolf, cat or parrot in range whose food sits in the hotbar. The food
 * slot is stored in currentSlot when the target is set and read later by feed, which the helper is
 * given as its callback, so slot and target must be set together. feed interacts with the animal
 * while that slot is selected and restarts the stopwatch.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.EntityAim
import dev.delicate.util.player.HotbarSwitcher
import net.minecraft.world.InteractionHand
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.TamableAnimal
import net.minecraft.world.entity.animal.feline.Cat
import net.minecraft.world.entity.animal.parrot.Parrot
import net.minecraft.world.entity.animal.wolf.Wolf
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.EntityHitResult

class AutoTame : Module(
    name = "AutoTame",
    description = "Tames nearby wolves, cats and parrots with the bones, fish or seeds in your hotbar",
    category = ModuleCategory.PLAYER,
) {

    private val wolves = boolSetting("Wolves", "Bones on wolves that are not angry", true)
    private val cats = boolSetting("Cats", "Raw cod or salmon on stray cats", true)
    private val parrots = boolSetting("Parrots", "Seeds on parrots", true)
    private val range = floatSetting("Range", "How far an animal may be", 4.0f, min = 1f, max = 6f)
    private val delayMs = intSetting("Delay", "Milliseconds between feedings", 300, min = 50, max = 2_000)

    private val timer = Stopwatch()
    private val interactor = EntityAim(this)

    /**
     * Stays -1 until the first target is chosen; always written just before setTarget in the
     * update handler.
     */
    private var currentSlot = -1

    override fun onEnable() {
        EventBus.register(this, MinecraftUpdateEvent::class, 0) { event ->
            val player = event.client.player ?: return@register
            val level = event.client.level ?: return@register
            val rangeSq = range.value.toDouble() * range.value

            // The same isFeedable test used for choosing a target is handed to the helper, and a
            // true result ends the tick before any new target is sought.
            if (interactor.trackTarget(player, rangeSq, { isFeedable(it) }, { feed(it) })) return@register

            if (!timer.hasElapsed(delayMs.value)) return@register

            val target = level.entitiesForRendering()
                .filterIsInstance<TamableAnimal>()
                .filter { !player.distanceToSqr(it).let { d -> d > rangeSq } && isFeedable(it) }
                .firstNotNullOfOrNull { animal ->
                    val slot = HotbarSwitcher.findHotbarSlotWhere { animal.isTameFood(it) }
                    if (slot >= 0 && !HotbarSwitcher.isLockedToOther(slot)) animal to slot else null
                } ?: return@register

            currentSlot = target.second
            interactor.setTarget(target.first)
        }
    }

    override fun onDisable() {
        interactor.reset()
    }

    private fun feed(entity: Entity) {
        val player = mc.player ?: return

        HotbarSwitcher.runWithSlot(currentSlot) {
            mc.gameMode?.interact(player, entity, EntityHitResult(entity), InteractionHand.MAIN_HAND)
        }
        timer.reset()
    }

    private fun isFeedable(entity: Entity): Boolean {
        // Dead and already tamed animals are rejected before the per-species settings; wolves must
        // also not be angry.
        if (entity !is TamableAnimal || !entity.isAlive || entity.isTame) return false
        return when (entity) {
            is Wolf -> wolves.value && !entity.isAngry
            is Cat -> cats.value
            is Parrot -> parrots.value
            else -> false
        }
    }

    /**
     * Wolves accept only bones, while cats and parrots accept whatever the game's cat and parrot
     * food item tags contain.
     */
    private fun TamableAnimal.isTameFood(stack: ItemStack): Boolean = when (this) {
        is Wolf -> stack.`is`(Items.BONE)
        is Cat -> stack.`is`(ItemTags.CAT_FOOD)
        is Parrot -> stack.`is`(ItemTags.PARROT_FOOD)
        else -> false
    }
}
