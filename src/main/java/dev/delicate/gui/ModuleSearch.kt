/*
 * Matches modules to a search query by normalized name, or by any setting whose normalized name
 * contains the normalized query. Setting matches are cached per module for one query at a time,
 * and any new query clears the whole cache.
 */
package dev.delicate.gui

import dev.delicate.module.Module
import dev.delicate.module.setting.Setting

object ModuleSearch {

    private var lastQuery: String? = null
    private val moduleCache: MutableMap<Module, List<Setting<*>>> = HashMap()

    private fun normalize(text: String): String = Setting.normalizeKey(text)

    fun matches(module: Module, query: String): Boolean =
        matchesName(module, query) || filterCached(module, query).isNotEmpty()

    private fun matchesName(module: Module, query: String): Boolean {
        val tokens = normalize(query)
        // When normalizing leaves nothing, the raw query is matched against the raw name, ignoring
        // case.
        if (tokens.isEmpty()) return module.name.contains(query, ignoreCase = true)
        return normalize(module.name).contains(tokens)
    }

    fun matchesSetting(setting: Setting<*>, query: String): Boolean {
        val tokens = normalize(query)
        return tokens.isNotEmpty() && normalize(setting.name).contains(tokens)
    }

    fun filter(module: Module, query: String): List<Setting<*>>? {
        // Null means no setting filtering applies: a blank query, a matching module name, or no
        // matching settings.
        if (query.isBlank()) return null
        if (matchesName(module, query)) return null
        val matches = filterCached(module, query)
        return matches.ifEmpty { null }
    }

    private fun filterCached(module: Module, query: String): List<Setting<*>> {
        if (query != lastQuery) {
            moduleCache.clear()
            lastQuery = query
        }
        return moduleCache.getOrPut(module) {
            module.settings.filter { matchesSetting(it, query) }
        }
    }
}
