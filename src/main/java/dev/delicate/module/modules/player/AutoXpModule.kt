package dev.delicate.module.modules.player

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.util.Stopwatch
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.Items
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantments

/**
 * Throws experience bottles straight down while worn or held gear is damaged,
 * so that Mending repairs it.
 */
class AutoXpModule : Module(
    name = "AutoXP",
    description = "Throws experience bottles to keep Mending gear repaired",
    category = ModuleCategory.PLAYER,
    0
) {

    /** Repair runs while a piece is below this remaining-durability percentage. */
    val durability = intSetting("Durability", "Throw while any piece is below this percent", 90, 1, 100)

    /** Time between throws, in milliseconds. */
    val delay = intSetting("Delay", "Milliseconds between throws", 200, 0, 2000)

    /** Only throw when the damaged gear carries Mending. */
    val requireMending = boolSetting("Require Mending", "Only throw when the damaged gear can use the XP", true)

    val armor = boolSetting("Armor", "Watch worn armour", true)
    val hands = boolSetting("Hands", "Watch what is in your hands", true)

    /** Do not throw while the player is moving. */
    val pauseMoving = boolSetting("Pause Moving", "Hold off while you are moving", false)

    val stopWhenFull = boolSetting("Stop When Full", "Disable once everything is repaired", false)

    private val delayTimer = Stopwatch()

    private val armorSlots = listOf(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)

    var throwing = false
        private set

    override fun onEnable() {
        delayTimer.reset()

        EventBus.register<MinecraftUpdateEvent>(this) { event ->
            throwing = false

            val player = event.client.player ?: return@register

            if (!hasRepairableGear(player)) {
                // Nothing left to repair: release the rotation.
                RotationManager.removeTarget(this)
                if (stopWhenFull.value) disable()
                return@register
            }

            if (pauseMoving.value && player.deltaMovement.horizontalDistanceSqr() > 1.0E-3) {
                RotationManager.removeTarget(this)
                return@register
            }

            val slot = HotbarSwitcher.findHotbarSlot(Items.EXPERIENCE_BOTTLE)
            if (slot < 0) {
                RotationManager.removeTarget(this)
                return@register
            }

            throwing = true
            // Aim straight down before throwing.
            RotationManager.updateTarget(
                this,
                player.yRot,
                90f,
                ROTATE_TICKS,
                MAX_TURN_SPEED
            )

            if (!delayTimer.hasElapsed(delay.value.toLong())) return@register
            if (!RotationManager.isStableFor(this)) return@register

            HotbarSwitcher.runInSlotDefault(slot) {
                event.client.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
            }

            delayTimer.reset()
        }
    }

    override fun onDisable() {
        throwing = false
        RotationManager.removeTarget(this)
    }

    private fun hasRepairableGear(player: LocalPlayer): Boolean {
        if (armor.value) {
            for (slot in armorSlots) {
                if (needsMending(player.getItemBySlot(slot))) return true
            }
        }
        if (hands.value) {
            if (needsMending(player.mainHandItem)) return true
            if (needsMending(player.offhandItem)) return true
        }
        return false
    }

    private fun needsMending(stack: ItemStack): Boolean {
        if (stack.isEmpty || !stack.isDamageableItem) return false

        val max = stack.getMaxDamage()
        if (max <= 0) return false

        val remaining = (max - stack.damageValue) * 100 / max
        if (remaining >= durability.value) return false

        if (requireMending.value) {
            // Unenchanted items cannot use the XP.
            val enchantments = stack.get(DataComponents.ENCHANTMENTS) ?: return false
            return enchantments.keySet().any { it.`is`(Enchantments.MENDING) }
        }

        return true
    }

    private companion object {
        // Rotation settings used while aiming down.
        const val ROTATE_TICKS = 20
        const val MAX_TURN_SPEED = 180f
    }
}
