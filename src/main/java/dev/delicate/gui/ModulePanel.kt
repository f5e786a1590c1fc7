/*
 * Keeps per-category panel state and builds the category's module list from the registry, caching
 * it. It also filters that list by a query and reuses the previous result when the same query
 * repeats.
 */
package dev.delicate.gui

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.ClickGuiModule

class ModulePanel(val module: ModuleCategory) {
    val selectedModules: MutableSet<Module> = LinkedHashSet()
    var isListening: Boolean = false
    var scale: Float = 1.0f
    var posX: Float = Float.NaN
    var posY: Float = Float.NaN
    var width: Int = 0
    var scrollX: Int = Int.MIN_VALUE
    var scrollY: Int = Int.MIN_VALUE
    var startValue: Int? = null
    var endValue: Int? = null
    private var cachedModules: List<Module>? = null
    private var lastSearch: String? = null
    private var searchResults: List<Module> = emptyList()

    /**
     * Filters the registry by this panel's category. The result is cached only once the registry
     * holds any module, so a read made before registration does not keep an empty list.
     */
    val visibleModules: List<Module>
        get() {
            val cached = cachedModules
            if (cached != null) return cached
            val result = ModuleRegistry.modules.filter { it.category == module }
            if (ModuleRegistry.modules.isNotEmpty()) {
                cachedModules = result
            }
            return result
        }

    /**
     * An empty query returns the whole category list. A query equal to the last one returns the
     * stored matches without filtering again.
     */
    fun search(query: String): List<Module> {
        if (query.isEmpty()) return visibleModules
        if (query == lastSearch) return searchResults
        val matches = visibleModules.filter { ModuleSearch.matches(it, query) }
        lastSearch = query
        searchResults = matches
        return matches
    }

    companion object Defaults {
        /**
         * Read from the ClickGui instance on every access, and 16 when the instance or its setting
         * is null.
         */
        val defaultHeight: Int
            get() {
                val cg = ClickGuiModule.getInstance()
                return cg?.rowHeight?.value ?: 16
            }

        const val ROW_HEIGHT: Int = 64
        const val ROW_HEIGHT_LARGE: Int = 80
        const val PANEL_WIDTH: Int = 260
    }
}
