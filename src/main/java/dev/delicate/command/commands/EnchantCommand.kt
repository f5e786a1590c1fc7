/*
 * A creative-only command that writes enchantments onto a copy of the held item. It puts the copy
 * back into the selected hotbar slot through CreativeItemSetter. The first argument is one
 * enchantment name or "all", resolved against the player's ENCHANTMENT registry lookup. The
 * optional second argument is a level applied to every chosen enchantment; when it is absent, each
 * one gets its own maximum level.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.resources.ResourceKey
import net.minecraft.tags.EnchantmentTags
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.EnchantmentHelper
import net.minecraft.world.item.enchantment.ItemEnchantments

class EnchantCommand : Command(
    "enchant",
    "Creative mode: enchant the held item, past the normal levels too",
    ".enchant <enchantment|all> [level]",
) {

    override fun execute(args: List<String>) {
        // Without a player the command returns without any message.
        val player = DelicateMod.mc.player ?: return
        if (!player.hasInfiniteMaterials()) {
            sendError("Only works in creative mode")
            return
        }

        val name = args.firstOrNull()?.lowercase() ?: run {
            sendError("Usage: $usage")
            return
        }
        val levelArg = args.getOrNull(1)
        // A level that is not an integer aborts the command. An absent level stays null, which
        // later means each enchantment's max level.
        val level = if (levelArg != null) {
            levelArg.toIntOrNull() ?: run {
                sendError("§f$levelArg §cis not a level")
                return
            }
        } else {
            null
        }
        // Only 1 through 255 pass, so 0 and 300 are both rejected.
        if (level != null && level !in 1..MAX_LEVEL) {
            sendError("Levels go from 1 to $MAX_LEVEL")
            return
        }

        // The copy is edited and then set back whole, so the held stack is changed only through
        // setSlot.
        val stack = player.mainHandItem.copy()
        if (stack.isEmpty) {
            sendError("Hold an item first")
            return
        }

        val lookup = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)

        val enchantments = if (name == "all") {
            // "all" keeps every enchantment that isApplicable accepts, which skips curses and
            // anything the item can't take.
            lookup.listElements().filter { isApplicable(stack, it) }.toList()
        } else {
            // A bare name gets the "minecraft" namespace, so "sharpness" becomes
            // "minecraft:sharpness". Names that don't parse as an identifier are reported as
            // unknown.
            val id = Identifier.tryParse(if (':' in name) name else "minecraft:$name") ?: run {
                sendError("Unknown enchantment §f$name")
                return
            }
            val reference = lookup.get(ResourceKey.create(Registries.ENCHANTMENT, id)).orElse(null)
            if (reference == null) {
                sendError("Unknown enchantment §f$name")
                return
            }
            listOf(reference)
        }

        // Only the "all" path can get here empty, because a single name always yields one element.
        if (enchantments.isEmpty()) {
            sendError("Nothing applies to this item")
            return
        }

        // updateEnchantments hands over a mutable copy of the stack's enchantments and stores the
        // result back on the stack.
        EnchantmentHelper.updateEnchantments(stack) { applyEnchantments(it, enchantments, level) }
        CreativeItemSetter.setSlot(player.inventory.selectedSlot, stack)

        val suffix = if (enchantments.size == 1) "" else "s"
        sendMessage("§aEnchanted with §f${enchantments.size} §aenchantment$suffix")
    }

    private companion object {
        /** Highest level the command accepts. */
        const val MAX_LEVEL = 255

        private fun isApplicable(stack: ItemStack, enchantment: Holder.Reference<Enchantment>): Boolean {
            return !enchantment.`is`(EnchantmentTags.CURSE) && enchantment.value().canEnchant(stack)
        }

        private fun applyEnchantments(
            mutable: ItemEnchantments.Mutable,
            enchantments: List<Holder<Enchantment>>,
            level: Int?,
        ) {
            for (enchantment in enchantments) {
                // set replaces any level the item already has for that enchantment. A null level
                // falls back to that enchantment's maxLevel.
                mutable.set(enchantment, level ?: enchantment.value().maxLevel)
            }
        }
    }
}
