/*
 * Manages the XRay module's block list from chat. The add, remove, list, clear and reset
 * subcommands all act on that module's blocks setting, which is looked up by class on every call.
 * Block names that users type are resolved to full registry ids, so "diamond_ore" and
 * "minecraft:diamond_ore" name the same entry. For the second word, tab completion offers registry
 * block ids after add, and the current list without the minecraft: prefix after remove.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.XRayModule
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.level.block.Block

class XrayCommand : Command(
    name = "xray",
    description = "Manage blocks for XRay module",
    usage = ".xray <add|remove|list|clear|reset> [block]",
) {
    /**
     * These are the first-word completions. The rm and del aliases work in execute but are not
     * offered here.
     */
    private val subcommands = listOf("add", "remove", "list", "clear", "reset")

    override val suggestions: List<String> get() = subcommands

    /**
     * Only second-word completion is handled here. Every other position goes to the base
     * implementation.
     */
    override fun suggest(args: List<String>): List<String> {
        if (args.size != 2) {
            return super.suggest(args)
        }

        // If no XRay module is registered, there is nothing to complete, so an empty list is
        // returned.
        val xrayModule = ModuleRegistry.findModuleByClass(XRayModule::class.java) ?: return emptyList()
        // Remove completions drop the minecraft: prefix to match what users type. resolveBlockId
        // adds the prefix back.
        return when (args[0].lowercase()) {
            "add" -> CommandCompletions.listBlockIds()
            "remove", "rm", "del" -> xrayModule.blocks.value.map { id: String -> id.removePrefix("minecraft:") }.sorted()
            else -> emptyList()
        }
    }

    override fun execute(args: List<String>) {
        val xrayModule = ModuleRegistry.findModuleByClass(XRayModule::class.java) ?: run {
            sendError("XRay module not found")
            return
        }

        val action = args.getOrNull(0) ?: run {
            sendError("Usage: $usage")
            return
        }

        // The action is matched case-insensitively, and an unknown action is echoed back in its
        // lowercased form.
        when (val normalized = action.lowercase()) {
            "add" -> {
                val input = args.getOrNull(1) ?: run {
                    sendError("Usage: .xray add <block>")
                    return
                }
                addBlock(xrayModule, input)
            }

            "remove", "rm", "del" -> {
                val input = args.getOrNull(1) ?: run {
                    sendError("Usage: .xray remove <block>")
                    return
                }
                removeBlock(xrayModule, input)
            }

            "list" -> listBlocks(xrayModule)

            "clear" -> clearBlocks(xrayModule)

            "reset" -> resetBlocks(xrayModule)

            else -> sendError("Unknown action §f$normalized§c — use §fadd§c, §fremove§c, §flist§c, §fclear§c or §freset")
        }
    }

    private fun addBlock(xrayModule: XRayModule, input: String) {
        val blockId = resolveBlockId(input) ?: run {
            sendError("Unknown block §f$input")
            return
        }

        // toggle flips membership, so without this check, adding a block that is already listed
        // would remove it.
        if (xrayModule.blocks.isSelected(blockId)) {
            sendMessage("§e$blockId §7is already in the xray list")
            return
        }

        xrayModule.blocks.toggle(blockId)
        sendMessage("§aAdded §f$blockId §ato xray list")
    }

    private fun removeBlock(xrayModule: XRayModule, input: String) {
        // If the input does not resolve to a registered block, the raw text is used instead. An
        // entry can then still be removed when it is typed exactly as stored.
        val blockId = resolveBlockId(input) ?: input

        if (!xrayModule.blocks.isSelected(blockId)) {
            sendError("§f$blockId §cis not in the xray list")
            return
        }

        // Membership was just confirmed, so this toggle always removes the block.
        xrayModule.blocks.toggle(blockId)
        sendMessage("§aRemoved §f$blockId §afrom xray list")
    }

    private fun listBlocks(xrayModule: XRayModule) {
        val blocks = xrayModule.blocks.value
        if (blocks.isEmpty()) {
            sendMessage("§7XRay list is empty. Use §f.xray add <block>")
            return
        }

        sendMessage("§5XRay list§8 (${blocks.size})")
        // The blocks are sorted so the listing comes out in the same order on every call.
        blocks.sorted().forEach { blockId ->
            sendMessage("§d- §f$blockId")
        }
    }

    private fun clearBlocks(xrayModule: XRayModule) {
        // This assigns an empty set directly, whereas reset restores the setting's defaults.
        xrayModule.blocks.value = emptySet()
        sendMessage("§aCleared xray list")
    }

    private fun resetBlocks(xrayModule: XRayModule) {
        xrayModule.blocks.reset()
        sendMessage("§aReset xray list to defaults")
    }

    private fun resolveBlockId(input: String): String? {
        // Input without a namespace gets the minecraft: prefix: "stone" becomes "minecraft:stone",
        // while "mod:ore" is kept unchanged.
        val normalized = if (input.contains(":")) input else "minecraft:$input"
        // A malformed id makes tryParse return null, and this method then returns null as well.
        val key = Identifier.tryParse(normalized) ?: return null
        // An id that no block is registered under also gives null. The key is read back from the
        // registry so the stored string is in its registered form.
        val block = BuiltInRegistries.BLOCK.getOptional(key).orElse(null) ?: return null
        return BuiltInRegistries.BLOCK.getKey(block).toString()
    }
}
