package dev.delicate.module.setting

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block

/**
 * A list of registry entries — entities, blocks or items — kept as a
 * set of registry IDs.
 */
class EntityListSetting(
    name: String,
    description: String,
    default: Set<String> = emptySet(),
    val kind: ListKind = ListKind.ENTITIES,
) : Setting<Set<String>>(name, description, default.toSet()) {
    val filter = StringSetting("Filter", "Type to narrow the list", "", 32)

    /** First visible row, kept across frames so the list scrolls. */
    var scroll = 0

    // Resolved into registry entries only when the id set changes
    private class Lookup<T>(val ids: Set<String>, val entries: Set<T>)

    /**
     * One cache per registry kind. Each holds ids and entries as one object, so a reader never
     * sees entries resolved from a different id set.
     */
    @Volatile private var types: Lookup<EntityType<*>>? = null
    @Volatile private var blocks: Lookup<Block>? = null
    @Volatile private var items: Lookup<Item>? = null

    operator fun contains(id: String): Boolean = id in value
    fun toggle(id: String) {
        // Assigns a new set rather than mutating, so the identity check in lookup sees the change
        // and re-resolves.
        value = if (id in value) value - id else value + id
    }

    /** True while [type] is in the list — safe to call from a hot loop. */
    fun has(type: EntityType<*>): Boolean =
        lookup(types, BuiltInRegistries.ENTITY_TYPE) { types = it }.contains(type)

    /** True while [block] is in the list — safe to call from a hot loop. */
    fun has(block: Block): Boolean =
        lookup(blocks, BuiltInRegistries.BLOCK) { blocks = it }.contains(block)

    /** True while [item] is in the list — safe to call from a hot loop. */
    fun has(item: Item): Boolean =
        lookup(items, BuiltInRegistries.ITEM) { items = it }.contains(item)

    private fun <T> lookup(
        cached: Lookup<T>?,
        registry: Registry<T>,
        store: (Lookup<T>) -> Unit,
    ): Set<T> {
        // Re-resolve only when the value reference changed
        val ids = value
        // Compares by reference. Every write assigns a fresh set, so an in-place mutation of value
        // would leave the cache stale.
        if (cached != null && cached.ids === ids) return cached.entries
        // Ids that don't parse or aren't registered are dropped here, never reported.
        val entries = ids.mapNotNullTo(HashSet()) { registry.getOptional(Identifier.tryParse(it) ?: return@mapNotNullTo null).orElse(null) }
        // Two threads may both resolve and store. Last write wins, and each stores a complete
        // Lookup.
        store(Lookup(ids, entries))
        return entries
    }

    /** Every id in this list's registry. */
    fun registryIds(): List<String> = registry().keySet().map { it.toString() }

    /**
     * Sorted for stable output. {"mod:x", "minecraft:zombie"} formats as "zombie, mod:x".
     */
    override fun format(): String =
        if (value.isEmpty()) "none" else value.sorted().joinToString(", ") { it.removePrefix("minecraft:") }

    override fun parse(text: String): String? {
        val tokens = text.split(',', ' ').map(String::trim).filter(String::isNotEmpty)
        if (tokens.isEmpty()) return "Name at least one ${kind.noun}"
        // A lone "clear" empties the list instead of being looked up.
        if (tokens.size == 1 && normalize(tokens[0]) == "clear") {
            value = emptySet()
            return null
        }
        // Any signed token switches to pure edit mode, so `-minecraft:cow`
        // keeps the rest of the list instead of clearing it
        val edit = tokens.any { it.startsWith('+') || it.startsWith('-') }
        // Without signs, the tokens replace the whole list. "cow pig" leaves exactly those two.
        val next = if (edit) value.toMutableSet() else mutableSetOf()
        tokens.forEach { raw ->
            val token = raw.removePrefix("+").removePrefix("-")
            // One unknown token rejects the whole input. next is a copy, so value stays unchanged.
            val id = resolve(token) ?: return "Unknown ${kind.noun} $token"
            // In edit mode unsigned tokens add, so "cow -pig" adds cow and removes pig.
            if (raw.startsWith('-')) next.remove(id) else next.add(id)
        }
        value = next
        return null
    }

    /** Resolves typed text to a registered id — nothing outside the registry is ever accepted. */
    private fun resolve(text: String): String? {
        // Bare names get the minecraft namespace: "cow" becomes "minecraft:cow".
        val id = Identifier.tryParse(if (':' in text) text else "minecraft:$text") ?: return null
        // Canonical form, so stored ids match registryIds() strings.
        val found = id.toString()
        return found.takeIf { registry().containsKey(id) }
    }

    private fun registry(): Registry<*> = when (kind) {
        ListKind.ENTITIES -> BuiltInRegistries.ENTITY_TYPE
        ListKind.BLOCKS -> BuiltInRegistries.BLOCK
        ListKind.ITEMS -> BuiltInRegistries.ITEM
    }
}
