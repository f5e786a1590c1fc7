/*
 * Decides whether the local player's own clicks should be stopped: right-clicks on blocks,
 * left-clicks on entities and right-clicks on entities each have their own check, and all three
 * return false while the module is off. The block check looks first at beds and anchors that would
 * explode, then at the held item, and then at a set of block ids parsed from the Blocks text.
 * refreshBlockIds keeps that set in step with the text, comparing it against lastBlockList so
 * parsing happens only after an edit.
 */
package dev.delicate.module.modules.player

import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.RespawnAnchorBlock

class NoInteractModule : Module(
    "NoInteract",
    "Stops your clicks opening listed blocks, setting off beds and anchors, or hitting friends and listed mobs",
    ModuleCategory.PLAYER
) {

    /** Whether a right-click on the block at [pos] should be stopped. */
    fun shouldBlockInteract(level: Level, pos: BlockPos): Boolean {
        if (!isEnabled) return false
        val player = mc.player ?: return false
        val state = level.getBlockState(pos)

        // This comes before the held-item filter, so an exploding bed or anchor is stopped
        // whatever is in hand.
        if (explosiveSetting.value) {
            val block = state.block
            // A bed is stopped only where the bed rule at that position says using it destroys it.
            if (block is BedBlock
                && level.environmentAttributes().getValue(
                    EnvironmentAttributes.BED_RULE,
                    pos
                ).destroyOnUse()
            ) {
                return true
            }
            // Only a charged anchor can go off; holding glowstone in the main hand lets the click
            // through while the anchor can still take a charge.
            if (block is RespawnAnchorBlock
                && state.getValue(RespawnAnchorBlock.CHARGE) > 0
                && !level.environmentAttributes().getValue(EnvironmentAttributes.RESPAWN_ANCHOR_WORKS, pos)
                && !(player.mainHandItem.`is`(Items.GLOWSTONE)
                    && state.getValue(RespawnAnchorBlock.CHARGE) < RespawnAnchorBlock.MAX_CHARGES)
            ) {
                return true
            }
        }

        // From here on, a click is stopped only while holding a block item or an end crystal; with
        // any other item, listed blocks still open.
        if (onlyHoldingBlocksSetting.value) {
            val held = player.mainHandItem
            if (!held.`is`(Items.END_CRYSTAL) && held.item !is BlockItem) return false
        }

        this.refreshBlockIds()
        // Registry keys carry a namespace; an anvil gives minecraft:anvil, which is why
        // refreshBlockIds adds that prefix to bare ids.
        return BuiltInRegistries.BLOCK.getKey(state.block).toString() in this.blockIds
    }

    /** The left-click, decided by who and what rather than by what is in the way. */
    fun shouldBlockAttack(entity: Entity): Boolean {
        if (!isEnabled) return false
        // Friend protection is checked first, then name tags on non-players, and last the No Hit
        // type list through its isEntityAllowed.
        if (friendsSetting.value && entity is Player && FriendRegistry.instance.containsFriend(entity.uuid)) {
            return true
        }
        if (namedMobsSetting.value && entity !is Player && entity.hasCustomName()) return true
        return noHitSetting.isEntityAllowed(entity.type)
    }

    /** The right-click on a mob, which is what makes it possible to build without opening a villager. */
    fun shouldBlockUse(entity: Entity): Boolean =
        this.isEnabled && this.noUseSetting.isEntityAllowed(entity.type)

    private val blocksSetting = this.textSetting(
        "Blocks",
        "Block ids your right-click should leave alone, separated by commas",
        "ender_chest,anvil,chipped_anvil,damaged_anvil,crafting_table,enchanting_table,grindstone,loom,stonecutter,cartography_table,smithing_table,lectern",
        512
    )
    private val onlyHoldingBlocksSetting = this.boolSetting(
        "Only Holding Blocks",
        "Only stop the click while you hold a block or a crystal, when you meant to place",
        true
    )
    private val explosiveSetting = this.boolSetting(
        "Explosive",
        "Stop right-clicking beds and charged anchors where they explode",
        true
    )
    private val friendsSetting = this.boolSetting(
        "Friends",
        "Your own left-click never hits a friend",
        true
    )
    private val namedMobsSetting = this.boolSetting(
        "Named Mobs",
        "Your own left-click never hits a mob with a name tag",
        false
    )
    private val noHitSetting = this.entitiesSetting(
        "No Hit",
        "Entity types your own left-click never hits"
    )
    private val noUseSetting = this.entitiesSetting(
        "No Use",
        "Entity types your own right-click never uses, such as villagers while you build"
    )

    /**
     * This starts empty to match the empty blockIds set, so an empty Blocks field never needs
     * parsing.
     */
    private var lastBlockList = ""
    private var blockIds: Set<String> = emptySet()

    private fun refreshBlockIds() {
        // Re-read only when the field changed, rather than splitting and trimming on every click.
        val raw = this.blocksSetting.value
        if (raw == this.lastBlockList) return
        this.lastBlockList = raw
        // Commas, spaces and semicolons all separate ids, case is ignored and empty pieces are
        // dropped; "Anvil;;LOOM" becomes {minecraft:anvil, minecraft:loom}, and repeated ids
        // collapse in the set.
        this.blockIds = raw.split(',', ' ', ';').map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map { if (':' in it) it else "minecraft:$it" }
            .toSet()
    }
}
