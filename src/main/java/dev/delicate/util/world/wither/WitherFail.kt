/*
 * Six failure kinds as plain enum constants, carrying no data.
 */
package dev.delicate.util.world.wither

enum class WitherFail {
    SPACE,
    REACH,
    TAG,
    FACE,
    SUPPORT,
    GAP
}
