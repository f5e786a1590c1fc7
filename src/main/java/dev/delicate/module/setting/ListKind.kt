package dev.delicate.module.setting

/**
 * noun holds the singular, lowercase word for each kind.
 */
enum class ListKind(val noun: String) {
    ENTITIES("entity"),
    BLOCKS("block"),
    ITEMS("item"),
}
