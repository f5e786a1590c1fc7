package dev.delicate.module.modules.player

import dev.delicate.friend.FriendManager
import dev.delicate.module.Category
import dev.delicate.module.Module

import net.minecraft.core.BlockPos
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.attribute.BedRule
import net.minecraft.world.attribute.EnvironmentAttributes
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BedBlock
import net.minecraft.world.level.block.RespawnAnchorBlock

/**
 * Stops your own clicks doing things you did not mean: opening listed blocks,
 * setting off beds and charged anchors, hitting friends, named mobs or listed
 * entity types, and using listed entity types.
 */
class NoInteract : Module(
    "NoInteract",
    "Stops your clicks opening listed blocks, setting off beds and anchors, or hitting friends and listed mobs",
    Category.PLAYER,
) {
    private val blocks = text(
        "Blocks",
        "Block ids your right-click should leave alone, separated by commas",
        "ender_chest,anvil,chipped_anvil,damaged_anvil,crafting_table,enchanting_table,grindstone,loom,stonecutter,cartography_table,smithing_table,lectern",
        512,
    )
    private val onlyHoldingBlocks = bool(
        "Only Holding Blocks",
        "Only stop the click while you hold a block or a crystal, when you meant to place",
        true,
    )

    private val explosive = bool(
        "Explosive",
        "Stop right-clicking beds and charged anchors where they explode",
        true,
    )

    private val friends = bool(
        "Friends",
        "Your own left-click never hits a friend",
        true,
    )

    private val named = bool(
        "Named Mobs",
        "Your own left-click never hits a mob with a name tag",
        false,
    )

    private val noHit = entities(
        "No Hit",
        "Entity types your own left-click never hits",
    )

    private val noUse = entities(
        "No Use",
        "Entity types your own right-click never uses, such as villagers while you build",
    )

    // Cached parse of the block list, rebuilt only when the setting text changes.
    private var parsedFrom = ""
    private var listed = setOf<String>()

    /** Whether a right-click on [pos] in [level] should be cancelled. */
    fun blocks(level: Level, pos: BlockPos): Boolean {
        if (!enabled) return false

        val player = mc.player ?: return false
        val state = level.getBlockState(pos)

        // These checks run before the held-item filter, so beds and anchors are stopped whatever
        // you hold.
        if (explosive.value) {
            val block = state.block

            // The environment attribute decides whether using a bed destroys it here.
            if (block is BedBlock &&
                level.environmentAttributes().getValue(EnvironmentAttributes.BED_RULE, pos).destroyOnUse()
            ) {
                return true
            }

            // A charged anchor explodes where anchors do not work, unless it is being refilled with glowstone.
            if (block is RespawnAnchorBlock &&
                state.getValue(RespawnAnchorBlock.CHARGE) > 0 &&
                !level.environmentAttributes().getValue(EnvironmentAttributes.RESPAWN_ANCHOR_WORKS, pos) &&
                !(player.mainHandItem.`is`(Items.GLOWSTONE) &&
                    state.getValue(RespawnAnchorBlock.CHARGE) < RespawnAnchorBlock.MAX_CHARGES)
            ) {
                // An uncharged anchor does nothing when used, so only a charge above zero is
                // stopped.
                return true
            }
        }

        if (onlyHoldingBlocks.value) {
            val held = player.mainHandItem
            // Holding anything else lets every listed block open normally.
            if (!held.`is`(Items.END_CRYSTAL) && held.item !is BlockItem) return false
        }

        refreshList()
        // Registry keys carry a namespace, such as minecraft:anvil, which is why the parsed list
        // adds one to bare ids.
        return BuiltInRegistries.BLOCK.getKey(state.block).toString() in listed
    }

    /** Whether [entity] must be spared by a left-click of yours. */
    fun protectsFromHit(entity: Entity): Boolean {
        if (!enabled) return false

        if (friends.value && entity is Player && FriendManager.isFriend(entity.uuid)) return true
        // Players are left out here, so a named player is spared only by Friends or the No Hit
        // list.
        if (named.value && entity !is Player && entity.hasCustomName()) return true

        return noHit.has(entity.type)
    }

    /** Whether [entity] must be spared by an interaction of yours. */
    fun protectsFromUse(entity: Entity): Boolean = enabled && noUse.has(entity.type)

    private fun refreshList() {
        val raw = blocks.value
        // Comparing the raw text means typing in the setting triggers at most one parse per
        // change.
        if (raw == parsedFrom) return
        parsedFrom = raw

        // Commas, spaces and semicolons all separate entries; " Anvil; foo:bar ,," becomes
        // minecraft:anvil and foo:bar, and repeats collapse in the set.
        listed = raw
            .split(',', ' ', ';')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .map { if (':' in it) it else "minecraft:$it" }
            .toSet()
    }
}
