package dev.delicate.util.player

import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState

/**
 * Checks whether a block's class hierarchy (below BlockBehaviour) declares useWithoutItem or
 * useItemOn. Results are cached per block class.
 */
object BlockUseChecker {
    private val overrideCache = HashMap<Class<*>, Boolean>()

    fun overridesUse(state: BlockState): Boolean {
        val type: Class<*> = state.block::class.java
        return overrideCache.getOrPut(type, { hasUseOverride(type) })
    }

    private fun hasUseOverride(start: Class<*>): Boolean {
        var type: Class<*>? = start
        while (type != null && type != BlockBehaviour::class.java) {
            if (type.declaredMethods.any { it.name == USE_WITHOUT_ITEM_METHOD || it.name == USE_ITEM_ON_METHOD })
                return true
            type = type.superclass
        }
        return false
    }

    private const val USE_WITHOUT_ITEM_METHOD = "useWithoutItem"
    private const val USE_ITEM_ON_METHOD = "useItemOn"
}
