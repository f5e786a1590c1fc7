/*
 * Renders and edits a ColorSetting as a row that can expand. Collapsed, it shows the label, a
 * status message that fades out, a swatch and an expand icon. Expanded, it adds a saturation/value
 * square, a hue bar, an alpha bar and a mode row. A click on the header toggles expansion, and a
 * click on the mode row cycles ColorMode. A click inside the picker records the geometry and
 * target, then calls onDrag, which turns the pointer position into fractions and writes HSV or
 * alpha back. Copy and paste use the host clipboard and set the timed message.
 */
package dev.delicate.gui.settings

import dev.delicate.gui.ModulePanel
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.gui.kit.Icons
import dev.delicate.gui.kit.WidgetDrawer
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ColorMode
import dev.delicate.render.ColorUtils
import dev.delicate.render.ShapeRenderer
import kotlin.math.roundToInt

import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * Inline colour picker. The control row expands into a custom picker — an HSV square, a hue bar
 * and an alpha bar — followed by a row that cycles through the [ColorMode]s.
 */
class ColorPickerSetting(colorSetting: ColorSetting) : SettingWidget<ColorSetting>(colorSetting) {
  /**
   * Toggled only by header clicks in onClick; it decides both the reported height and whether the
   * picker is drawn.
   */
  var expanded = false
  /** Expanded: the row, the square, then the hue bar, the alpha bar and the mode row. */
  override fun getHeight(e1: ComponentHost): Int {
    // Four rows plus the square when expanded; a default row of 14 would give 14 + 64 + 14 * 3 =
    // 120.
    return if (this.expanded) ModulePanel.Defaults.defaultHeight + PICKER_HEIGHT + ModulePanel.Defaults.defaultHeight * 3 else ModulePanel.Defaults.defaultHeight
  }

  /**
   * Returns at most one default row, whatever height is requested.
   */
  override fun clampHeight(i: Int) = minOf(i, ModulePanel.Defaults.defaultHeight)

  /**
   * The hue is kept separately: at zero saturation or value, converting a colour back to HSV
   * loses it, so an HSV-derived hue could not be dragged along the hue bar at all, and would also
   * snap when the square is dragged away from black or white.
   */
  private var hue = 0f

  /**
   * The stored rgb that applyHsv last wrote; while the setting still reports it, the cached hue is
   * trusted, and any outside change such as a paste makes them differ.
   */
  private var cachedColor = -1

  /**
   * Falls back to the hue derived from the stored colour once the setting no longer holds the
   * value this widget wrote.
   */
  private fun currentHue(): Float {
    val custom = setting.stored
    return if (custom.rgb == this.cachedColor) this.hue else ColorUtils.rgbToHsv(custom.red, custom.green, custom.blue)[0]
  }

  private fun applyHsv(h: Float, s: Float, v: Float) {
    val rgb = ColorUtils.hsvToRgb(h, s, v)
    // Unpacks the packed RGB into bytes, e.g. 0x3366CC becomes 51, 102, 204.
    this.setting.setRgb((rgb shr 16) and 255, (rgb shr 8) and 255, rgb and 255)
    this.hue = h
    // Read back from the setting after the write, so the equality test in currentHue compares
    // against the value the setting itself reports.
    this.cachedColor = this.setting.stored.rgb
  }

  /**
   * Uses i and i1 as the row's left and top, i2 as its width, and d and d2 as the pointer position
   * for the mode-row highlight.
   */
  override fun renderContent(
      e1: ComponentHost,
      extractor: GuiGraphicsExtractor,
      i: Int,
      i1: Int,
      i2: Int,
      i3: Int,
      d: Double,
      d2: Double,
  ) {
    val instance = e1.font
    val computeColor = this.setting.computeColor()
    val custom = this.setting.stored
    val defaultHeight = ModulePanel.Defaults.defaultHeight
    // Right edge minus 8 minus the icon, plus padding: with i = 0 and i2 = 100 the icon sits at x
    // 85, and the swatch ends 3 px before it.
    val swatchX = i + i2 - 8 - ICON_SIZE + PADDING
    val swatchHeight = defaultHeight - 7
    val swatchWidth = swatchHeight + 6
    val labelEnd = swatchX - 3 - swatchWidth
    val textY = i1 + (defaultHeight - instance.lineHeight) / 2
    val activeMessage = this.activeMessage
    val enabled = e1.isHighlighted(this.setting)
    if (activeMessage == null) {
      WidgetRenderer.drawLabel(
          extractor,
          instance,
          this.setting.name,
          i,
          textY,
          labelEnd - 6,
          this.animatedProgress,
          enabled,
      )
    } else {
      // The message is right-aligned to end 6 px before the swatch, and the label is limited to 6
      // px before the message.
      val messageX = labelEnd - 6 - getTextWidth(instance, activeMessage)
      WidgetRenderer.drawLabel(
          extractor,
          instance,
          this.setting.name,
          i,
          textY,
          messageX - 6,
          this.animatedProgress,
          enabled,
      )
      drawGuiText(
          extractor,
          instance,
          activeMessage,
          messageX,
          textY,
          if (this.messageSuccess) ColorPalette.primaryColor else ColorPalette.warnColor,
      )
    }
    val swatchY = i1 + (defaultHeight - swatchHeight) / 2
    WidgetDrawer.drawCheckerboardPanel(
        extractor,
        labelEnd,
        swatchY,
        swatchWidth,
        swatchHeight,
        computeColor.argb,
        ColorPalette.blurStrength.coerceAtMost(swatchHeight / 2f),
    )
    Icons.drawIcon(
        extractor,
        instance,
        if (this.expanded) '\ue06d' else '\ue06f',
        swatchX,
        i1 + (defaultHeight - ICON_SIZE) / 2,
        ColorPalette.mixColor(WidgetRenderer.mutedColor, WidgetRenderer.textColor, this.animatedProgress),
    )
    if (!this.expanded) {
      return
    }
    // This inset and width must match squareLeft and squareWidth in onClick, or drags would map to
    // the wrong colours.
    val hueStart = i + ICON_SIZE
    val hueWidth = (i + i2 - ICON_SIZE) - hueStart
    val squareTop = i1 + defaultHeight + 2
    val squareBottom = (i1 + defaultHeight + PICKER_HEIGHT) - 2
    val currentHue = this.currentHue()
    val blur = ColorPalette.blurStrength
    val hueArgb = rgb(currentHue, 1f, 1f)
    // A horizontal gradient to the pure hue, with a vertical gradient toward black over it, puts
    // saturation along x and value along y.
    ShapeRenderer.drawRoundedRectFloatGradient(
        extractor,
        hueStart.toFloat(),
        squareTop.toFloat(),
        (hueStart + hueWidth).toFloat(),
        squareBottom.toFloat(),
        blur,
        -1,
        hueArgb,
    )
    ShapeRenderer.drawRoundedVerticalGradient(
        extractor, hueStart, squareTop, hueStart + hueWidth, squareBottom, blur.toInt(), 0, -16777216)
    WidgetDrawer.drawShadowedBox(
        extractor,
        hueStart,
        squareTop,
        hueStart + hueWidth,
        squareBottom,
        blur,
        0,
        ColorPalette.blendColor(ColorPalette.accentColor, 48),
        false,
    )
    // The marker sits at S * width across and (1 - V) * height down, taken from the stored colour
    // rather than the cached hue.
    val selected = ColorUtils.rgbToHsv(custom.red, custom.green, custom.blue)
    drawMarker(
        extractor,
        hueStart + selected[1] * hueWidth,
        squareTop + (1f - selected[2]) * (squareBottom - squareTop),
        -16777216 or custom.rgb,
    )
    val barSize = 6f
    // The hue bar is centred in the row below the square; the alpha bar is one more row down.
    val barMid = i1 + defaultHeight + PICKER_HEIGHT + defaultHeight / 2f
    val barTop = barMid - barSize / 2
    val barBottom = barMid + barSize / 2
    // Six segments each span a sixth of the hue range; segment 2, for example, runs from hue 2/6
    // to 3/6. This shows hsvToRgb taking hue in 0..1.
    for (segment in 0 until HUE_SEGMENTS) {
      val segStart = hueStart + (segment.toFloat() * hueWidth) / HUE_SEGMENTS
      val segEnd = hueStart + ((segment + 1).toFloat() * hueWidth) / HUE_SEGMENTS
      val segHue = segment.toFloat() / HUE_SEGMENTS
      val nextSegHue = (segment + 1).toFloat() / HUE_SEGMENTS
      val radius =
          when (segment) {
            0 -> 9
            HUE_SEGMENTS - 1 -> 6
            else -> 0
          }
      ShapeRenderer.drawRoundedRectFloatGradient(
          extractor,
          segStart,
          barTop,
          segEnd,
          barBottom,
          barSize / 2,
          rgb(segHue, 1f, 1f),
          rgb(nextSegHue, 1f, 1f),
          radius,
      )
    }
    // Uses the cached hue, so the marker stays put on greys, where the stored colour carries no
    // hue.
    drawMarker(extractor, hueStart + currentHue * hueWidth, barMid, hueArgb)
    val alphaBarMid = barMid + defaultHeight
    val alphaBarTop = alphaBarMid - barSize / 2
    val rgbArgb = custom.rgb
    // A checkerboard with a gradient over it, from the stored colour as is to the same colour made
    // opaque; the marker sits at alpha / 255 of the width.
    WidgetDrawer.drawCheckerboardPanel(
        extractor, hueStart, alphaBarTop.roundToInt(), hueWidth, barSize.toInt(), rgbArgb, barSize / 2)
    ShapeRenderer.drawRoundedRectFloatGradient(
        extractor,
        hueStart.toFloat(),
        alphaBarTop.roundToInt().toFloat(),
        (hueStart + hueWidth).toFloat(),
        alphaBarTop.roundToInt() + barSize,
        barSize / 2,
        rgbArgb,
        -16777216 or rgbArgb,
    )
    drawMarker(
        extractor,
        hueStart + (custom.alpha / 255f) * hueWidth,
        alphaBarMid,
        -16777216 or rgbArgb,
    )
    // Bottom row: "Sync" on the left, the current mode on the right; clicking it cycles the mode.
    val modeRowY = i1 + defaultHeight + PICKER_HEIGHT + defaultHeight * 2
    // Half-open bounds on the pointer, so a point on the row's bottom edge belongs to the next
    // row.
    val rowHighlight =
        d >= i.toDouble() &&
            d < (i + i2).toDouble() &&
            d2 >= modeRowY.toDouble() &&
            d2 < (modeRowY + defaultHeight).toDouble()
    val modeTextY = modeRowY + (defaultHeight - instance.lineHeight) / 2
    drawGuiText(
        extractor,
        instance,
        "Sync",
        i + ICON_SIZE,
        modeTextY,
        if (rowHighlight) WidgetRenderer.textColor else WidgetRenderer.backgroundColor,
    )
    val display = this.setting.mode.display
    val modeColor =
        if (this.setting.mode == ColorMode.CUSTOM) WidgetRenderer.mutedColor else ColorPalette.primaryColor
    // Same x as the header icon, so both icons line up.
    val modeX = i + i2 - 8 - ICON_SIZE + PADDING
    drawGuiText(
        extractor,
        instance,
        display,
        modeX - 1 - getTextWidth(instance, display),
        modeTextY,
        modeColor,
    )
    Icons.drawIcon(
        extractor,
        instance,
        '\ue06f',
        modeX,
        modeRowY + (defaultHeight - ICON_SIZE) / 2,
        ColorPalette.withAlpha(modeColor, 0.6f),
    )
  }

  /**
   * Layers a ring and two circles centred on the given point.
   */
  private fun drawMarker(extractor: GuiGraphicsExtractor, f1: Float, f2: Float, color: Int) {
    ShapeRenderer.drawRoundedRing(
        extractor, f1 - 3.5f, f2 - 3.5f, f1 + 3.5f, f2 + 3.5f, 3.5f, 1.5f, 1610612736)
    ShapeRenderer.drawCircle(extractor, f1, f2, 7f, -1)
    ShapeRenderer.drawCircle(extractor, f1, f2, 4.5f, color)
  }

  // Geometry captured when the current drag began.
  private var squareLeft = 0
  private var squareTop = 0
  /**
   * Starts at 1 and is coerced to at least 1, so the division in onDrag never divides by zero.
   */
  private var squareWidth = 1
  /**
   * The drag height is 60, matching the square drawn from 2 px below its row to 2 px above its
   * bottom (64 - 4).
   */
  private var squareHeight = 1

  private enum class DragTarget {
    SQUARE,
    HUE,
    ALPHA,
  }

  /**
   * Set by onClick before the first onDrag call; every later drag reuses it until the next click.
   */
  private var dragTarget = DragTarget.SQUARE

  override fun onClick(
      e1: ComponentHost,
      x: Int,
      y: Int,
      i3: Int,
      d: Double,
      d2: Double,
      button: Int,
  ) {
    val defaultHeight = ModulePanel.Defaults.defaultHeight
    // Pointer y relative to the widget, minus the header: a negative value means the header, and
    // 64 + 2 rows or more means the mode row.
    val rowY = (d2 - y).toInt() - defaultHeight
    if (rowY < 0) {
      this.expanded = !this.expanded
      return
    }
    if (rowY >= PICKER_HEIGHT + defaultHeight * 2) {
      val entries = ColorMode.entries
      // Wraps round from the last entry to the first.
      this.setting.mode = entries[(this.setting.mode.ordinal + 1) % entries.size]
      return
    }
    this.squareLeft = x + ICON_SIZE
    this.squareWidth = (i3 - ICON_SIZE * 2).coerceAtLeast(1)
    this.squareTop = y + defaultHeight + 2
    this.squareHeight = DRAG_BAR_HEIGHT
    this.dragTarget =
        when {
          rowY < PICKER_HEIGHT -> DragTarget.SQUARE
          rowY < PICKER_HEIGHT + defaultHeight -> DragTarget.HUE
          else -> DragTarget.ALPHA
        }
    // Applies the value at the click point at once, then registers this widget so the host routes
    // later pointer moves to onDrag.
    this.onDrag(e1, d, d2, 0.0)
    e1.dragTarget = this
  }

  override fun onDrag(e1: ComponentHost, d: Double, d2: Double, d3: Double) {
    // Clamped fraction across the recorded width, e.g. left 10, width 100 and pointer 60 give 0.5;
    // points outside give 0 or 1.
    val fraction = ((d - this.squareLeft) / this.squareWidth).toFloat().coerceIn(0f, 1f)
    val custom = this.setting.stored
    when (this.dragTarget) {
      // The top of the square gives value 1 and 60 px lower gives 0. The cached hue is passed so
      // that dragging to grey and back keeps it.
      DragTarget.SQUARE ->
          this.applyHsv(
              this.currentHue(),
              fraction,
              (1.0 - (d2 - this.squareTop) / this.squareHeight).toFloat().coerceIn(0f, 1f),
          )
      DragTarget.HUE -> {
        // Keeps the stored saturation and value; at zero saturation the colour stays grey, but
        // applyHsv still records the new hue for the bar.
        val selected = ColorUtils.rgbToHsv(custom.red, custom.green, custom.blue)
        this.applyHsv(fraction, selected[1], selected[2])
      }
      // Truncates, so a fraction of 0.5 gives alpha 127.
      DragTarget.ALPHA -> this.setting.setAlpha((fraction * 255).toInt())
    }
  }

  /** Status text shown beside the label for a short while after a copy or paste. */
  private var message = ""

  private var messageSuccess = true
  private var messageTime = 0L

  /**
   * Returns null once the text is empty or 1200 ms have passed; because rendering polls it each
   * frame, the message disappears without a timer.
   */
  private val activeMessage: String?
    get() {
      return if (this.message.isEmpty() ||
          System.currentTimeMillis() - this.messageTime >= MESSAGE_DURATION_MS)
          null
      else this.message
    }

  /** Copies the displayed colour to the clipboard as hex. */
  fun copyColor(e1: ComponentHost) {
    val computeColor = this.setting.computeColor()
    // Opaque colours give #RRGGBB; otherwise alpha is appended last as #RRGGBBAA, which parseColor
    // reads back as rrggbbaa.
    val str =
        if (computeColor.alpha == 255) {
          String.format(
              "#%02X%02X%02X", computeColor.red, computeColor.green, computeColor.blue)
        } else {
          String.format(
              "#%02X%02X%02X%02X",
              computeColor.red,
              computeColor.green,
              computeColor.blue,
              computeColor.alpha,
          )
        }
    e1.clipboard = str
    this.showMessage("Copied $str", true)
  }

  /**
   * Parses the clipboard as a colour — `#rgb`, `#rrggbb`, `#rrggbbaa`, `0xaarrggbb` or
   * `r,g,b[,a]` — and switches the setting to the custom mode. Anything else leaves the colour
   * unchanged.
   */
  fun pasteColor(e1: ComponentHost) {
    // The current alpha is the fallback, so formats without an alpha channel keep it.
    val parseColor = parseColor(e1.clipboard, this.setting.stored.alpha)
    if (parseColor == null) {
      this.showMessage("Not a colour", false)
      return
    }
    this.setting.setColor(parseColor)
    this.setting.mode = ColorMode.CUSTOM
    this.showMessage("Pasted", true)
  }

  /**
   * Each call restarts the display period.
   */
  private fun showMessage(msg: String, success: Boolean) {
    this.message = msg
    this.messageSuccess = success
    this.messageTime = System.currentTimeMillis()
  }

  companion object {
    const val HINT = "Hover and press Ctrl+C to copy it as hex, or Ctrl+V to paste one in."
    private const val HUE_SEGMENTS = 6
    private const val PADDING = 2
    private const val PICKER_HEIGHT = 64
    private const val ICON_SIZE = 9
    private const val MESSAGE_DURATION_MS = 1200L
    /**
     * 60 px, the square's drawn height after the 2 px insets at top and bottom.
     */
    private const val DRAG_BAR_HEIGHT = PICKER_HEIGHT - 4

    /** Opaque ARGB for the given HSV values. */
    private fun rgb(h: Float, s: Float, v: Float): Int = -16777216 or ColorUtils.hsvToRgb(h, s, v)

    /** Parses a colour string, leaving the alpha channel [fallbackAlpha] when it carries none. */
    fun parseColor(s: String, fallbackAlpha: Int): ModColor? {
      val trim = s.trim()
      if (trim.isEmpty()) {
        return null
      }
      // Takes only the text inside parentheses, e.g. "rgb(10, 20, 30)" becomes "10, 20, 30".
      val body = if (trim.contains('(')) trim.substringAfter('(').substringBefore(')') else trim
      val strings = body.split(',', ' ', ';').filter { !it.isBlank() }
      // Three or four tokens, each 0..255, form a decimal colour; "255 0 0" also works. Anything
      // else falls through to hex parsing.
      if (strings.size in 3..4 &&
          strings.all { token -> token.trim().toIntOrNull()?.let { it in 0..255 } == true }) {
        val channels = strings.map { it.trim().toInt() }
        return ModColor(channels[0], channels[1], channels[2], if (channels.size > 3) channels[3] else fallbackAlpha)
      }
      // A "0x" prefix matches in any case; otherwise a single leading '#' is optional.
      val startsWith = trim.startsWith("0x", true)
      val substring = if (startsWith) trim.substring(2) else trim.removePrefix("#")
      if (substring.isEmpty() || substring.length > 8) {
        return null
      }
      // Hex digits only. Together with the limit of eight digits, this keeps toLong within 32
      // bits.
      if (!substring.all { token -> token.isDigit() || (token.lowercaseChar() in 'a'..'f') }) {
        return null
      }
      val bits = substring.toLong(16)
      return when {
        // Three digits are accepted only without "0x"; each nibble is multiplied by 17, so "#f80"
        // gives 255, 136, 0.
        substring.length == 3 && !startsWith ->
            ModColor(
                nibble(bits, 8),
                nibble(bits, 4),
                nibble(bits, 0),
                fallbackAlpha,
            )
        substring.length == 6 ->
            ModColor(channel(bits, 16), channel(bits, 8), channel(bits, 0), fallbackAlpha)
        // With "0x", eight digits are read as AARRGGBB: 0x80FF0000 gives alpha 128 and red 255.
        substring.length == 8 && startsWith ->
            ModColor(
                channel(bits, 16),
                channel(bits, 8),
                channel(bits, 0),
                channel(bits, 24),
            )
        // Without "0x", eight digits are read as RRGGBBAA; the other lengths return null.
        substring.length == 8 ->
            ModColor(channel(bits, 24), channel(bits, 16), channel(bits, 8), channel(bits, 0))
        else -> null
      }
    }

    private fun channel(l: Long, i: Int) = ((l shr i) and 255).toInt()

    private fun nibble(l: Long, i: Int) = (((l shr i) and 15).toInt()) * 17
  }
}
