package dev.delicate.module.modules.movement

import dev.delicate.event.EventBus
import dev.delicate.event.events.MovementInputEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import dev.delicate.util.player.MotionUtil
import dev.delicate.util.rotation.RotationManager

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.phys.Vec3

class FastSwimModule : Module(
    name = "FastSwim",
    description = "Move faster in water and lava (not Grim)",
    category = ModuleCategory.MOVEMENT,
) {

    private val horizontalSpeed = floatSetting(
        name = "Speed",
        description = "Horizontal speed in blocks per tick. A sprint swim is about 0.2",
        defaultValue = 0.35f,
        min = 0.1f,
        max = 1.5f
    )

    private val acceleration = floatSetting(
        name = "Acceleration",
        description = "Share of the gap to Speed closed each tick; 1 is instant, lower ramps up like a real stroke",
        defaultValue = 1.0f,
        min = 0.05f,
        max = 1.0f
    )

    private val verticalEnabled = boolSetting(
        name = "Vertical",
        description = "Also speed up rising with jump and sinking with sneak",
        defaultValue = true
    )

    private val upSpeed = floatSetting(
        name = "Up Speed",
        description = "Blocks per tick rising with jump",
        defaultValue = 0.25f,
        min = 0.05f,
        max = 1.0f
    ).visibleIf { verticalEnabled.value }

    private val downSpeed = floatSetting(
        name = "Down Speed",
        description = "Blocks per tick sinking with sneak",
        defaultValue = 0.25f,
        min = 0.05f,
        max = 1.0f
    ).visibleIf { verticalEnabled.value }

    private val glide = boolSetting(
        name = "Glide",
        description = "Hold your depth when neither jump nor sneak is pressed",
        defaultValue = false
    )

    private val lavaEnabled = boolSetting(
        name = "Lava",
        description = "Also in lava",
        defaultValue = false
    )

    private val lavaSpeed = floatSetting(
        name = "Lava Speed",
        description = "Horizontal speed in lava",
        defaultValue = 0.25f,
        min = 0.05f,
        max = 1.5f
    ).visibleIf { lavaEnabled.value }

    private val depthStriderOnly = boolSetting(
        name = "Depth Strider",
        description = "Only while your boots have Depth Strider, so the speed looks earned",
        defaultValue = false
    )

    override fun onEnable() {
        EventBus.register<MovementInputEvent>(owner = this) { handleMotion(it) }
    }

    private fun handleMotion(event: MovementInputEvent) {
        val player = mc.player ?: return
        val inLava = lavaEnabled.value && player.isInLava && !player.isInWater

        if (!player.isInWater && !inLava) return
        if (player.isPassenger || player.isFallFlying) return

        if (depthStriderOnly.value && !inLava && !hasDepthStriderBoots(player)) return

        val speed = if (inLava) lavaSpeed.value.toDouble() else horizontalSpeed.value.toDouble()
        val direction = MotionUtil.getRotatedUnitVector(
            x = event.moveForward,
            z = event.moveStrafe,
            rotationYaw = RotationManager.getRenderYaw(player)
        )

        if (direction != null) {
            val motion = player.deltaMovement
            val blend = acceleration.value.toDouble()
            val newX = motion.x + (direction.first * speed - motion.x) * blend
            val newZ = motion.z + (direction.second * speed - motion.z) * blend

            player.deltaMovement = Vec3(newX, motion.y, newZ)
        }

        val motion = player.deltaMovement
        val newY = when {
            verticalEnabled.value && event.isJumping && !event.isSneaking -> upSpeed.value.toDouble()
            verticalEnabled.value && event.isSneaking && !event.isJumping -> -downSpeed.value.toDouble()
            glide.value && !event.isJumping && !event.isSneaking -> 0.0
            else -> return
        }

        player.deltaMovement = Vec3(motion.x, newY, motion.z)
    }

    /**
     * Whether the boots in the feet slot carry Depth Strider.
     */
    private fun hasDepthStriderBoots(player: LocalPlayer): Boolean {
        val enchantments = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
        return enchantments.get(Enchantments.DEPTH_STRIDER)
            .map { it.hasDepthStrider(player) }
            .orElse(false)
    }

    private fun Holder<Enchantment>.hasDepthStrider(player: LocalPlayer): Boolean =
        EnchantmentHelper.getItemEnchantmentLevel(
            this,
            player.getItemBySlot(EquipmentSlot.FEET)
        ) > 0
}
