package dev.delicate.module

/**
 * The groups modules are listed under; entries order is the order the GUI and the modules
 * command show them in.
 */
enum class ModuleCategory(val displayName: String) {
    MOVEMENT("Movement"),
    COMBAT("Combat"),
    EXPLOITS("Exploits"),
    RENDER("Render"),
    PLAYER("Player"),
    WORLD("World"),
    MISC("Misc"),
    CLIENT("Client"),
}
