package dev.delicate.module.modules.world

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Block

/**
 * Keeps the blocks you break and place on screen until the server says so.
 */
class NoGlitchBlocks : Module(
    name = "NoGlitchBlocks",
    description = "Shows the blocks you break and place only once the server has, so a refused one never leaves a ghost",
    category = ModuleCategory.WORLD
) {
    private val keepBroken = boolSetting(
        "Break", "Keep a block you break on screen until the server removes it", true
    )
    private val keepPlaced = boolSetting(
        "Place", "Show a block you place only once the server puts it there", true
    )

    /**
     * Plays the break effect at [pos] while predictions are held off.
     * True when it did.
     */
    fun spawnBreakEffect(pos: BlockPos): Boolean {
        // This only acts inside a suppress call. Outside one, false tells the caller nothing was
        // played.
        if (!isEnabled || !keepBroken.value || suppressDepth == 0) return false
        val player = mc.player ?: return false
        val level = mc.level ?: return false
        // The particles and sound come from whatever block state is at pos when this is called.
        level.levelEvent(player, LEVEL_EVENT_BLOCK_BREAK, pos, Block.getId(level.getBlockState(pos)))
        return true
    }

    /** Placed blocks stay out until the server has them. */
    fun shouldHoldPlacement(): Boolean = isEnabled && keepPlaced.value && suppressDepth > 0

    companion object {
        /** World event 2001: block-break particles and sound. */
        private const val LEVEL_EVENT_BLOCK_BREAK = 2001

        /** How many [suppress] calls are running right now. */
        private var suppressDepth = 0

        /**
         * Runs [block] with your own predictions held off. Calls may nest.
         */
        @JvmStatic
        fun <T> suppress(block: () -> T): T {
            // A counter rather than a flag, so a nested call returning does not end the outer one.
            // The finally block restores it even when block throws.
            suppressDepth++
            try {
                return block()
            } finally {
                suppressDepth--
            }
        }
    }
}
