/*
 * Lists three target kinds, each paired with a singular lowercase noun string.
 */
package dev.delicate.module.setting

enum class TargetType(val noun: String) {
    ENTITIES("entity"),
    BLOCKS("block"),
    ITEMS("item"),
}
