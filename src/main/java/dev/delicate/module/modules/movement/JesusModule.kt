package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import net.minecraft.tags.FluidTags
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.shapes.VoxelShape

class JesusModule : Module(
    name = "Jesus",
    description = "Walk on water: swim at the surface (Grim-safe) or stand on it (not Grim)",
    category = ModuleCategory.MOVEMENT
) {
    private val modeSetting = enumSetting(
        "Mode",
        listOf("Swim", "Solid"),
        default = 0,
        description = "Swim holds jump in water (Grim-safe); Solid stands on still fluid (not Grim)"
    )
    private val lavaSetting = boolSetting("Lava", "Also in lava", false)
    private val strictSetting = visibleIf(
        boolSetting(
            "Strict",
            "Dip a little under the surface every other tick, as a swimmer would (NoCheatPlus)",
            false
        )
    ) { modeSetting.value == 1 }
    private val powderSnowSetting = boolSetting(
        "Powder Snow",
        "Walk on powder snow without leather boots (not Grim)",
        false
    )

    private var tickToggle = false

    override fun onEnable() {
        tickToggle = false
        EventBus.register<MovementInputEvent>(this) { onMovementInput(it) }
    }

    /** Whether the fluid should hold the player up in Solid mode. */
    fun isWalkableFluid(state: FluidState): Boolean {
        if (!isEnabled || modeSetting.value != 1) return false
        val player = mc.player ?: return false
        if (player.isShiftKeyDown || player.isFallFlying) return false
        return state.`is`(FluidTags.WATER) || lavaSetting.value && state.`is`(FluidTags.LAVA)
    }

    /**
     * The collision shape of standable liquid; with Strict it sits lower every other tick.
     */
    fun getSurfaceShape(): VoxelShape {
        return if (strictSetting.value && tickToggle) DIP_SHAPE else SURFACE_SHAPE
    }

    /**
     * Whether powder snow should hold the player up; sneaking lets the player sink.
     */
    fun allowWalkingOnPowderSnow(): Boolean {
        if (!isEnabled || !powderSnowSetting.value) return false
        return mc.player?.isShiftKeyDown != true
    }

    private fun onMovementInput(event: MovementInputEvent) {
        tickToggle = !tickToggle

        // Only Swim mode holds jump.
        if (modeSetting.value != 0 || event.isSneaking) return
        val player = mc.player ?: return
        if (!(player.isInWater || lavaSetting.value && player.isInLava)) return
        if (player.isPassenger) return
        event.isJumping = true
    }

    private companion object {
        /** The standable surface of a fluid block. */
        val SURFACE_SHAPE: VoxelShape = Block.column(16.0, 0.0, 14.0)

        /** The surface sunk lower, used every other tick. */
        val DIP_SHAPE: VoxelShape = Block.column(16.0, 0.0, 12.0)
    }
}
