package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.RegistryFilterSetting
import net.minecraft.world.level.block.Block

/**
 * Shows only the listed blocks: while it is on, the block mixins hide every other block's shape,
 * force the faces of listed blocks to draw, and can make them glow.
 */
class XRayModule : Module(
    name = "XRay",
    description = "See only the blocks on your list, through everything else",
    category = ModuleCategory.RENDER,
) {
    /** Block ids kept visible; the .xray command edits this list. */
    val blocks: RegistryFilterSetting = blocksSetting("Blocks", "The blocks to keep visible", DEFAULT_BLOCKS)

    val glow: BooleanSetting = boolSetting("Glow", "Draw the listed blocks at full brightness", true)

    /** Off hides water and lava as well. */
    val fluids: BooleanSetting = boolSetting("Fluids", "Keep drawing water and lava", false)

    fun isListedBlock(block: Block): Boolean = blocks.isBlockAllowed(block)

    companion object {
        /** The list .xray reset goes back to. */
        val DEFAULT_BLOCKS: Set<String> = setOf(
            "minecraft:diamond_ore",
            "minecraft:deepslate_diamond_ore",
            "minecraft:ancient_debris",
            "minecraft:emerald_ore",
            "minecraft:deepslate_emerald_ore",
            "minecraft:gold_ore",
            "minecraft:deepslate_gold_ore",
            "minecraft:iron_ore",
            "minecraft:deepslate_iron_ore",
        )

        /** The registered instance, or null before modules are loaded. */
        val instance: XRayModule?
            get() = ModuleRegistry.findModuleByClass(XRayModule::class.java)
    }
}
