/*
 * Each client update, if the hotbar holds shears, hands control to the EntityAim helper for its
 * current target, or after the delay picks the nearest shearable entity in range as a new target.
 * The shear itself is the callback given to trackTarget, which interacts while the shears slot is
 * selected and restarts the stopwatch, so the delay counts from the last shear.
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
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.Shearable
import net.minecraft.world.entity.animal.cow.MushroomCow
import net.minecraft.world.entity.animal.golem.SnowGolem
import net.minecraft.world.entity.animal.sheep.Sheep
import net.minecraft.world.item.Items
import net.minecraft.world.phys.EntityHitResult

class AutoShear : Module(
    name = "AutoShear",
    description = "Shears nearby sheep with shears from your hotbar",
    category = ModuleCategory.PLAYER,
) {

    private val range = floatSetting("Range", "How far to reach", 3.0f, min = 1.0f, max = 3.0f)
    private val delayMs = intSetting("Delay", "Milliseconds between shears", 250, min = 50, max = 2_000)
    private val shearMooshrooms =
        boolSetting("Mooshrooms", "Also mooshrooms, which turns them into cows", false)
    private val shearSnowGolems =
        boolSetting("Snow Golems", "Also snow golems, which takes their pumpkin", false)

    private val timer = Stopwatch()
    private val interactor = EntityAim(this)

    override fun onEnable() {
        EventBus.register(this, MinecraftUpdateEvent::class, 0) { event ->
            val player = mc.player ?: return@register
            val level = mc.level ?: return@register

            val shears = HotbarSwitcher.findHotbarSlot(Items.SHEARS)
            // Without shears, any target kept from earlier ticks is dropped and nothing else runs
            // this tick.
            if (shears == -1) {
                interactor.reset()
                return@register
            }

            // A squared range lets distances be compared with distanceToSqr without a square root;
            // at the 3.0 maximum this is 9.0.
            val rangeSq = range.value.toDouble() * range.value

            // While trackTarget returns true the tick ends here, so the delay check below only
            // gates choosing a new target, not work on the current one.
            if (interactor.trackTarget(player, rangeSq, ::wants) { entity ->
                    HotbarSwitcher.runWithSlot(shears) {
                        mc.gameMode?.interact(player, entity, EntityHitResult(entity), InteractionHand.MAIN_HAND)
                    }
                    timer.reset()
                }
            ) {
                return@register
            }

            if (!timer.hasElapsed(delayMs.value)) return@register

            // Of the entities wants() accepts within range, the closest is chosen; if there are
            // none, the tick ends without a target.
            val target = level.entitiesForRendering()
                .filter { wants(it) && player.distanceToSqr(it) <= rangeSq }
                .minByOrNull { player.distanceToSqr(it) } ?: return@register

            interactor.setTarget(target)
        }
    }

    override fun onDisable() {
        interactor.reset()
    }

    private fun wants(entity: Entity): Boolean {
        // Dead entities and those not ready for shearing are rejected before the type checks;
        // sheep always pass, while snow golems and mooshrooms need their setting on.
        if (entity !is Shearable || !entity.isAlive() || !entity.readyForShearing()) return false
        return when (entity) {
            is Sheep -> true
            is SnowGolem -> shearSnowGolems.value
            is MushroomCow -> shearMooshrooms.value
            else -> false
        }
    }
}
