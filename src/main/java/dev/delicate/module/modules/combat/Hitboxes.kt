package dev.delicate.module.modules.combat

import dev.delicate.friend.FriendRegistry
import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.visibleIf
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.monster.Enemy
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Items

class Hitboxes : Module(
    "Hitboxes",
    "Bigger entity hitboxes for your crosshair (not Grim: it flags and cancels any hit outside the real box)",
    ModuleCategory.COMBAT,
) {
    private val expand: FloatSetting = floatSetting("Expand", "Blocks added on every side of the box", 0.1f, 0.0f, 1.0f)
    private val players: BooleanSetting = boolSetting("Players", "Widen players", true)
    private val ignoreFriends: BooleanSetting = boolSetting(
        "Ignore Friends",
        "Leave friends' boxes alone",
        true,
    ).visibleIf { players.value }
    private val hostiles: BooleanSetting = boolSetting("Hostiles", "Widen hostile mobs", false)
    private val others: BooleanSetting = boolSetting("Other Mobs", "Widen animals and other living entities", false)
    private val crystals: BooleanSetting = boolSetting("Crystals", "Widen end crystals", false)
    private val onlyWeapon: BooleanSetting = boolSetting(
        "Only Weapon",
        "Only while holding a sword, axe, mace or trident",
        false,
    )

    private fun radius(entity: Entity): Float {
        val player = mc.player ?: return 0f
        if (entity === player) return 0f
        if (onlyWeapon.value && !holdingWeapon(player)) return 0f

        val wanted = when (entity) {
            is Player -> players.value && (!ignoreFriends.value || !FriendRegistry.containsFriend(entity.uuid))
            is EndCrystal -> crystals.value
            is Enemy -> hostiles.value
            is LivingEntity -> others.value
            else -> false
        }
        return if (wanted) expand.value else 0f
    }

    private fun holdingWeapon(player: Player): Boolean {
        val held = player.mainHandItem
        return held.`is`(ItemTags.SWORDS) ||
            held.`is`(ItemTags.AXES) ||
            held.`is`(Items.MACE) ||
            held.`is`(Items.TRIDENT)
    }

    companion object {
        /** How much the client inflates an entity's box when picking what the crosshair is on. */
        @JvmStatic
        fun pickRadius(entity: Entity): Float {
            val module = ModuleRegistry.findModuleByClass(Hitboxes::class.java) ?: return 0.0f
            return if (module.isEnabled) module.radius(entity) else 0.0f
        }
    }
}
