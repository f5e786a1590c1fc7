/*
 * Draws a keystroke display: W above A, S and D, an optional row of left and right mouse buttons
 * showing clicks from the last second, and an optional jump bar. Keys whose binding is down are
 * drawn in the HUD accent colour. Click counting happens in measure. updateClicks samples the
 * attack and use keys once per call, records a timestamp on each press transition and drops
 * timestamps older than one second. The deque sizes that renderContent prints are therefore the
 * presses seen over the last second.
 */
package dev.delicate.hud.parts

import dev.delicate.gui.HudEditor
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.hud.HudContext
import dev.delicate.hud.HudElement
import dev.delicate.module.Module
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.KeyMapping
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import java.util.Locale

class KeystrokesHud(h: Module) : HudElement(h, "keystrokes", "Keystrokes", HudEditor.HorizontalAlign.RIGHT, HudEditor.VerticalAlign.BOTTOM, 2, 38, false) {
    private val showMouse = booleanSetting("Mouse", "Show the mouse buttons with clicks per second", true)
    private val showSpace = booleanSetting("Space", "Show the jump key", true)

    /**
     * Press timestamps in milliseconds, oldest first. Entries are appended at the back and pruned
     * from the front, so they stay in order.
     */
    private val leftClicks = ArrayDeque<Long>()
    private val rightClicks = ArrayDeque<Long>()
    private var wasAttackDown = false
    private var wasUseDown = false

    override fun measure(font: Font) {
        // Three keys and two gaps plus 8 px padding: 54 + 4 + 8 = 66.
        position.baseWidth = KEY_SIZE * 3 + KEY_GAP * 2 + 8
        var rows = 2
        if (showMouse.value) rows++
        val spaceHeight = if (showSpace.value) ROW_HEIGHT + 2 else 0
        // With both the mouse and space rows: 3*18 + 2*2 + 11 + 8 = 77.
        position.baseHeight = rows * KEY_SIZE + (rows - 1) * KEY_GAP + spaceHeight + 8
        updateClicks()
    }

    private fun updateClicks() {
        val now = System.currentTimeMillis()
        val options = mc.options
        val attackDown = options.keyAttack.isDown()
        val useDown = options.keyUse.isDown()

        // Only a change from up to down is counted, so a held button adds one entry. A press that
        // starts and ends between two measure calls is not seen.
        if (attackDown && !wasAttackDown) leftClicks.addLast(now)
        if (useDown && !wasUseDown) rightClicks.addLast(now)
        wasAttackDown = attackDown
        wasUseDown = useDown

        // After pruning, each deque holds only presses from the last 1000 ms, so its size is the
        // clicks-per-second value.
        while (leftClicks.isNotEmpty() && now - leftClicks.first() > 1000L) leftClicks.removeFirst()
        while (rightClicks.isNotEmpty() && now - rightClicks.first() > 1000L) rightClicks.removeFirst()
    }

    override fun renderContent(extractor: GuiGraphicsExtractor, font: Font, c1: HudContext) {
        val options = mc.options
        val x = position.screenX + 4
        var y = position.screenY + 4

        // WASD cluster.
        drawKey(extractor, font, c1, x + KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, keyLabel(options.keyUp, "W"), options.keyUp.isDown)
        y += KEY_SIZE + KEY_GAP
        drawKey(extractor, font, c1, x, y, KEY_SIZE, KEY_SIZE, keyLabel(options.keyLeft, "A"), options.keyLeft.isDown)
        drawKey(extractor, font, c1, x + KEY_SIZE + KEY_GAP, y, KEY_SIZE, KEY_SIZE, keyLabel(options.keyDown, "S"), options.keyDown.isDown)
        drawKey(extractor, font, c1, x + (KEY_SIZE + KEY_GAP) * 2, y, KEY_SIZE, KEY_SIZE, keyLabel(options.keyRight, "D"), options.keyRight.isDown)
        y += KEY_SIZE + KEY_GAP

        val fullWidth = KEY_SIZE * 3 + KEY_GAP * 2
        if (showMouse.value) {
            // Splits the 58 px width around a 2 px gap: left is (58 - 2)/2 = 28 and right is 58 -
            // 28 - 2 = 28. Any odd remainder goes to the right button.
            val leftWidth = (fullWidth - 2) / 2
            val rightWidth = fullWidth - leftWidth - 2
            drawKey(extractor, font, c1, x, y, leftWidth, KEY_SIZE, leftClicks.size.toString() + " CPS", options.keyAttack.isDown(), "LMB")
            drawKey(extractor, font, c1, x + leftWidth + 2, y, rightWidth, KEY_SIZE, rightClicks.size.toString() + " CPS", options.keyUse.isDown(), "RMB")
            y += KEY_SIZE + KEY_GAP
        }
        if (showSpace.value) {
            val down = options.keyJump.isDown()
            drawBox(extractor, c1, x, y, x + fullWidth, y + ROW_HEIGHT, KEY_RADIUS, if (down) c1.accentColor() else c1.backgroundColor())
            // The bar is a third of the row, 58/3 ≈ 19.3 px, centred horizontally. barY centres a
            // 1 px tall line in the 9 px row.
            val barWidth = fullWidth / 3f
            val barX = x + (fullWidth - barWidth) / 2
            val barY = y + ROW_HEIGHT / 2f - 0.5f
            ShapeRenderer.drawRoundedRectFloat(extractor, barX, barY, barX + barWidth, barY + 1f, 0.5f, if (down) KEY_TEXT_COLOR else c1.labelColor())
        }
    }

    private fun drawKey(extractor: GuiGraphicsExtractor, font: Font, c1: HudContext, x: Int, y: Int, width: Int, height: Int, text: String, pressed: Boolean, altText: String? = null) {
        drawBox(extractor, c1, x, y, x + width, y + height, KEY_RADIUS, if (pressed) c1.accentColor() else c1.backgroundColor())
        val textColor = if (pressed) KEY_TEXT_COLOR else c1.labelColor()
        if (altText == null) {
            // Centred by the measured text width. The +1 moves the text one pixel below the exact
            // vertical centre.
            drawGuiText(extractor, font, text, x + (width - getTextWidth(font, text)) / 2, y + (height - font.lineHeight) / 2 + 1, textColor)
        } else {
            // With no clicks in the last second the button name is shown instead of "0 CPS".
            val shown = if (text.startsWith("0 ")) altText else text
            drawGuiText(extractor, font, shown, x + (width - getTextWidth(font, shown)) / 2, y + (height - font.lineHeight) / 2 + 1, textColor)
        }
    }

    private fun keyLabel(mapping: KeyMapping, fallback: String): String {
        val name = mapping.getTranslatedKeyMessage().string
        // The bound key's name is used only when it is a single character. A multi-character name,
        // such as a Shift key, falls back to the default letter.
        return if (name.length == 1) name.uppercase(Locale.ROOT) else fallback
    }

    private companion object {
        private const val KEY_SIZE = 18
        private const val KEY_GAP = 2
        private const val ROW_HEIGHT = 9
        private const val KEY_RADIUS = 2.5f
        private const val KEY_TEXT_COLOR = -0x1
    }
}
