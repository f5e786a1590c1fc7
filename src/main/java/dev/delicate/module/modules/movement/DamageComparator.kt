package dev.delicate.module.modules.movement

import dev.delicate.util.combat.LungeHelper
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.entity.player.Inventory

// Orders hotbar slots by the Lunge level of the item in them.
internal class DamageComparator(
    private val player: LocalPlayer,
    private val inventory: Inventory
) : Comparator<Int> {
    override fun compare(left: Int, right: Int): Int =
        LungeHelper.getLungeLevel(player, inventory.getItem(left))
            .compareTo(LungeHelper.getLungeLevel(player, inventory.getItem(right)))
}
