/*
 * Thin helpers that take a cached component from DelicateFontCache and pass it to Font or
 * GuiGraphicsExtractor. The component sets the typeface: getDefaultComponent gives JetBrains,
 * getGuiComponent gives Google Sans, and getStyledComponent follows the font setting, each in its
 * GUI variant when guiMode is on at call time.
 */
package dev.delicate.gui.font

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

internal fun getTextWidth(font: Font, text: String): Int =
    DelicateFontCache.getTextWidth(font, text)

/**
 * Measures the JetBrains component, and unlike getTextWidth it does not cache the width.
 */
internal fun getPlainTextWidth(font: Font, text: String): Int =
    font.width(DelicateFontCache.getDefaultComponent(text))

internal fun getGuiTextWidth(font: Font, text: String): Int =
    font.width(DelicateFontCache.getGuiComponent(text))

internal fun drawTextAt(graphics: GuiGraphicsExtractor, font: Font, text: String, x: Float, y: Float, color: Int) {
    val pose = graphics.pose()
    pose.pushMatrix()
    // The float offset on the pose allows sub-pixel placement, and push/pop keeps the translation
    // from reaching later draws. The shadow here is always on.
    pose.translate(x, y)
    graphics.text(font, DelicateFontCache.getGuiComponent(text), 0, 0, color, true)
    pose.popMatrix()
}

internal fun drawText(graphics: GuiGraphicsExtractor, font: Font, text: String, x: Int, y: Int, color: Int) {
    graphics.text(font, DelicateFontCache.getDefaultComponent(text), x, y, color, DelicateFontCache.isShadowed)
}

internal fun drawGuiText(graphics: GuiGraphicsExtractor, font: Font, text: String, x: Int, y: Int, color: Int) {
    graphics.text(font, DelicateFontCache.getStyledComponent(text), x, y, color, DelicateFontCache.isShadowed)
}

internal fun drawTextShadowed(
    graphics: GuiGraphicsExtractor,
    font: Font,
    text: String,
    x: Int,
    y: Int,
    color: Int,
    shadow: Boolean,
) {
    // Shadow is drawn only if the caller asks for it and textShadow is not OFF.
    graphics.text(font, DelicateFontCache.getStyledComponent(text), x, y, color, shadow && DelicateFontCache.isShadowed)
}

internal fun drawCenteredGuiText(
    graphics: GuiGraphicsExtractor,
    font: Font,
    text: String,
    x: Int,
    y: Int,
    color: Int,
) {
    graphics.centeredText(font, DelicateFontCache.getStyledComponent(text), x, y, color)
}
