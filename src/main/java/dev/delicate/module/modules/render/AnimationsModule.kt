/*
 * Reshapes entity render states just before drawing. modifyRenderState rescales a crystal's
 * animation clock, or changes a player's walk animation, scale and crouch flag, while
 * getCrystalScaleOverride answers a separate size query for crystals. Both read the same settings,
 * which are split over two pages so that only one group's controls show at a time. Nothing is kept
 * between calls; each call changes only the state it is handed.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIfSetting
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.client.renderer.entity.state.HumanoidRenderState
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player

class AnimationsModule : Module("Animations", "Changes how end crystals spin and how players walk, crouch and size up on screen", ModuleCategory.RENDER) {
    /**
     * The group chosen here decides which of the settings below are shown.
     */
    private val targets = pageSetting(CRYSTALS_GROUP, PLAYERS_GROUP)

    private val crystalSpeed = floatSetting("Crystal Speed", "How fast end crystals spin and bob; 0 holds them still", 1f, 0f, 4f)
        .visibleIfSetting(targets, CRYSTALS_GROUP)
    private val crystalScale = floatSetting("Crystal Scale", "Size end crystals are drawn at", 1f, 0.3f, 2f)
        .visibleIfSetting(targets, CRYSTALS_GROUP)

    private val players = boolSetting("Players", "Change how players are drawn", false)
        .visibleIfSetting(targets, PLAYERS_GROUP)
    /**
     * These player options show only on the Players page and only while Players is on.
     */
    private val self = boolSetting("Self", "Your own model too, in third person", false)
        .visibleIfSetting(targets, PLAYERS_GROUP) { players.value }
    private val stillLimbs = boolSetting("Still Limbs", "Arms and legs stay put while players walk", false)
        .visibleIfSetting(targets, PLAYERS_GROUP) { players.value }
    private val crouch = boolSetting("Crouch", "Draw every player crouching", false)
        .visibleIfSetting(targets, PLAYERS_GROUP) { players.value }
    private val playerScale = floatSetting("Player Scale", "Size players are drawn at", 1f, 0.5f, 1.5f)
        .visibleIfSetting(targets, PLAYERS_GROUP) { players.value }

    fun modifyRenderState(entity: Entity, state: EntityRenderState) {
        if (!isEnabled) return
        // Crystals are handled whatever the Players toggle says, and the early return keeps player
        // changes off them.
        if (state is EndCrystalRenderState) {
            // Scales the animation's clock; the spin and bob both follow it.
            state.ageInTicks *= crystalSpeed.value
            return
        }
        if (!players.value || entity !is Player) return
        // Your own player is compared by identity with mc.player and skipped unless Self is on.
        if (entity === mc.player && !self.value) return

        // Walk pose and scale live on LivingEntityRenderState and crouching on
        // HumanoidRenderState, so each change applies only when the state has that type.
        if (state is LivingEntityRenderState) {
            // Both the walk position and speed are zeroed, so the limbs get no swing to animate.
            if (stillLimbs.value) {
                state.walkAnimationPos = 0f
                state.walkAnimationSpeed = 0f
            }
            // The scale is multiplied, not replaced: a state at 1 with Player Scale 1.5 ends at
            // 1.5.
            state.scale *= playerScale.value
        }
        if (crouch.value && state is HumanoidRenderState) state.isCrouching = true
    }

    /** Scale to draw a crystal at, or null to leave it as is; crystals with a beam are left alone. */
    fun getCrystalScaleOverride(state: EndCrystalRenderState): Float? {
        val scale = crystalScale.value
        // A slider left at 1 gives null, so callers can leave the crystal untouched; at 0.5 a
        // crystal without a beam gives 0.5 and one with a beam gives null.
        return if (isEnabled && scale != 1f && state.beamOffset == null) scale else null
    }

    private companion object {
        const val CRYSTALS_GROUP = "Crystals"
        const val PLAYERS_GROUP = "Players"
    }
}
