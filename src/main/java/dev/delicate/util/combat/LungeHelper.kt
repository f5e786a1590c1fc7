/*
 * Checks whether a held weapon can lunge and opens a short one-shot window after a lunge is
 * recorded; the window is a single timestamp shared by all callers.
 */
package dev.delicate.util.combat

import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.Registries
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.Enchantments

object LungeHelper {
    private var lungeUntilMillis = 0L
    const val MIN_FOOD = 6
    private const val LUNGE_WINDOW_MS = 1500L

    fun getLungeLevel(player: LocalPlayer, stack: ItemStack): Int {
        // Items without the piercing-weapon component report level 0 without a registry lookup.
        if (!stack.has(DataComponents.PIERCING_WEAPON)) {
            return 0
        }
        val holder = player.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(Enchantments.LUNGE)
            .orElse(null)
        return holder?.let { EnchantmentHelper.getItemEnchantmentLevel(it, stack) } ?: 0
    }

    fun getRemainingDurability(stack: ItemStack): Int {
        // Items that cannot be damaged report Int.MAX_VALUE, so they never look close to breaking.
        return if (stack.isDamageableItem) stack.maxDamage - stack.damageValue else Int.MAX_VALUE
    }

    fun canLunge(player: LocalPlayer): Boolean {
        return !player.isPassenger &&
                !player.isFallFlying &&
                !player.isInWater &&
                (player.abilities.instabuild || player.foodData.foodLevel > MIN_FOOD)
    }

    fun recordLunge(player: LocalPlayer, stack: ItemStack) {
        if (getLungeLevel(player, stack) > 0 && canLunge(player)) {
            lungeUntilMillis = System.currentTimeMillis() + LUNGE_WINDOW_MS
        }
    }

    fun consumeLungeWindow(): Boolean {
        // Returns true at most once per recorded lunge: success resets the deadline to 0, which
        // the current time always exceeds.
        if (System.currentTimeMillis() > lungeUntilMillis) {
            return false
        }
        lungeUntilMillis = 0L
        return true
    }
}
