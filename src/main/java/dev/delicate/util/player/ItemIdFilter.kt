package dev.delicate.util.player

import dev.delicate.module.setting.StringSetting
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.item.ItemStack

class ItemIdFilter(private val settings: StringSetting) {
    private var lastRaw: String? = null
    private var ids: Set<String> = emptySet()

    fun isEmpty(): Boolean = getIds().isEmpty()

    fun containsItem(stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        val itemId = BuiltInRegistries.ITEM.getKey(stack.item).toString()
        return getIds().contains(itemId)
    }

    // Re-parses the setting only when its raw text changes
    private fun getIds(): Set<String> {
        val raw = settings.value
        if (raw != lastRaw) {
            lastRaw = raw
            ids = raw.split(',', ' ', ';')
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .map { if (it.contains(':')) it else "minecraft:$it" }
                .toSet()
        }
        return ids
    }
}
