/*
 * Edits the Search module's block list from chat with add, remove, list and clear actions, and
 * completes the block argument. resolveBlockId turns input into the registry's full key, so
 * "stone" and "minecraft:stone" name the same entry. Add and remove both go through the setting's
 * toggle, after an isSelected check that makes each toggle go only in the intended direction.
 */
package dev.delicate.command.commands

import dev.delicate.command.Command
import dev.delicate.command.CommandCompletions
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SearchModule
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier

class SearchCommand : Command(
    "search",
    "Manage blocks for Search module",
    ".search <add|remove|list|clear> [block]",
    "blocksearch"
) {
    private val subcommands = listOf("add", "remove", "list", "clear")

    override val suggestions: List<String> get() = subcommands

    override fun suggest(args: List<String>): List<String> {
        // Only the block argument, the second word, gets custom completions. Every other position
        // is handled by Command.suggest.
        if (args.size != 2) return super.suggest(args)
        val module = ModuleRegistry.findModuleByClass(SearchModule::class.java) ?: return emptyList()
        return when (args[0].lowercase()) {
            "add" -> CommandCompletions.listBlockIds()
            "remove", "rm", "del" -> module.blocksSetting.value.map { it.removePrefix("minecraft:") }.sorted()
            else -> emptyList()
        }
    }

    override fun execute(args: List<String>) {
        val module = ModuleRegistry.findModuleByClass(SearchModule::class.java)
            ?: return sendError("Search module not found")

        when (val action = args.getOrNull(0)?.lowercase()) {
            null -> sendError("Usage: $usage")
            "add" -> addBlock(module, args.getOrNull(1) ?: return sendError("Usage: .search add <block>"))
            "remove", "rm", "del" -> removeBlock(module, args.getOrNull(1) ?: return sendError("Usage: .search remove <block>"))
            "clear" -> clearBlocks(module)
            "list" -> listBlocks(module)
            else -> sendError("Unknown action \u00a7f${action}\u00a7c — use \u00a7fadd\u00a7c, \u00a7fremove\u00a7c, \u00a7flist\u00a7c or \u00a7fclear")
        }
    }

    private fun addBlock(module: SearchModule, input: String) {
        val id = resolveBlockId(input) ?: return sendError("Unknown block \u00a7f$input")
        if (module.blocksSetting.isSelected(id)) {
            sendMessage("\u00a7e$id \u00a77is already in the search list")
            return
        }
        module.blocksSetting.toggle(id)
        sendMessage("\u00a7aAdded \u00a7f$id \u00a7ato search list")
    }

    private fun removeBlock(module: SearchModule, input: String) {
        // Input that does not resolve to a registered block is used verbatim. This means a stored
        // entry that no longer resolves can still be removed by typing it exactly.
        val id = resolveBlockId(input) ?: input
        if (!module.blocksSetting.isSelected(id)) {
            sendError("\u00a7f$id \u00a7cis not in the search list")
            return
        }
        module.blocksSetting.toggle(id)
        sendMessage("\u00a7aRemoved \u00a7f$id \u00a7afrom search list")
    }

    private fun listBlocks(module: SearchModule) {
        val blocks = module.blocksSetting.value
        if (blocks.isEmpty()) {
            sendMessage("\u00a77Search list is empty. Use \u00a7f.search add <block>")
            return
        }
        sendMessage("\u00a75Search list\u00a78 (${blocks.size})")
        blocks.sorted().forEach { sendMessage("\u00a7d- \u00a7f$it") }
    }

    private fun clearBlocks(module: SearchModule) {
        // Replaces the whole set at once instead of toggling each entry.
        module.blocksSetting.value = emptySet()
        sendMessage("\u00a7aCleared search list")
    }

    private fun resolveBlockId(input: String): String? {
        // A bare name gets the minecraft namespace, while input that already has a colon is kept
        // as typed.
        val withNamespace = if (input.contains(":")) input else "minecraft:$input"
        val identifier = Identifier.tryParse(withNamespace) ?: return null
        // An unknown id returns null here instead of falling back to a default block. The key is
        // then read back from the registry, so the stored id is always in its registry form.
        val block = BuiltInRegistries.BLOCK.getOptional(identifier).orElse(null) ?: return null
        return BuiltInRegistries.BLOCK.getKey(block).toString()
    }
}
