/*
 * Holds a set of registry id strings for entities, blocks or items, edited by toggling or by typed
 * lists. It answers whether a given block, item or entity type is selected. It does this by
 * resolving the ids into registry objects, caching the result for each registry. A cache stays
 * valid only while the value is the same set instance.
 */
package dev.delicate.module.setting

import net.minecraft.core.Registry
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block

/**
 * Registry-backed entity/block/item id multi-select with cached membership checks.
 */
class RegistryFilterSetting(
    name: String,
    description: String,
    default: Set<String> = emptySet(),
    val kind: TargetType = TargetType.ENTITIES,
) : Setting<Set<String>>(name, description, default.toSet()) {

    val filter = StringSetting("Filter", "Type to narrow the list", "", 32)

    var scroll = 0

    /**
     * Volatile so that a cache stored by one thread is visible to other threads.
     */
    @Volatile
    private var entityCache: RegistryCache<EntityType<*>>? = null

    @Volatile
    private var blockCache: RegistryCache<Block>? = null

    @Volatile
    private var itemCache: RegistryCache<Item>? = null

    fun isBlockAllowed(block: Block): Boolean {
        // Each check uses the registry of the queried object's own type, whatever kind is set to.
        val cache = resolveCache(blockCache, BuiltInRegistries.BLOCK) { blockCache = it }
        return block in cache.values
    }

    fun isItemAllowed(item: Item): Boolean {
        val cache = resolveCache(itemCache, BuiltInRegistries.ITEM) { itemCache = it }
        return item in cache.values
    }

    fun isEntityAllowed(type: EntityType<*>): Boolean {
        val cache = resolveCache(entityCache, BuiltInRegistries.ENTITY_TYPE) { entityCache = it }
        return type in cache.values
    }

    // The cache stays valid while the value is the very same set instance.
    private inline fun <T> resolveCache(
        cached: RegistryCache<T>?,
        registry: Registry<T>,
        store: (RegistryCache<T>) -> Unit,
    ): RegistryCache<T> {
        val current = value
        // The test is identity, not equality: toggle and applyText always store a new set, so any
        // edit forces a rebuild.
        if (cached != null && cached.keys === current) return cached
        val resolved = current.mapNotNullTo(HashSet<T>()) {
            // Ids that fail to parse or are not registered are dropped, so they can never match.
            registry.getOptional(Identifier.tryParse(it) ?: return@mapNotNullTo null)
                .orElse(null)
        }
        val next = RegistryCache(current, resolved)
        store(next)
        return next
    }

    fun isSelected(id: String): Boolean = id in value

    fun toggle(id: String) {
        set(if (id in value) value - id else value + id)
    }

    override fun applyText(text: String): String? {
        // Tokens are split on commas and spaces, so "+zombie, -creeper" yields "+zombie" and
        // "-creeper".
        val tokens = text.split(',', ' ').map(String::trim).filter(String::isNotEmpty)
        if (tokens.isEmpty()) return "Name at least one ${kind.noun}"
        // A lone "clear" empties the set
        if (tokens.size == 1 && tokens[0].normalize() == "clear") {
            set(emptySet())
            return null
        }
        // If any token carries a + or - prefix, the edit starts from the current set; otherwise
        // the list replaces it. In additive mode, unprefixed tokens are added too.
        val additive = tokens.any { it.startsWith('+') || it.startsWith('-') }
        val next: LinkedHashSet<String> = if (additive) LinkedHashSet(value) else LinkedHashSet()
        for (token in tokens) {
            val negative = token.startsWith('-')
            val name = token.removePrefix("+").removePrefix("-")
            // One unknown token aborts the whole edit before set, so the value stays unchanged.
            val id = toRegistryId(name) ?: return "Unknown ${kind.noun} $name"
            if (negative) {
                next.remove(id)
            } else {
                next.add(id)
            }
        }
        set(next)
        return null
    }

    /** Normalizes user text to a registry id, or null if it isn't registered. */
    private fun toRegistryId(input: String): String? {
        // A bare name gets the minecraft namespace, so "zombie" becomes "minecraft:zombie".
        val id = Identifier.tryParse(if (':' in input) input else "minecraft:$input") ?: return null
        // Returns the id's canonical string form, but only if the registry for the current kind
        // contains it.
        return id.toString().takeIf { registryStorage().containsKey(id) }
    }

    private fun registryStorage(): net.minecraft.core.Registry<*> = when (kind) {
        TargetType.ENTITIES -> BuiltInRegistries.ENTITY_TYPE
        TargetType.BLOCKS -> BuiltInRegistries.BLOCK
        TargetType.ITEMS -> BuiltInRegistries.ITEM
    }

    /** All registered ids of the current kind, as strings. */
    fun registryIds(): List<String> = registryStorage().keySet().map(Identifier::toString)

    /**
     * Ids are sorted before the namespace is stripped: {"mod:x", "minecraft:zombie"} shows as
     * "zombie, mod:x".
     */
    override fun toDisplayString(): String = if (value.isEmpty()) "none" else value.sorted()
        .joinToString(", ") { id -> id.removePrefix("minecraft:") }

    /**
     * Pairs the exact set instance a cache was built from with the objects resolved from it.
     */
    private class RegistryCache<T>(
        val keys: Set<String>,
        val values: Set<T>,
    )
}
