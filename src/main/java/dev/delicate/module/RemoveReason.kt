package dev.delicate.module

/**
 * Why a module watching the player's spot switches itself off; each has its own checkbox under
 * "Auto Disable", listed in entries order.
 */
enum class RemoveReason(val label: String, val description: String) {
    LEAVE("Leave", "When you step off the block you started on"),
    DEATH("Death", "When you die"),
    JUMP("Jump", "When you rise above the block you started on"),
    PEARL("Pearl", "When you throw an ender pearl"),
    CHORUS("Chorus", "When you eat a chorus fruit"),
    LAGBACK("Lagback", "When the server sets you back"),
}
