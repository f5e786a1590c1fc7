/*
 * Provides a base for HUD widgets that register a draggable position with HudEditor, add a
 * show/hide toggle plus their own settings to the owning module, and draw themselves each frame.
 * render sets a default size, lets the subclass resize it in measure, updates the screen position,
 * resolves overlaps after a move, then calls renderContent, wrapping it in a scale transform when
 * scale is not 1. sizeToRows and renderRows both walk a LabelTable, so measure and renderContent
 * should see the same rows for the box to fit its text. Settings made through the helper methods
 * are hidden while the element's own toggle is off.
 */
package dev.delicate.hud

import dev.delicate.DelicateMod
import dev.delicate.config.ConfigManager
import dev.delicate.gui.HudEditor
import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Base class for all HUD elements
 */
abstract class HudElement(
    private val module: Module,
    key: String,
    displayName: String,
    align: HorizontalAlign,
    anchor: VerticalAlign,
    offsetX: Int,
    offsetY: Int,
    enabled : Boolean = true
) {
    val position: HudEditor.HudElement
    val enabledSetting: BooleanSetting

    init {
        // The instance returned by register is the one stored and used from here on, not
        // necessarily the one passed in.
        position = HudEditor.register(
            HudEditor.HudElement(key, displayName, align, anchor, offsetX, offsetY)
        )

        // The description uses the lowercased name; for example, "Coordinates" gives "Show the
        // coordinates element".
        enabledSetting = BooleanSetting(displayName, "Show the ${displayName.lowercase()} element", enabled)
        module.settings.add(enabledSetting)

        // The editor treats the element as visible only when both its own toggle and the owning
        // module are on.
        position.visibilityCheck = { enabledSetting.value && module.isEnabled }
        // A toggle from the editor writes back to the setting, and switching on also enables the
        // module so the element can actually appear; switching off leaves the module alone.
        position.onToggle = { enabled ->
            enabledSetting.value = enabled
            if (enabled && !module.isEnabled) {
                module.enable()
            }
        }

        // Turning the element on marks it as moved so the next render runs placeNonOverlapping;
        // this is skipped while ConfigManager is loading, so values being loaded do not trigger
        // re-placement.
        enabledSetting.addListener {
            if (enabledSetting.value && !ConfigManager.isLoading) {
                position.moved = true
            }
        }
    }

    val mc: Minecraft
        get() = DelicateMod.mc

    // Check if this element is enabled
    val isEnabled: Boolean
        get() = enabledSetting.value

    protected val isRightAligned: Boolean
        get() = position.align == HorizontalAlign.RIGHT

    fun render(extractor: GuiGraphicsExtractor, font: Font, mouseX: Int, mouseY: Int, context: HudContext) {
        // The enabled flag is copied to the editor entry every frame, including frames that return
        // early.
        position.enabled = isEnabled

        // Don't render disabled elements (still draw them in the editor)
        if (!isEnabled && !HudEditor.isRenderActive) {
            // While the editor is active, a disabled element still gets sized and positioned but
            // returns before drawing.
            return
        }

        // base size before scaling
        position.baseWidth = DEFAULT_WIDTH
        // The default height is one text line plus padding on both sides, e.g. 9 + 4 * 2 = 17;
        // measure may overwrite both values.
        position.baseHeight = font.lineHeight + PADDING * 2

        // measure runs before updateScreenPosition, so the position is computed from this frame's
        // size.
        measure(font)

        // update screen position
        position.updateScreenPosition(mouseX, mouseY)

        // disabled flag
        if (!isEnabled) {
            return
        }

        // Handle collision detection for moved items
        if (position.moved) {
            HudEditor.placeNonOverlapping(position, mouseX, mouseY)
        }

        val scale = position.scale
        // At a scale of exactly 1, the matrix push and pop are skipped.
        if (scale == 1.0f) {
            renderContent(extractor, font, context)
            return
        }

        // Apply scaling
        val pose = extractor.pose()
        pose.pushMatrix()
        // Translate, scale, translate back scales about the top-left corner, so screenX and
        // screenY stay fixed and content grows right and down; with scale 2 and screenX 10, a
        // point at x 20 lands at 10 + (20 - 10) * 2 = 30.
        pose.translate(position.screenX.toFloat(), position.screenY.toFloat())
        pose.scale(scale, scale)
        pose.translate(-position.screenX.toFloat(), -position.screenY.toFloat())

        renderContent(extractor, font, context)

        // Reset scaling
        pose.popMatrix()
    }

    /**
     * Implementations set position.baseWidth and baseHeight in unscaled pixels; the defaults are
     * already in place when this is called.
     */
    protected abstract fun measure(font: Font)

    protected abstract fun renderContent(extractor: GuiGraphicsExtractor, font: Font, context: HudContext)

    /**
     * With label2 true the element name is prefixed, so "Color" on an element named "Armor"
     * becomes "Armor Color".
     */
    private fun prefixLabel(label: String, label2: Boolean): String {
        return if (label2) position.displayName + " " + label else label
    }

    /**
     * Each helper-made setting is hidden whenever the element's toggle is off, then added to the
     * module and returned as the same object.
     */
    private fun <S : Setting<*>> registerSetting(setting: S): S {
        setting.visibleIf { this.enabledSetting.value }
        module.settings.add(setting)
        return setting
    }

    protected fun booleanSetting(name: String, description: String = "", defaultValue: Boolean = false, label: Boolean = true): BooleanSetting {
        return registerSetting(BooleanSetting(prefixLabel(name, label), description, defaultValue))
    }

    protected fun intSetting(name: String, description: String = "", defaultValue: Int, min: Int, max: Int, label: Boolean = true): IntSetting {
        return registerSetting(
            IntSetting(
                prefixLabel(name, label), description, defaultValue, min, max
            )
        )
    }

    protected fun floatSetting(name: String, description: String = "", defaultValue: Float, min: Float, max: Float, label: Boolean = true): FloatSetting {
        return registerSetting(
            FloatSetting(
                prefixLabel(name, label), description, defaultValue, min, max
            )
        )
    }

    protected fun colorSetting(name: String, description: String = "", defaultValue: ModColor = ModColor(), label: Boolean = true): ColorSetting {
        return registerSetting(ColorSetting(prefixLabel(name, label), description, defaultValue))
    }

    protected fun textSetting(name: String, description: String = "", defaultValue: String = "", maxLength: Int = 128, label: Boolean = true): StringSetting {
        return registerSetting(
            StringSetting(
                prefixLabel(name, label), description, defaultValue, maxLength
            )
        )
    }

    /**
     * defaultIndex is an index into options.
     */
    protected fun enumSetting(name: String, options: List<String>, defaultIndex: Int = 0, description: String = "", label: Boolean = true): OptionSetting {
        return registerSetting(
            OptionSetting(
                prefixLabel(name, label), description, options.toTypedArray(), defaultIndex
            )
        )
    }

    /**
     * The box uses the unscaled base size; scaling comes from the transform that render applies
     * around renderContent.
     */
    protected fun renderBackground(extractor: GuiGraphicsExtractor, ctx: HudContext) {
        val backgroundEnabled = ctx.isBackgroundVisible()
        if (!backgroundEnabled) {
            return
        }

        val pos = position
        val width = pos.baseWidth
        val height = pos.baseHeight

        // Zero or negative sizes draw nothing.
        if (width > 0 && height > 0) {
            drawBox(
                extractor, ctx, pos.screenX, pos.screenY,
                pos.screenX + width, pos.screenY + height, ctx.cornerRadius(), ctx.backgroundColor()
            )
        }
    }

    /**
     * Draws the background only while the editor is open, so an empty element still shows a box
     * that can be grabbed.
     */
    protected fun renderBackgroundInEditor(extractor: GuiGraphicsExtractor, ctx: HudContext) {
        if (HudEditor.isRenderActive) {
            renderBackground(extractor, ctx)
        }
    }

    /**
     * The outline is drawn over the fill with the same corners and radius, and only when the
     * context enables a border.
     */
    protected fun drawBox(
        extractor: GuiGraphicsExtractor, ctx: HudContext,
        x1: Int, y1: Int, x2: Int, y2: Int, radius: Float, color: Int
    ) {
        // Background
        ShapeRenderer.drawRoundedRectFloat(extractor, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), radius, color)

        // Border
        if (ctx.hasBorder()) {
            ShapeRenderer.drawRoundedOutline(
                extractor, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), radius, ctx.borderColor()
            )
        }
    }

    /**
     * The width is the widest row plus padding; rows 30 and 52 wide with lineHeight 9 give
     * baseWidth 52 + 8 = 60 and baseHeight 2 * (9 + 2) + 8 = 30.
     */
    protected fun sizeToRows(font: Font, rows: LabelTable) {
        // An empty table falls back to the same default size that render sets.
        if (rows.size == 0) {
            position.baseWidth = DEFAULT_WIDTH
            position.baseHeight = font.lineHeight + PADDING * 2
            return
        }

        var maxWidth = 0
        for (i in 0 until rows.size) {
            val rowWidth = measureRow(font, rows, i)
            if (rowWidth > maxWidth) {
                maxWidth = rowWidth
            }
        }

        position.baseWidth = maxWidth + PADDING * 2
        position.baseHeight = rows.size * getRowHeight(font) + PADDING * 2
    }

    protected fun renderRows(extractor: GuiGraphicsExtractor, font: Font, ctx: HudContext, rows: LabelTable) {
        if (rows.size == 0) {
            renderBackgroundInEditor(extractor, ctx)
            return
        }

        renderBackground(extractor, ctx)

        val pos = position
        val lineHeight = getRowHeight(font)

        for (i in 0 until rows.size) {
            val left = rows.leftTexts[i]
            val right = rows.rightTexts[i]
            val leftWidth = getTextWidth(font, left)
            // The gap is added only when both columns have text, matching measureRow.
            val gap = columnGap(left, right)

            val x = if (isRightAligned) {
                // A right-aligned row ends PADDING inside the right edge; with screenX 100,
                // baseWidth 60 and a row 40 wide, x = 100 + 60 - 4 - 40 = 116.
                pos.screenX + pos.baseWidth - PADDING - measureRow(font, rows, i)
            } else {
                pos.screenX + PADDING
            }
            val y = pos.screenY + PADDING + i * lineHeight
            // A stored colour of 0 means no override, and the context's label or value colour is
            // used instead.
            val leftColor = if (rows.leftColors[i] != 0) rows.leftColors[i] else ctx.labelColor()
            val rightColor = if (rows.rightColors[i] != 0) rows.rightColors[i] else ctx.valueColor()

            if (left.isNotEmpty()) {
                drawGuiText(extractor, font, left, x, y, leftColor)
            }

            if (right.isNotEmpty()) {
                drawGuiText(
                    extractor,
                    font,
                    right,
                    x + leftWidth + gap,
                    y,
                    rightColor
                )
            }
        }
    }

    /**
     * This gives the same row width used by sizeToRows and by right alignment, so the box and text
     * positions agree.
     */
    private fun measureRow(font: Font, rows: LabelTable, rowIndex: Int): Int {
        val left = rows.leftTexts[rowIndex]
        val right = rows.rightTexts[rowIndex]
        val leftWidth = getTextWidth(font, left)
        val rightWidth = getTextWidth(font, right)
        return leftWidth + columnGap(left, right) + rightWidth
    }

    private fun columnGap(left: String, right: String): Int {
        return if (left.isNotEmpty() && right.isNotEmpty()) SPACING else 0
    }

    /**
     * Both sizeToRows and renderRows use this, so an override changes size and spacing together.
     */
    protected open fun getRowHeight(font: Font): Int {
        return font.lineHeight + LINE_GAP
    }

    /**
     * Four parallel lists that addRow keeps the same length; size reads leftTexts, and clear lets
     * one table be refilled each frame.
     */
    class LabelTable {
        val leftTexts: ArrayList<String> = ArrayList(8)
        val rightTexts: ArrayList<String> = ArrayList(8)
        val leftColors: ArrayList<Int> = ArrayList(8)
        val rightColors: ArrayList<Int> = ArrayList(8)

        fun clear() {
            leftTexts.clear()
            rightTexts.clear()
            leftColors.clear()
            rightColors.clear()
        }

        /**
         * The colour defaults of 0 make renderRows use the context colours.
         */
        fun addRow(left: String, right: String, leftColor: Int = 0, rightColor: Int = 0) {
            leftTexts.add(left)
            rightTexts.add(right)
            leftColors.add(leftColor)
            rightColors.add(rightColor)
        }

        val size: Int
            get() = leftTexts.size
    }

    companion object {
        /**
         * SPACING is the gap between the left and right columns, PADDING the inset on every side,
         * and LINE_GAP the extra space below each text line.
         */
        const val SPACING: Int = 5

        const val PADDING: Int = 4
        const val LINE_GAP: Int = 2

        /**
         * Default size definition
         */
        const val DEFAULT_WIDTH: Int = 48

        const val SEPARATOR: String = "-"

        /**
         * Maps 0..1 to a colour ramp: t 0 gives (85, 255, 85), t 0.25 gives (170, 255, 42), t 0.5
         * gives (255, 255, 85), and t 1 gives (255, 85, 0); values outside the range are clamped
         * first.
         */
        fun gradientColor(t: Float): Int {
            val clamped = t.coerceIn(0.0f, 1.0f)
            if (clamped < 0.5f) {
                val u = clamped * 2.0f
                return argb(255, (85 + (170 * u)).toInt(), 255, (85 * (1.0f - u)).toInt())
            } else {
                val u = (clamped - 0.5f) * 2.0f
                return argb(255, 255, (255 - (170 * u)).toInt(), (85 * (1.0f - u)).toInt())
            }
        }

        fun argb(a: Int, r: Int, g: Int, b: Int): Int {
            // Only r, g and b are clamped, so argb(255, 300, 0, -5) yields 0xFFFF0000.
            return a shl 24 or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
        }
    }
}
