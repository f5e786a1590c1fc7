/*
 * Sizes a HUD box from the Scale setting and draws the local player's live model inside it.
 * measure turns the fixed 40 by 64 base into the box's base width and height. renderContent then
 * combines those values with the screen position to build the rectangle, model scale and look-at
 * point it passes to ShapeRenderer.drawEntity, so the box only follows a new scale after measure
 * has run again.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.render.ShapeRenderer
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Player View: the local player's 3D model drawn live in the HUD through
 * [ShapeRenderer.drawEntity]. The panel behind it is optional.
 */
class PlayerViewPart(module: Module) : HudElement(
    module, "playerview", "Player View",
    HudEditor.HorizontalAlign.LEFT, HudEditor.VerticalAlign.TOP,
    offsetX = 2, offsetY = 90, enabled = false
) {
    private val scaleSetting = floatSetting("Scale", "Size of the model", 1f, 0.5f, 2f)
    private val backgroundSetting = booleanSetting("Background", "Draw the panel behind the model", false)

    override fun measure(font: Font) {
        // Sizes are rounded after scaling: at scale 1.3 the box is 52 wide and 83 high (64 × 1.3 =
        // 83.2).
        position.baseWidth = (MODEL_WIDTH * scaleSetting.value).roundToInt()
        position.baseHeight = (MODEL_HEIGHT * scaleSetting.value).roundToInt()
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext) {
        // Returning before the background call means that with no local player neither the panel
        // nor the model is drawn.
        val player = mc.player ?: return
        if (backgroundSetting.value) renderBackground(extractor, context)

        val left = position.screenX
        val top = position.screenY
        val right = left + position.baseWidth
        val bottom = top + position.baseHeight
        // The model scale follows the box height: a 64-high box gives 27 (26.88 rounded), and
        // coerceAtLeast(1) keeps it at one or more.
        val modelScale = (position.baseHeight * 0.42f).roundToInt().coerceAtLeast(1)

        // Look-at point: horizontal centre of the panel, 30% down from its top.
        val mouseX = (left + right) / 2f
        val mouseY = top + position.baseHeight * 0.3f

        ShapeRenderer.drawEntity(
            extractor, left, top, right, bottom, modelScale,
            mouseX, mouseY, player
        )
    }

    private companion object {
        const val MODEL_WIDTH = 40
        const val MODEL_HEIGHT = 64
    }
}
