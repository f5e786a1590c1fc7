package dev.delicate.ui.menu

import net.minecraft.resources.Identifier

/**
 * Layout of the logo texture `assets/delicate/textures/ui/logo.png` (574x182).
 */
object LogoLayout {
    val TEXTURE: Identifier = Identifier.fromNamespaceAndPath("delicate", "textures/ui/logo.png")
    /**
     * These must match the PNG's pixel size of 574x182.
     */
    const val width = 574
    const val height = 182
}
