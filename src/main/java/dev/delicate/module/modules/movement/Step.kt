package dev.delicate.module.modules.movement

import dev.delicate.event.events.MovementInputEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.visibleIf

import net.minecraft.client.player.LocalPlayer
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.AttributeModifier
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3

class Step : Module("Step", "Step up blocks: raises step height, or jumps ledges for you (Grim-safe)", ModuleCategory.MOVEMENT) {

    val mode: OptionSetting = enumSetting("Mode", listOf("Attribute", "Jump"), 0,
        "Attribute walks up blocks (not Grim); Jump hops ledges for you (Grim-safe)")
    val height: IntSetting = visibleIf(intSetting("Height", "Max blocks to step up, and down with Reverse", 1, 1, 3)) {
        mode.value == 0 || reverse.value
    }
    private val entityStep: BooleanSetting = visibleIf(boolSetting("Entity Step", "Also raise the step height of what you ride", false)) {
        mode.value == 0
    }
    private val pauseSneak = boolSetting("Pause Sneak", "Do nothing while sneaking", true)
    private val reverse = boolSetting("Reverse", "Snap down ledges up to Height blocks instead of falling (not Grim)", false)
    private val minHealth = floatSetting("Min Health", "Do nothing at or under this health, so a low player stays in their hole. 0 turns it off", 0f, 0f, 20f)

    private val MODIFIER_ID = Identifier.fromNamespaceAndPath("delicate", "step")

    private var appliedHeight = -1
    private var ridden: LivingEntity? = null
    private var wasGrounded = false

    override fun onEnable() {
        appliedHeight = -1
        wasGrounded = false
        onEvent<MinecraftStopEvent> {
            if (mode.value == 0 && !paused()) applyModifier() else removeModifier()
        }
        onEvent<MovementInputEvent> { event ->
            val player = mc.player ?: return@onEvent
            val grounded = wasGrounded
            wasGrounded = player.onGround()
            if (paused() || (pauseSneak.value && event.isSneaking)) return@onEvent
            if (reverse.value && grounded && !player.onGround() && !event.isJumping) stepDown(player)
            if (mode.value != 1 || !event.hasMovement() || event.isJumping) return@onEvent
            if (!player.onGround() || !player.horizontalCollision) return@onEvent
            if (player.isInWater() || player.onClimbable()) return@onEvent
            event.isJumping = true
        }
    }

    override fun onDisable() = removeModifier()

    private fun paused(): Boolean {
        val player = mc.player ?: return true
        if (pauseSneak.value && player.isShiftKeyDown) return true
        return minHealth.value > 0f && player.health + player.absorptionAmount <= minHealth.value
    }

    // Snaps the player down when they walk off a ledge and there is ground within Height
    // blocks below. Skipped while moving upward.
    private fun stepDown(player: LocalPlayer) {
        if (player.isInWater || player.isInLava || player.onClimbable()) return
        if (player.isFallFlying || player.abilities.flying || player.isPassenger()) return
        if (player.deltaMovement.y > 0.0) return
        val drop = height.value + 0.01
        if (player.level().noCollision(
                player,
                player.boundingBox.move(0.0, -drop, 0.0).expandTowards(0.0, drop, 0.0)
            )
        ) return
        player.deltaMovement = Vec3(player.deltaMovement.x, -drop, player.deltaMovement.z)
    }

    // Transient modifier, so it is never saved onto step_height.
    private fun applyModifier() {
        val player = mc.player ?: return
        val mount = if (entityStep.value) player.vehicle as? LivingEntity else null
        if (ridden !== mount) {
            ridden?.let { strip(it) }
            ridden = mount
            appliedHeight = -1
        }

        val wanted = height.value
        val attr = player.getAttribute(Attributes.STEP_HEIGHT) ?: return
        if (appliedHeight == wanted && attr.hasModifier(MODIFIER_ID)) return

        apply(player, wanted)
        mount?.let { apply(it, wanted) }
        appliedHeight = wanted
    }

    private fun apply(entity: LivingEntity, wanted: Int) {
        val attr = entity.getAttribute(Attributes.STEP_HEIGHT) ?: return
        attr.removeModifier(MODIFIER_ID)
        val delta = wanted - attr.baseValue
        attr.addTransientModifier(
            AttributeModifier(MODIFIER_ID, delta, AttributeModifier.Operation.ADD_VALUE)
        )
    }

    private fun strip(entity: LivingEntity) {
        entity.getAttribute(Attributes.STEP_HEIGHT)?.removeModifier(MODIFIER_ID)
    }

    private fun removeModifier() {
        appliedHeight = -1
        ridden?.let { strip(it) }
        ridden = null
        val player = mc.player ?: return
        strip(player)
    }
}
