package dev.delicate.kit

import net.minecraft.core.Holder
import net.minecraft.core.component.DataComponents
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.alchemy.Potion
import net.minecraft.world.item.alchemy.PotionContents
import java.util.Optional

/**
 * Representation of a kit-inventory item by item identifier and optional potion name.
 * Used for resolving kit layouts and comparing inventory contents to saved kits.
 */
data class KitItem(val id: String, val potion: String? = null) {

    /**
     * Check if the given [ItemStack] matches this kit item's identity.
     * For potions: same item type AND same potion effect (regardless of count).
     */
    fun matches(stack: ItemStack): Boolean {
        // An empty stack resolves to null, so it never matches.
        val resolved = resolve(stack)
        // Data-class equality compares only id and potion, so count and other components are
        // ignored.
        return resolved == this
    }

    companion object {
        /**
         * Resolve an [ItemStack] into a [KitItem].
         *
         * @return [KitItem] if the stack is non-empty, null otherwise.
         * Potion effects are resolved from [DataComponents.POTION_CONTENTS] via key name.
         */
        fun resolve(stack: ItemStack): KitItem? {
            if (stack.isEmpty) return null

            val potionContents: PotionContents? = stack.get(DataComponents.POTION_CONTENTS)
            // Null when the stack has no potion contents or the potion holder has no registry key.
            val potionName: String? = potionContents?.potion()
                ?.flatMap { holder -> unwrapPotion(holder) }
                ?.map { key -> keyToString(key) }
                ?.orElse(null)

            // Registry identifier string in namespace:path form.
            val itemId = BuiltInRegistries.ITEM.getKey(stack.item).toString()
            return KitItem(itemId, potionName)
        }

        private fun unwrapPotion(holder: Holder<Potion>): Optional<ResourceKey<Potion>> {
            return holder.unwrapKey()
        }

        private fun keyToString(key: ResourceKey<Potion>): String {
            return key.identifier().toString()
        }
    }
}
