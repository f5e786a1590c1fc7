/*
 * Maps each module category to a private-use glyph and draws any glyph as text in a given color.
 * The constants hold the codepoints that other GUI code passes to drawIcon, such as the eyedropper
 * button in the color picker.
 */
package dev.delicate.gui.kit

import dev.delicate.gui.font.DelicateFontCache
import dev.delicate.module.ModuleCategory
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/** Icon glyph codepoints (private use area) used across the GUI, plus a helper to draw them. */
object Icons {

    /**
     * A when expression must be exhaustive, and this one has no else branch, so adding a category
     * without a branch here stops the code from compiling.
     */
    fun categoryIcon(category: ModuleCategory): Char = when (category) {
        ModuleCategory.MOVEMENT -> MOVEMENT_ICON
        ModuleCategory.COMBAT -> COMBAT_ICON
        ModuleCategory.EXPLOITS -> EXPLOITS_ICON
        ModuleCategory.RENDER -> RENDER_ICON
        ModuleCategory.PLAYER -> PLAYER_ICON
        ModuleCategory.WORLD -> WORLD_ICON
        ModuleCategory.MISC -> MISC_ICON
        ModuleCategory.CLIENT -> CLIENT_ICON
    }

    /** Draws [iconChar] at (x, y) with [color]. */
    fun drawIcon(extractor: GuiGraphicsExtractor, font: Font, iconChar: Char, x: Int, y: Int, color: Int) {
        // The glyph is wrapped in a component from DelicateFontCache and drawn with
        // extractor.text, so the color argument applies to it like ordinary text.
        val component = DelicateFontCache.getIconComponent(iconChar)
        extractor.text(font, component, x, y, color, false)
    }

    /**
     * These codepoints lie in the Unicode private use area and have no standard meaning. They
     * appear as icons only when drawn with a font that defines them.
     */
    const val MOVEMENT_ICON = '\uE1B0'
    const val COMBAT_ICON = '\uE2B4'
    const val EXPLOITS_ICON = '\uE20C'
    const val RENDER_ICON = '\uE0BA'
    const val PLAYER_ICON = '\uE468'
    const val WORLD_ICON = '\uE1F3'
    const val MISC_ICON = '\uE4B3'
    const val CLIENT_ICON = '\uE242'

    // Further icon glyphs, named by codepoint.
    const val ICON_E0FF = '\uE0FF'
    const val ICON_E426 = '\uE426'
    const val ICON_E111 = '\uE111'
    const val ICON_E1C1 = '\uE1C1'
    const val ICON_E06D = '\uE06D'
    const val ICON_E06F = '\uE06F'
    const val ICON_E06E = '\uE06E'
    const val ICON_E070 = '\uE070'
    const val ICON_E151 = '\uE151'

    const val ICON_E06C = '\uE06C'
    const val ICON_E0EB = '\uE0EB'
    /**
     * ICON_E0BA has the same codepoint as RENDER_ICON, so both draw the same glyph.
     */
    const val ICON_E0BA = '\uE0BA'
    const val ICON_E0BB = '\uE0BB'
    const val ICON_E148 = '\uE148'
    const val ICON_E2B5 = '\uE2B5'
    const val ICON_E0E9 = '\uE0E9'
    const val ICON_E1C5 = '\uE1C5'
    const val ICON_E121 = '\uE121'
    const val ICON_E13D = '\uE13D'
    const val ICON_E11C = '\uE11C'
    const val ICON_E284 = '\uE284'
    const val ICON_E14D = '\uE14D'
    const val ICON_E247 = '\uE247'
    const val ICON_E145 = '\uE145'
    const val ICON_E156 = '\uE156'

    const val ICON_E0B2 = '\uE0B2'
    const val ICON_E19E = '\uE19E'
    const val ICON_E18E = '\uE18E'
    const val ICON_E1A2 = '\uE1A2'
    const val ICON_E1A1 = '\uE1A1'
    const val ICON_E1A4 = '\uE1A4'
    const val ICON_E123 = '\uE123'
    const val ICON_E259 = '\uE259'
    const val ICON_E154 = '\uE154'
    const val ICON_E1DD = '\uE1DD'
    const val ICON_E198 = '\uE198'
    const val ICON_E412 = '\uE412'
    const val ICON_E0F9 = '\uE0F9'
    const val ICON_E193 = '\uE193'
    const val ICON_E113 = '\uE113'
    const val ICON_E11B = '\uE11B'
    const val ICON_E09E = '\uE09E'
    const val ICON_E529 = '\uE529'
    const val ICON_E176 = '\uE176'
    const val ICON_E10B = '\uE10B'
    const val ICON_E0B6 = '\uE0B6'
    const val ICON_E140 = '\uE140'
    const val ICON_E0AC = '\uE0AC'
    const val ICON_E29A = '\uE29A'
    const val ICON_E11D = '\uE11D'
    const val ICON_E178 = '\uE178'
    const val ICON_E11E = '\uE11E'
    const val ICON_E1B4 = '\uE1B4'
    const val ICON_E26C = '\uE26C'
    const val ICON_E26D = '\uE26D'
    const val ICON_E1C3 = '\uE1C3'
    const val ICON_E106 = '\uE106'

    /**
     * ColorPicker draws this glyph as its top-right button, and clicking that button unbinds the
     * picker.
     */
    const val EYEDROPPER_ICON = '\uE1B2'

    const val ICON_SIZE = 9
}
