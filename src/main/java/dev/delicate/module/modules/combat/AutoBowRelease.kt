package dev.delicate.module.modules.combat

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.getValue
import net.minecraft.world.item.BowItem
import net.minecraft.world.item.TridentItem

/**
 * Releases a drawn bow once it has been drawn for the set number of ticks,
 * or a trident after 10 ticks when enabled.
 */
class AutoBowRelease : Module(
    name = "AutoBowRelease",
    description = "Releases a drawn bow or trident as soon as it is charged",
    category = ModuleCategory.COMBAT,
) {
    private val ticksToRelease by intSetting(
        "Ticks",
        "Ticks of drawing before release; 20 is a full-power bow",
        20,
        3,
        30,
    )
    private val tridents by boolSetting(
        "Tridents",
        "Also throw tridents once charged (10 ticks)",
        false,
    )

    override fun onEnable() {
        EventBus.register<MinecraftUpdateEvent>(this) { finishDrawing(it) }
    }

    private fun finishDrawing(event: MinecraftUpdateEvent) {
        val player = event.client.player ?: return
        if (!player.isUsingItem) return
        val ticks = when (player.useItem.item) {
            is BowItem -> ticksToRelease
            is TridentItem -> if (tridents) TRIDENT_TICKS else return
            else -> return
        }
        if (player.ticksUsingItem >= ticks) {
            event.client.gameMode?.releaseUsingItem(player)
        }
    }

    private companion object {
        const val TRIDENT_TICKS = 10
    }
}
