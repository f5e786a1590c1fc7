package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes

class HighJumpModule : Module(
    name = "HighJump",
    description = "Jump higher (not Grim)",
    category = ModuleCategory.MOVEMENT,
) {

    private val height =
        floatSetting("Height", "Jump strength as a multiple of vanilla's", 1.5f, 1.1f, 4.0f)
    private val pauseSneak = boolSetting("Pause Sneak", "Jump normally while sneaking", true)

    /** Id of the jump strength modifier this module adds */
    private val modifierId =
        Identifier.fromNamespaceAndPath("delicate", "high_jump")

    private var appliedHeight = Float.NaN

    override fun onEnable() {
        appliedHeight = Float.NaN
        EventBus.register(this, MinecraftStopEvent::class) { handleJump(it) }
    }

    override fun onDisable() = removeJumpModifier()

    private fun removeJumpModifier() {
        appliedHeight = Float.NaN
        val attribute = mc.player?.getAttribute(Attributes.JUMP_STRENGTH) ?: return
        attribute.removeModifier(modifierId)
    }

    private fun handleJump(event: MinecraftStopEvent) {
        val player = mc.player ?: return
        if (pauseSneak.value && player.isShiftKeyDown) {
            removeJumpModifier()
            return
        }
        val attribute = player.getAttribute(Attributes.JUMP_STRENGTH) ?: return

        /* Re-use the modifier while the height is the same */
        if (appliedHeight == height.value && attribute.hasModifier(modifierId)) return
        attribute.removeModifier(modifierId)
        attribute.addTransientModifier(
            AttributeModifier(
                modifierId,
                height.value - 1.0,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            )
        )
        appliedHeight = height.value
    }
}
