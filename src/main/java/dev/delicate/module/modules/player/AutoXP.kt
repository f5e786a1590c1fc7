/*
 * Throws experience bottles from the hotbar while watched armour or held items are below a
 * durability percentage, optionally only if they carry Mending. Each PreTickEvent checks for
 * repair need, movement and a hotbar bottle, withdrawing this module's RotationManager request on
 * any early exit. Otherwise it asks for a straight-down aim and throws once the Delay timer has
 * passed and the rotation has settled. The public mending flag is true only on ticks that reach
 * the aim step.
 */
package dev.delicate.module.modules.player

import dev.delicate.event.events.PreTickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.util.Timer
import dev.delicate.util.player.InventoryManager
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.item.enchantment.ItemEnchantments

/**
 * Keeps Mending gear repaired by throwing experience bottles from the hotbar.
 *
 * While a watched piece is below the chosen durability, the player looks
 * straight down and throws a bottle every Delay milliseconds.
 */
class AutoXP : Module(
    name = "AutoXP",
    description = "Throws experience bottles to keep Mending gear repaired",
    category = Category.PLAYER,
) {
    val durability = int_("Durability", "Throw while any piece is below this percent", 90, 1, 100)
    val delay = int_("Delay", "Milliseconds between throws", 200, 0, 2000)
    val requireMending = bool(
        "Require Mending",
        "Only throw when the damaged gear can use the XP",
        true,
    )
    val armor = bool("Armor", "Watch worn armour", true)
    val hands = bool("Hands", "Watch what is in your hands", true)
    val pauseOnMove = bool("Pause Moving", "Hold off while you are moving", false)
    /**
     * This disables the module on the first tick with nothing to repair, even if nothing was
     * damaged when it was enabled.
     */
    val stopOnEmpty = bool("Stop When Full", "Disable once everything is repaired", false)

    private val timer = Timer()

    /** True while there is gear waiting for a throw. */
    var mending: Boolean = false
        private set

    private val watched = listOf(
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET,
    )

    override fun onEnable() {
        // Restarting here makes the first throw wait a full Delay after enabling.
        timer.reset()
        onEvent<PreTickEvent> { event ->
            mending = false
            val player = event.mc.player ?: return@onEvent

            if (!needsRepair(player)) {
                RotationManager.withdraw(this)
                if (stopOnEmpty.value) disable()
                return@onEvent
            }
            // Only horizontal speed counts, so falling or jumping in place does not pause
            // throwing; the threshold is a speed of about 0.032 blocks per tick.
            if (pauseOnMove.value && player.deltaMovement.horizontalDistanceSqr() > 1.0E-3) {
                RotationManager.withdraw(this)
                return@onEvent
            }

            val slot = InventoryManager.findHotbarSlot(Items.EXPERIENCE_BOTTLE)
            // A negative slot means there is no bottle in the hotbar.
            if (slot < 0) {
                RotationManager.withdraw(this)
                return@onEvent
            }
            mending = true

            // Look straight down so the bottles land at the player's feet.
            RotationManager.submit(this, player.yRot, 90f, ROTATION_PRIORITY, ROTATION_SPEED)

            // The timer is checked after the aim is submitted, so the look-down request stays
            // active between throws.
            if (!timer.passed(delay.value)) return@onEvent
            // Throw only once the rotation has reached its target.
            if (!RotationManager.isSettled(this)) return@onEvent

            InventoryManager.withHeldSlot(slot) {
                event.mc.gameMode?.useItem(player, InteractionHand.MAIN_HAND)
            }
            timer.reset()
        }
    }

    override fun onDisable() {
        mending = false
        RotationManager.withdraw(this)
    }

    private fun needsRepair(player: LocalPlayer): Boolean {
        // Armour is checked first, then the main hand and the offhand; the first repairable piece
        // ends the check.
        if (armor.value && watched.any { isRepairable(player.getItemBySlot(it)) }) return true
        if (hands.value && isRepairable(player.mainHandItem)) return true
        if (hands.value && isRepairable(player.offhandItem)) return true
        return false
    }

    private fun isRepairable(stack: ItemStack): Boolean {
        if (stack.isEmpty || !stack.isDamageableItem) return false
        val max = stack.maxDamage
        if (max <= 0) return false
        // Integer division truncates the percentage. With a maximum of 1561 and 156 damage, 1405 *
        // 100 / 1561 is 90, so at the default of 90 the piece is not repairable yet.
        val left = (max - stack.damageValue) * 100 / max
        if (left >= durability.value) return false
        if (!requireMending.value) return true
        // A stack without an enchantments component never counts as repairable while Require
        // Mending is on.
        val enchantments: ItemEnchantments = stack.get(DataComponents.ENCHANTMENTS) ?: return false
        return enchantments.keySet().any { it.`is`(Enchantments.MENDING) }
    }

    private companion object {
        /** Rotation priority used for the throw aim. */
        const val ROTATION_PRIORITY = 20

        /** Rotation speed used for the throw aim. */
        const val ROTATION_SPEED = 180f
    }
}
