package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.on

import net.minecraft.client.renderer.entity.state.EndCrystalRenderState
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.entity.state.HumanoidRenderState
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

/**
 * Render tweaks for end crystals and players.
 *
 * Two independent groups:
 *  * **End crystals** can spin and bob slower, faster, or not at all, and be scaled up or down.
 *  * **Players** can stand still while they walk, be drawn crouching, or be scaled, with an
 *    opt-in to do the same to your own third-person model.
 *
 * Everything applies to the extracted render state rather than to the entity itself.
 */
class Animations : Module("Animations", "Changes how end crystals spin and how players walk, crouch and size up on screen", Category.RENDER) {
    private companion object {
        const val PAGE_CRYSTALS = "Crystals"
        const val PAGE_PLAYERS = "Players"
    }

    private val page = pages(PAGE_CRYSTALS, PAGE_PLAYERS)

    private val crystalSpeed = float("Crystal Speed", "How fast end crystals spin and bob; 0 holds them still", default = 1.0f, min = 0.0f, max = 4.0f)
        .on(page, PAGE_CRYSTALS)
    private val crystalScale = float("Crystal Scale", "Size end crystals are drawn at", default = 1.0f, min = 0.3f, max = 2.0f)
        .on(page, PAGE_CRYSTALS)

    private val players = bool("Players", "Change how players are drawn", default = false).on(page, PAGE_PLAYERS)
    private val self = bool("Self", "Your own model too, in third person", default = false)
        .on(page, PAGE_PLAYERS) { players.value }
    private val still = bool("Still Limbs", "Arms and legs stay put while players walk", default = false)
        .on(page, PAGE_PLAYERS) { players.value }
    private val crouch = bool("Crouch", "Draw every player crouching", default = false)
        .on(page, PAGE_PLAYERS) { players.value }
    private val playerScale = float("Player Scale", "Size players are drawn at", default = 1.0f, min = 0.5f, max = 1.5f)
        .on(page, PAGE_PLAYERS) { players.value }

    /**
     * Applies the tweaks to a freshly extracted render state. Still limbs collapse the walk animation
     * rather than setting the limbs to a fixed pose.
     */
    fun decorate(entity: Entity, state: EntityRenderState) {
        if (!enabled) return

        if (state is EndCrystalRenderState) {
            // Scaling the age scales spin and bob together. At 0, every crystal holds its age-zero
            // pose; at 2, both run twice as fast. The return keeps crystals out of the player
            // tweaks below. Crystal size is handled in crystalScaleFor.
            state.ageInTicks *= crystalSpeed.value
            return
        }

        if (!players.value || entity !is Player) return
        // This is an identity check against the local player, so your own model is only changed
        // when Self is on.
        if (entity === mc.player && !self.value) return

        if (state is LivingEntityRenderState) {
            if (still.value) {
                // Zeroing both the walk position and its speed leaves the limbs at rest, whatever
                // the player's real movement.
                state.walkAnimationPos = 0.0f
                state.walkAnimationSpeed = 0.0f
            }
            // This multiplies rather than sets, so any scale already in the state is kept: 0.9 at
            // Player Scale 1.5 becomes 1.35.
            state.scale *= playerScale.value
        }
        if (crouch.value && state is HumanoidRenderState) {
            state.isCrouching = true
        }
    }

    /**
     * Per-crystal scale for the type's render call. Returns `null` to leave the scale untouched:
     * when the module is off, the scale is 1, or the crystal has a beam.
     */
    fun crystalScaleFor(state: EndCrystalRenderState): Float? {
        // At exactly 1.0 there is nothing to change, so null is returned. Crystals drawing a beam
        // are always left at their own size.
        if (!enabled || crystalScale.value == 1.0f || state.beamOffset != null) return null
        return crystalScale.value
    }
}
