/*
 * Draws vanilla GUI sprites and menu background textures as rounded shapes coloured from the
 * palette, instead of the textures themselves. drawWidget and drawBackground look the incoming
 * identifier up in a table: they return false for an unknown one so the caller can draw normally,
 * and true once they have handled it. The slider branch of drawWidget records its bounds, and
 * drawSliderHandle reads them, so a slider must be drawn before its handle. Hover effects come
 * from hoverProgress, which keeps a per-widget map of animation values that are smoothed over time
 * and pruned about once a second. styleComponent wraps text in the configured font and caches the
 * wrappers by identity until the font choice changes or the cache grows too large.
 */
package dev.delicate.ui.skin

import dev.delicate.DelicateMod
import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.DelicateFontCache
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Icons
import dev.delicate.render.RoundedRectRenderer
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.Style
import net.minecraft.resources.Identifier
import java.util.Collections
import java.util.IdentityHashMap

object SkinRenderer {
    /**
     * Rate constant of the exponential hover smoothing: at 60 fps dt is about 0.0167 s, so amt = 1
     * - e^-0.3 ≈ 0.26, and each frame closes about a quarter of the gap to the target.
     */
    private const val SMOOTHING_SPEED = 18.0f
    private const val NANOS_PER_SECOND = 1_000_000_000L
    /**
     * Inset on all four sides for the tooltip background and frame, so a 100x40 sprite region
     * draws a 86x26 panel.
     */
    private const val TOOLTIP_PADDING = 7
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val BLACK = 0xFF000000.toInt()

    /**
     * Maps vanilla sprite ids to a widget kind plus state flags, and drawWidget returns false for
     * any id not listed. Ambient effect backgrounds reuse the selected flag to get a
     * primary-coloured outline, and all five toast sprites share one style.
     */
    private val WIDGET_SPECS: Map<Identifier, WidgetSpec> = mapOf(
        id("widget/button") to WidgetSpec(WidgetType.BUTTON),
        id("widget/button_highlighted") to WidgetSpec(WidgetType.BUTTON, highlighted = true),
        id("widget/button_disabled") to WidgetSpec(WidgetType.BUTTON, disabled = true),
        id("widget/slider") to WidgetSpec(WidgetType.SLIDER),
        id("widget/slider_highlighted") to WidgetSpec(WidgetType.SLIDER, highlighted = true),
        id("widget/slider_handle") to WidgetSpec(WidgetType.HANDLE),
        id("widget/slider_handle_highlighted") to WidgetSpec(WidgetType.HANDLE, highlighted = true),
        id("widget/text_field") to WidgetSpec(WidgetType.FIELD),
        id("widget/text_field_highlighted") to WidgetSpec(WidgetType.FIELD, highlighted = true),
        id("widget/checkbox") to WidgetSpec(WidgetType.CHECKBOX),
        id("widget/checkbox_highlighted") to WidgetSpec(WidgetType.CHECKBOX, highlighted = true),
        id("widget/checkbox_selected") to WidgetSpec(WidgetType.CHECKBOX, selected = true),
        id("widget/checkbox_selected_highlighted") to WidgetSpec(WidgetType.CHECKBOX, highlighted = true, selected = true),
        id("widget/scroller_background") to WidgetSpec(WidgetType.TRACK),
        id("widget/scroller") to WidgetSpec(WidgetType.THUMB),
        id("widget/tab") to WidgetSpec(WidgetType.TAB),
        id("widget/tab_highlighted") to WidgetSpec(WidgetType.TAB, highlighted = true),
        id("widget/tab_selected") to WidgetSpec(WidgetType.TAB, selected = true),
        id("widget/tab_selected_highlighted") to WidgetSpec(WidgetType.TAB, highlighted = true, selected = true),
        id("tooltip/background") to WidgetSpec(WidgetType.TOOLTIP),
        id("tooltip/frame") to WidgetSpec(WidgetType.TOOLTIP_FRAME),
        id("toast/system") to WidgetSpec(WidgetType.TOAST),
        id("toast/advancement") to WidgetSpec(WidgetType.TOAST),
        id("toast/now_playing") to WidgetSpec(WidgetType.TOAST),
        id("toast/recipe") to WidgetSpec(WidgetType.TOAST),
        id("toast/tutorial") to WidgetSpec(WidgetType.TOAST),
        id("hud/effect_background") to WidgetSpec(WidgetType.EFFECT),
        id("hud/effect_background_ambient") to WidgetSpec(WidgetType.EFFECT, selected = true),
        id("container/inventory/effect_background") to WidgetSpec(WidgetType.EFFECT),
        id("container/inventory/effect_background_ambient") to WidgetSpec(WidgetType.EFFECT, selected = true)
    )

    /**
     * Keyed by full texture paths rather than sprite ids; the normal and in-world separator
     * textures both map to the same line type.
     */
    private val BACKGROUND_TEXTURES: Map<Identifier, TextureType> = mapOf(
        id("textures/gui/menu_background.png") to TextureType.MENU,
        id("textures/gui/inworld_menu_background.png") to TextureType.MENU_INWORLD,
        id("textures/gui/menu_list_background.png") to TextureType.LIST,
        id("textures/gui/inworld_menu_list_background.png") to TextureType.LIST_INWORLD,
        id("textures/gui/header_separator.png") to TextureType.HEADER_LINE,
        id("textures/gui/inworld_header_separator.png") to TextureType.HEADER_LINE,
        id("textures/gui/footer_separator.png") to TextureType.FOOTER_LINE,
        id("textures/gui/inworld_footer_separator.png") to TextureType.FOOTER_LINE,
        id("textures/gui/tab_header_background.png") to TextureType.TAB_HEADER
    )

    /**
     * The disabled flag is read only by drawButtonBody. The selected flag is read by the checkbox,
     * tab and effect drawing.
     */
    private data class WidgetSpec(
        val type: WidgetType,
        val highlighted: Boolean = false,
        val disabled: Boolean = false,
        val selected: Boolean = false
    )

    private enum class WidgetType {
        BUTTON, SLIDER, HANDLE, FIELD, CHECKBOX, TRACK, THUMB, TAB, TOOLTIP, TOOLTIP_FRAME, TOAST, EFFECT
    }

    private enum class TextureType {
        MENU, MENU_INWORLD, LIST, LIST_INWORLD, HEADER_LINE, FOOTER_LINE, TAB_HEADER
    }

    /**
     * Holds a hover progress between 0 and 1 and the System.nanoTime of its last update.
     */
    private class AnimationState(var value: Float, var timestamp: Long)

    /**
     * Keyed by the packed type-and-bounds value built in hoverProgress, so a widget that moves or
     * resizes gets a fresh entry.
     */
    private val hoverStates = HashMap<Long, AnimationState>()
    private var lastPruneNanos = 0L
    // Bounds of the most recently drawn slider, used to place its handle
    private var sliderX = 0
    private var sliderY = 0
    private var sliderWidth = 0
    private var sliderHeight = 0

    private fun id(path: String): Identifier {
        return Identifier.withDefaultNamespace(path)
    }

    /**
     * Dark theme uses a fixed near-black, and otherwise the palette background is forced opaque.
     * The colour helpers below mix this base toward white or black and then set alpha. They
     * recompute on every call, so theme changes apply on the next frame.
     */
    private fun baseColor(): Int {
        return if (ColorPalette.isDarkTheme) 0xFF15151D.toInt() else ShapeRenderer.withAlpha(ColorPalette.background, 255)
    }

    private fun hoverFillColor(): Int {
        return ShapeRenderer.withAlpha(ColorPalette.mixColor(baseColor(), WHITE, 0.07f), 210)
    }

    private fun hoverBorderColor(): Int {
        return ShapeRenderer.withAlpha(ColorPalette.mixColor(baseColor(), WHITE, 0.14f), 230)
    }

    private fun shadowColor(): Int {
        return ShapeRenderer.withAlpha(ColorPalette.mixColor(baseColor(), BLACK, 0.38f), 230)
    }

    private fun panelColor(): Int {
        return ColorPalette.mixColor(baseColor(), WHITE, 0.09f)
    }

    /**
     * The two overlays are fixed translucent whites and do not follow the theme.
     */
    private fun darkOverlayColor(): Int {
        return 0x24FFFFFF
    }

    private fun lightOverlayColor(): Int {
        return 0x12FFFFFF
    }

    private fun dividerColor(): Int {
        return ShapeRenderer.withAlpha(ColorPalette.mixColor(ColorPalette.quinaryColor, WHITE, 0.1f), 230)
    }

    /**
     * Returns blurStrength + 1 capped at half the height, so a shape never goes past a pill. With
     * blurStrength 4, a 20-high widget gets radius 5 and an 8-high one gets 4.
     */
    private fun cornerRadius(h: Int): Float {
        return (ColorPalette.blurStrength + 1.0f).coerceAtMost(h / 2.0f)
    }

    /**
     * Only the alpha byte of color is used: 0x80FFFFFF gives a = 128/255 ≈ 0.502, which scales
     * every fill and outline, and its RGB is ignored. A known id returns true even when nothing is
     * drawn.
     */
    fun drawWidget(gfx: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int, w: Int, h: Int, color: Int): Boolean {
        val spec = WIDGET_SPECS[texture] ?: return false
        // A zero or negative size still counts as handled, so the caller does not fall back to the
        // vanilla sprite.
        if (w <= 0 || h <= 0) return true
        val a = ((color ushr 24) and 0xFF) / 255.0f
        when (spec.type) {
            WidgetType.BUTTON -> {
                drawButtonBody(gfx, spec, WidgetType.BUTTON, x, y, w, h, a)
            }
            WidgetType.SLIDER -> {
                drawButtonBody(gfx, spec, WidgetType.SLIDER, x, y, w, h, a)
                // The bounds are stored after the body is drawn, and drawSliderHandle only draws a
                // handle that fits inside them.
                sliderX = x
                sliderY = y
                sliderWidth = w
                sliderHeight = h
            }
            WidgetType.HANDLE -> drawSliderHandle(gfx, spec, x, y, w, h, a)
            WidgetType.FIELD -> drawTextField(gfx, spec, x, y, w, h, a)
            WidgetType.CHECKBOX -> drawCheckbox(gfx, spec, x, y, w, h, a)
            WidgetType.TRACK -> {
                // The track is a bar 3 px wide, centred horizontally and inset 1 px at the top and
                // bottom.
                val cx = x + w / 2.0f
                val r = 1.5f
                ShapeRenderer.drawRoundedRectFloat(gfx, cx - r, y + 1.0f, cx + r, y + h - 1.0f, 1.5f, ColorPalette.withAlpha(lightOverlayColor(), a))
            }
            // Same geometry as the track, with a stronger white so the thumb stands out against
            // it.
            WidgetType.THUMB -> {
                val cx = x + w / 2.0f
                val r = 1.5f
                ShapeRenderer.drawRoundedRectFloat(gfx, cx - r, y + 1.0f, cx + r, y + h - 1.0f, 1.5f, ColorPalette.withAlpha(0x66FFFFFF, a))
            }
            WidgetType.TAB -> drawTabBody(gfx, spec, x, y, w, h, a)
            WidgetType.TOOLTIP -> {
                val x1 = x + TOOLTIP_PADDING
                val y1 = y + TOOLTIP_PADDING
                val x2 = x + w - TOOLTIP_PADDING
                val y2 = y + h - TOOLTIP_PADDING
                val r = ColorPalette.blurStrength + 1.0f
                // The ring is shifted 1 px down under the panel and gives it a soft lower edge.
                ShapeRenderer.withRenderState {
                    ShapeRenderer.drawRoundedRing(gfx, x1.toFloat(), y1 + 1.0f, x2.toFloat(), y2 + 1.0f, r, 6.0f, ColorPalette.withAlpha(ColorPalette.scrimColor, a))
                    ShapeRenderer.drawRoundedRectFloat(gfx, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), r, ColorPalette.withAlpha(panelColor(), a))
                }
            }
            WidgetType.TOOLTIP_FRAME -> {
                // Uses the same inset and radius as the tooltip background so the outline lines up
                // with the panel.
                val r = ColorPalette.blurStrength + 1.0f
                ShapeRenderer.drawRoundedOutline(gfx, (x + TOOLTIP_PADDING).toFloat(), (y + TOOLTIP_PADDING).toFloat(), (x + w - TOOLTIP_PADDING).toFloat(), (y + h - TOOLTIP_PADDING).toFloat(), r, ColorPalette.withAlpha(dividerColor(), a))
            }
            WidgetType.TOAST -> {
                drawGlowFrame(gfx, x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), a)
            }
            WidgetType.EFFECT -> {
                // Capped at a quarter of the height, which is tighter than the half-height cap in
                // cornerRadius.
                val r = java.lang.Math.min(ColorPalette.blurStrength + 2.0f, h / 4.0f)
                ShapeRenderer.drawRoundedRectFloat(gfx, x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), r, ColorPalette.withAlpha(ShapeRenderer.withAlpha(panelColor(), 230), a))
                ShapeRenderer.drawRoundedOutline(gfx, x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), r, ColorPalette.withAlpha(if (spec.selected) ColorPalette.primaryColor else dividerColor(), a))
            }
        }
        return true
    }

    /**
     * The configured background colour is drawn at a fixed alpha per type: menu 120, in-world menu
     * 140, list 80, in-world list 96. The tab header returns true without drawing, which
     * suppresses the texture.
     */
    fun drawBackground(gfx: GuiGraphicsExtractor, texture: Identifier, x: Int, y: Int, w: Int, h: Int): Boolean {
        val type = BACKGROUND_TEXTURES[texture] ?: return false
        val bg = GlobalSettings.backgroundColor
        when (type) {
            TextureType.MENU -> ShapeRenderer.fillRect(gfx, x, y, x + w, y + h, packArgb(bg.red, bg.green, bg.blue, 120))
            TextureType.MENU_INWORLD -> ShapeRenderer.fillRect(gfx, x, y, x + w, y + h, packArgb(bg.red, bg.green, bg.blue, 140))
            TextureType.LIST -> ShapeRenderer.fillRect(gfx, x, y, x + w, y + h, packArgb(bg.red, bg.green, bg.blue, 80))
            TextureType.LIST_INWORLD -> ShapeRenderer.fillRect(gfx, x, y, x + w, y + h, packArgb(bg.red, bg.green, bg.blue, 96))
            TextureType.HEADER_LINE -> {
                // The separator is one pixel-size thick and sits on the bottom edge of the header
                // region; the footer line sits on the top edge of its region.
                val ps = ShapeRenderer.getPixelSize(gfx)
                ShapeRenderer.fillRectFloat(gfx, x.toFloat(), y + h - ps, (x + w).toFloat(), (y + h).toFloat(), darkOverlayColor())
            }
            TextureType.FOOTER_LINE -> {
                val ps = ShapeRenderer.getPixelSize(gfx)
                ShapeRenderer.fillRectFloat(gfx, x.toFloat(), y.toFloat(), (x + w).toFloat(), y + ps, darkOverlayColor())
            }
            TextureType.TAB_HEADER -> {}
        }
        return true
    }

    /**
     * Empty or inverted rectangles draw nothing. Active raises the fill alpha from 30 to 48 and
     * the outline alpha from 96 to 208.
     */
    fun drawPanelOutline(gfx: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int, active: Boolean) {
        if (x2 <= x1 || y2 <= y1) return
        val r = ColorPalette.blurStrength + 1.0f
        ShapeRenderer.drawRoundedRectFloat(gfx, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), r, ShapeRenderer.withAlpha(ColorPalette.primaryColor, if (active) 48 else 30))
        ShapeRenderer.drawRoundedOutline(gfx, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), r, ShapeRenderer.withAlpha(ColorPalette.primaryColor, if (active) 208 else 96))
    }

    /**
     * Draws no glyphs, only a bar 1.5 high lying 1 to 2.5 px above y, as wide as the styled text
     * but at most w - 4, and centred. For w 100 and a text width of 40, the bar starts at x + 30.
     */
    fun drawCenteredText(gfx: GuiGraphicsExtractor, font: Font, text: Component, x: Int, w: Int, y: Int, active: Boolean) {
        val textW = java.lang.Math.min(font.width(styleComponent(text)), w - 4)
        val lx = x + (w - textW) / 2.0f
        ShapeRenderer.drawRoundedRectFloat(gfx, lx, y - 2.5f, lx + textW, y - 1.0f, 0.75f, if (active) ColorPalette.primaryColor else ColorPalette.blendColor(ColorPalette.accentColor, 96))
    }

    /**
     * Unlike drawPanelOutline, there is no check for an empty rectangle. The fill is the base
     * mixed 20% toward black at alpha 200, and the outline is primary at alpha 144.
     */
    fun drawShadowedPanel(gfx: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int) {
        val r = ColorPalette.blurStrength + 1.0f
        ShapeRenderer.drawRoundedRectFloat(gfx, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), r, ShapeRenderer.withAlpha(ColorPalette.mixColor(baseColor(), BLACK, 0.2f), 200))
        ShapeRenderer.drawRoundedOutline(gfx, x1.toFloat(), y1.toFloat(), x2.toFloat(), y2.toFloat(), r, ShapeRenderer.withAlpha(ColorPalette.primaryColor, 144))
    }

    /**
     * Matches exact ARGB values only: opaque black becomes a light grey, and a second fixed value
     * becomes primary mixed 45% toward white. Every other colour, including black with a different
     * alpha, passes through unchanged.
     */
    fun remapColor(color: Int): Int {
        return when (color) {
            BLACK -> 0xFFE4E4EC.toInt()
            0xFF500050.toInt() -> ColorPalette.mixColor(ColorPalette.primaryColor, WHITE, 0.45f)
            else -> color
        }
    }

    /**
     * Toasts call this with the widget alpha, and public callers get full opacity by default. The
     * radius is one larger than for tooltips, and the ring is 8 wide and shifted 1 px down. The
     * outline is drawn after the render-state block.
     */
    fun drawGlowFrame(gfx: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float, alpha: Float = 1.0f) {
        val r = ColorPalette.blurStrength + 2.0f
        ShapeRenderer.withRenderState {
            ShapeRenderer.drawRoundedRing(gfx, x1, y1 + 1.0f, x2, y2 + 1.0f, r, 8.0f, ColorPalette.withAlpha(ColorPalette.scrimColor, alpha))
            ShapeRenderer.drawRoundedRectFloat(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(panelColor(), alpha))
        }
        ShapeRenderer.drawRoundedOutline(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(dividerColor(), alpha))
    }

    /**
     * Maps an original component to its font wrapper. Lookup is by identity, so equal but distinct
     * component instances each get their own entry.
     */
    private val componentCache = IdentityHashMap<Component, Component>()
    /**
     * Records the wrappers produced here, so passing a wrapper back returns it unchanged instead
     * of nesting it again.
     */
    private val styledComponents = Collections.newSetFromMap(IdentityHashMap<Component, Boolean>())
    private var lastTheme: GlobalSettings.FontChoice? = null

    /**
     * With the Minecraft font the input comes back untouched and the caches are left alone. The
     * size check runs before insertion, so the cache can reach 513 entries before the next call
     * clears it.
     */
    fun styleComponent(component: Component): Component {
        val theme = GlobalSettings.font
        if (theme == GlobalSettings.FontChoice.MINECRAFT) return component
        if (theme != lastTheme || componentCache.size > 512) {
            componentCache.clear()
            styledComponents.clear()
            lastTheme = theme
        }
        if (styledComponents.contains(component)) return component
        return componentCache.getOrPut(component) {
            // An empty root carries the font style and the original becomes its child. The child
            // inherits the font unless its own style sets one, and it keeps the rest of its
            // formatting.
            val styled = Component.empty()
                .withStyle(Style.EMPTY.withFont(DelicateFontCache.fontDescription))
                .append(component)
            styledComponents.add(styled)
            styled
        }
    }

    /**
     * A disabled widget takes the early path and never calls hoverProgress, so its animation entry
     * goes stale and is pruned. Otherwise the hover progress f moves the fill from hoverFillColor
     * to hoverBorderColor and the outline from the dark overlay to primary. The glow ring is drawn
     * only when f is above 0.01.
     */
    private fun drawButtonBody(gfx: GuiGraphicsExtractor, spec: WidgetSpec, type: WidgetType, x: Int, y: Int, w: Int, h: Int, a: Float) {
        val x1 = x.toFloat()
        val y1 = y.toFloat()
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        val r = cornerRadius(h)

        if (spec.disabled) {
            ShapeRenderer.drawRoundedRectFloat(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ShapeRenderer.withAlpha(hoverFillColor(), 140), a))
            ShapeRenderer.drawRoundedOutline(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(lightOverlayColor(), a))
            return
        }

        // The type is passed in, so a slider and a button with identical bounds keep separate
        // animation entries.
        val f = hoverProgress(type, x, y, w, h, spec.highlighted)
        ShapeRenderer.withRenderState {
            if (f > 0.01f) ShapeRenderer.drawRoundedRing(gfx, x1, y1, x2, y2, r, 4.0f, ColorPalette.withAlpha(ColorPalette.blendColor(ColorPalette.primaryColor, 56), f * a))
            ShapeRenderer.drawRoundedRectFloat(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ColorPalette.mixColor(hoverFillColor(), hoverBorderColor(), f), a))
        }
        ShapeRenderer.drawRoundedOutline(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ColorPalette.mixColor(darkOverlayColor(), ColorPalette.blendColor(ColorPalette.primaryColor, 224), f), a))
    }

    /**
     * The handle sprite itself is replaced by a fill plus a 2 px knob, and value is the handle's
     * left offset over its travel. For a slider at x 0 and w 200 with an 8-wide handle at x 96,
     * travel is 192 and value is 0.5. The insets give x1 2 and x2 198, so fillEnd is 100.
     */
    private fun drawSliderHandle(gfx: GuiGraphicsExtractor, spec: WidgetSpec, x: Int, y: Int, w: Int, h: Int, a: Float) {
        // A handle that is not in the last recorded slider row, or sticks out of it, draws
        // nothing.
        if (y != sliderY || h != sliderHeight || x < sliderX || x + w > sliderX + sliderWidth) return
        // Clamped to at least 1 to avoid dividing by zero when the handle is as wide as the
        // slider.
        val travel = (sliderWidth - w).coerceAtLeast(1)
        val value = ((x - sliderX) / travel.toFloat()).coerceIn(0.0f, 1.0f)
        val inset = 2.0f
        val x1 = sliderX + inset
        val x2 = sliderX + sliderWidth - inset
        val y1 = sliderY + inset
        val y2 = sliderY + sliderHeight - inset
        val fillEnd = x1 + (x2 - x1) * value
        val r = (cornerRadius(sliderHeight) - inset).coerceAtLeast(1.0f)

        ShapeRenderer.withRenderState {
            if (fillEnd > x1 + 0.5f) {
                // Below full value the partial mask 0x9 is passed instead of 0xF, so not every
                // corner of the fill is rounded.
                val fillCorners = if (value >= 0.999f) 0xF else 0x9
                ShapeRenderer.drawRoundedRectFloatGradient(gfx, x1, y1, fillEnd, y2, r, ColorPalette.withAlpha(ColorPalette.blendColor(ColorPalette.primaryColor, 24), a), ColorPalette.withAlpha(ColorPalette.blendColor(ColorPalette.primaryColor, if (spec.highlighted) 96 else 72), a), fillCorners)
            }
            val knobWidth = 2.0f
            // Centres the knob on the fill end, clamped so it stays inside the inset track at 0
            // and at 1.
            val knobX = (fillEnd - knobWidth / 2.0f).coerceIn(x1, x2 - knobWidth)
            ShapeRenderer.drawRoundedRectFloat(gfx, knobX, y1 + 1.0f, knobX + knobWidth, y2 - 1.0f, knobWidth / 2.0f, ColorPalette.withAlpha(if (spec.highlighted) ColorPalette.glowColor else ColorPalette.primaryColor, a))
        }
    }

    /**
     * The fill is always shadowColor; only the ring and the outline react to hover.
     */
    private fun drawTextField(gfx: GuiGraphicsExtractor, spec: WidgetSpec, x: Int, y: Int, w: Int, h: Int, a: Float) {
        val f = hoverProgress(WidgetType.FIELD, x, y, w, h, spec.highlighted)
        val x1 = x.toFloat()
        val y1 = y.toFloat()
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        val r = cornerRadius(h)

        ShapeRenderer.withRenderState {
            if (f > 0.01f) ShapeRenderer.drawRoundedRing(gfx, x1, y1, x2, y2, r, 3.0f, ColorPalette.withAlpha(ColorPalette.blendColor(ColorPalette.primaryColor, 64), f * a))
            ShapeRenderer.drawRoundedRectFloat(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(shadowColor(), a))
        }
        ShapeRenderer.drawRoundedOutline(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ColorPalette.mixColor(darkOverlayColor(), ColorPalette.primaryColor, f), a))
    }

    /**
     * The radius is further capped at a third of the height. When selected, the fill blends from
     * primary to glow with hover and a 9 px icon is centred on it. When unselected, the fill goes
     * from shadow to hoverBorderColor and the outline from faint white to primary.
     */
    private fun drawCheckbox(gfx: GuiGraphicsExtractor, spec: WidgetSpec, x: Int, y: Int, w: Int, h: Int, a: Float) {
        val f = hoverProgress(WidgetType.CHECKBOX, x, y, w, h, spec.highlighted)
        val x1 = x.toFloat()
        val y1 = y.toFloat()
        val x2 = (x + w).toFloat()
        val y2 = (y + h).toFloat()
        val r = java.lang.Math.min(cornerRadius(h), h / 3.0f)

        if (spec.selected) {
            ShapeRenderer.drawRoundedRectFloat(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ColorPalette.mixColor(ColorPalette.primaryColor, ColorPalette.glowColor, f), a))
            val mc = DelicateMod.mc
            // Integer centring of the 9 px icon: a 20x20 box puts it 5 px in from the left and
            // top.
            Icons.drawIcon(gfx, mc.font, '\uE06C', x + (w - 9) / 2, y + (h - 9) / 2, ColorPalette.withAlpha(ColorPalette.textOnAccent, a))
            return
        }
        ShapeRenderer.drawRoundedRectFloat(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ColorPalette.mixColor(shadowColor(), hoverBorderColor(), f), a))
        ShapeRenderer.drawRoundedOutline(gfx, x1, y1, x2, y2, r, ColorPalette.withAlpha(ColorPalette.mixColor(ShapeRenderer.withAlpha(WHITE, 64), ColorPalette.primaryColor, f), a))
    }

    /**
     * Selected tabs animate toward 0, so only an unselected hovered tab shows a highlight. The
     * highlight is inset 2 px at the sides, 3 px at the top and 2 px at the bottom. Once f fades
     * to 0.01 or below, nothing is drawn.
     */
    private fun drawTabBody(gfx: GuiGraphicsExtractor, spec: WidgetSpec, x: Int, y: Int, w: Int, h: Int, a: Float) {
        val f = hoverProgress(WidgetType.TAB, x, y, w, h, spec.highlighted && !spec.selected)
        if (f <= 0.01f) return
        val r = cornerRadius(h)
        ShapeRenderer.drawRoundedRectFloat(gfx, x + 2.0f, y + 3.0f, (x + w - 2).toFloat(), (y + h - 2).toFloat(), r, ColorPalette.withAlpha(ColorPalette.tooltipColor, f * a))
    }

    /**
     * Each call advances one widget's value by the time since its own last call, so a widget drawn
     * twice in a frame gets a near-zero second step.
     */
    private fun hoverProgress(type: WidgetType, x: Int, y: Int, w: Int, h: Int, hovered: Boolean): Float {
        val now = System.nanoTime()
        val target = if (hovered) 1.0f else 0.0f
        // Widget type plus 14 bits of each bound identify one animated widget
        val key = (type.ordinal.toLong() shl 56) or
            ((x.toLong() and 0x3FFFL) shl 42) or
            ((y.toLong() and 0x3FFFL) shl 28) or
            ((w.toLong() and 0x3FFFL) shl 14) or
            (h.toLong() and 0x3FFFL)
        // A new entry starts already at its target, so a widget that first appears under the
        // cursor shows full hover without fading in.
        val state = hoverStates.getOrPut(key) { AnimationState(target, now) }

        // Clamping to 0.1 s limits one step after a pause to 1 - e^-1.8 ≈ 0.83 of the gap, instead
        // of jumping straight to the target.
        val dt = ((now - state.timestamp) / NANOS_PER_SECOND.toFloat()).coerceIn(0.0f, 0.1f)
        val amt = (1.0f - Math.exp((-SMOOTHING_SPEED * dt).toDouble()).toFloat())

        state.value += (target - state.value) * amt
        state.timestamp = now

        // Runs at most once per second and drops entries not updated within the last second.
        // Widgets that stop being drawn lose their state and restart at their target when they
        // appear again.
        if (now - lastPruneNanos > NANOS_PER_SECOND) {
            lastPruneNanos = now
            hoverStates.values.removeIf { entry -> now - entry.timestamp > NANOS_PER_SECOND }
        }

        return state.value
    }

    /**
     * Each component must already be in 0..255, because nothing is masked and higher bits would
     * spill into the neighbouring channel.
     */
    private fun packArgb(r: Int, g: Int, b: Int, a: Int): Int {
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
