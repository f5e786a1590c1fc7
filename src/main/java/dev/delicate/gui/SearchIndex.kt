/*
 * Filters the entity, block and item registries by a typed query for selection lists. On the first
 * search, each registry is turned into a list of id and display-name entries sorted by lower-cased
 * name. Matching is a substring test on a key computed once per entry. A single cached result is
 * kept, keyed by the raw query and the target type and shared across all three kinds. Repeating a
 * call with the same input returns the same list without filtering again.
 */
package dev.delicate.gui

import dev.delicate.module.setting.TargetType

import java.util.Locale

import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.world.entity.EntityType
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Block

object SearchIndex {
    /**
     * Computed once on first read; the registry is not read again after that.
     */
    private val entityEntries: List<SearchEntry> by lazy { buildEntityEntries() }
    private val blockEntries: List<SearchEntry> by lazy { buildBlockEntries() }
    private val itemEntries: List<SearchEntry> by lazy { buildItemEntries() }

    /**
     * The cache key compares the query as typed, so " zom" and "zom" are cached separately even
     * though they give the same results.
     */
    private var lastQuery: String? = null
    private var lastFilter: TargetType = TargetType.ENTITIES
    private var lastResults: List<SearchEntry> = emptyList()

    fun getRegistryKey(type: EntityType<*>): String {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type).toString()
    }

    fun searchEntities(query: String): List<SearchEntry> {
        if (query == lastQuery && TargetType.ENTITIES == lastFilter) return lastResults
        val pool = entityEntries

        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        // A query that is blank after trimming returns the whole sorted pool.
        lastResults = if (normalizedQuery.isEmpty())
            pool
        else
            pool.filter { entry: SearchEntry -> entry.searchKey.contains(normalizedQuery) }
        lastQuery = query
        lastFilter = TargetType.ENTITIES
        return lastResults
    }

    fun search(type: TargetType, query: String): List<SearchEntry> {
        if (type == TargetType.ENTITIES) return searchEntities(query)
        if (query == lastQuery && type == lastFilter) return lastResults
        // Any type other than BLOCKS reads the item pool.
        val pool = if (type == TargetType.BLOCKS) blockEntries else itemEntries

        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        lastResults = if (normalizedQuery.isEmpty())
            pool
        else
            pool.filter { entry: SearchEntry -> entry.searchKey.contains(normalizedQuery) }
        lastQuery = query
        lastFilter = type
        return lastResults
    }

    private fun buildEntityEntries(): List<SearchEntry> {
        return BuiltInRegistries.ENTITY_TYPE
            .map { type: EntityType<*> ->
                SearchEntry(
                    getRegistryKey(type),
                    type.description.string
                )
            }
            .sortedWith(SearchIndex.EntityNameComparator<SearchEntry?>())
    }

    private fun buildBlockEntries(): List<SearchEntry> {
        return BuiltInRegistries.BLOCK
            .filter { block: Block -> !block.defaultBlockState().isAir() }
            .map { block: Block ->
                SearchEntry(
                    BuiltInRegistries.BLOCK.getKey(block).toString(),
                    block.name.string
                )
            }
            .sortedWith(SearchIndex.BlockNameComparator<SearchEntry?>())
    }

    private fun buildItemEntries(): List<SearchEntry> {
        return BuiltInRegistries.ITEM
            .filter { item: Item -> item != Items.AIR }
            .map { item: Item ->
                SearchEntry(
                    BuiltInRegistries.ITEM.getKey(item).toString(),
                    ItemStack(item).hoverName.string
                )
            }
            .sortedWith(SearchIndex.ItemNameComparator<SearchEntry?>())
    }

    class SearchEntry(val id: String, val name: String) {
        val searchKey: String

        init {
            // The lower-cased name comes first, then the id as given, so a query can hit either
            // the display name or the namespaced id.
            this.searchKey = name.lowercase(Locale.ROOT) + " " + id
        }
    }

    /**
     * All three comparators order entries by lower-cased name, and sortedWith is stable, so equal
     * names keep registry order. The !! calls hold because the built lists contain no nulls.
     */
    private class EntityNameComparator<T> : Comparator<SearchEntry?> {
        override fun compare(a: SearchEntry?, b: SearchEntry?): Int {
            return a!!.name.lowercase(Locale.ROOT).compareTo(b!!.name.lowercase(Locale.ROOT))
        }
    }

    private class BlockNameComparator<T> : Comparator<SearchEntry?> {
        override fun compare(a: SearchEntry?, b: SearchEntry?): Int {
            return a!!.name.lowercase(Locale.ROOT).compareTo(b!!.name.lowercase(Locale.ROOT))
        }
    }

    private class ItemNameComparator<T> : Comparator<SearchEntry?> {
        override fun compare(a: SearchEntry?, b: SearchEntry?): Int {
            return a!!.name.lowercase(Locale.ROOT).compareTo(b!!.name.lowercase(Locale.ROOT))
        }
    }
}
