/*
 * Draws GUI rectangles, gradients, rounded rectangles, borders, outlines, rings, shadows, progress
 * bars, dots and circles, plus color and pixel helpers. Each shape routine first turns away empty
 * rectangles and fully transparent colors, then clamps the radius. When the rounded-corner shader
 * may be used, it splits the shape into straight bands plus one corner quad per enabled corner.
 * Otherwise it builds corners row by row from a cached circle inset profile, and fillColumnSpan
 * anti-aliases the ends of each row. Multi-part shapes are wrapped in withRenderState, so their
 * pieces are issued between one beginBatch and endBatch pair.
 */
package dev.delicate.render

import dev.delicate.DelicateMod
import dev.delicate.config.GlobalSettings
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.navigation.ScreenRectangle
import net.minecraft.client.gui.screens.inventory.InventoryScreen
import net.minecraft.world.entity.LivingEntity
import org.joml.Matrix3x2fStack
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Shape rendering helpers for the mod's GuiGraphicsExtractor.
 * Draws through [RoundedRectRenderer] when it is available and falls back to plain fills otherwise;
 * rounded corners use the shader only when [GlobalSettings.smoothCorners] is also enabled.
 */
object ShapeRenderer {
	/**
	 * Corner bit flags combined with or and tested one bit at a time with and; for example
	 * CORNERS_TOP is 3 and CORNERS_ALL is 15.
	 */
	const val FLAG_TOP_LEFT: Int = 1
	const val FLAG_TOP_RIGHT: Int = 1 shl 1
	const val FLAG_BOTTOM_RIGHT: Int = 1 shl 2
	const val FLAG_BOTTOM_LEFT: Int = 1 shl 3
	const val CORNERS_NONE: Int = 0
	const val CORNERS_ALL: Int = FLAG_TOP_LEFT or FLAG_TOP_RIGHT or FLAG_BOTTOM_RIGHT or FLAG_BOTTOM_LEFT
	const val CORNERS_TOP: Int = FLAG_TOP_LEFT or FLAG_TOP_RIGHT
	const val CORNERS_BOTTOM: Int = FLAG_BOTTOM_LEFT or FLAG_BOTTOM_RIGHT
	const val CORNERS_LEFT: Int = FLAG_TOP_LEFT or FLAG_BOTTOM_LEFT
	const val CORNERS_RIGHT: Int = FLAG_TOP_RIGHT or FLAG_BOTTOM_RIGHT

	/**
	 * Integer radii pass through clampRadius, which caps them at this value, so every index into
	 * CIRCLE_PROFILE_CACHE stays within its 65 slots.
	 */
	private const val MAX_RADIUS = 64
	/**
	 * fillColumnSpan treats any coverage at or below one alpha step as invisible and skips that
	 * pixel.
	 */
	private const val ONE_OVER_255 = 1f / 255f
	/**
	 * Quarter-turn angle used only by the fallback in fillSideGradient.
	 */
	private const val HALF_PI = 1.5707964f

	// Cached corner inset profiles: index = radius, value = inset of each row, FloatArray of size radius.
	private val CIRCLE_PROFILE_CACHE = arrayOfNulls<FloatArray>(MAX_RADIUS + 1)

	/**
	 * Shader draws read the top of the same scissor stack through currentScissor, so draws issued
	 * between these two calls get the enabled rectangle as their clip.
	 */
	fun enableScissor(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int) {
		graphics.enableScissor(x1, y1, x2, y2)
	}

	fun disableScissor(graphics: GuiGraphicsExtractor) {
		graphics.disableScissor()
	}

	/**
	 * Runs the block between RoundedRectRenderer.beginBatch and endBatch and returns its result;
	 * the finally clause still ends the batch if the block throws.
	 */
	inline fun <T> withRenderState(block: () -> T): T {
		RoundedRectRenderer.beginBatch()
		try {
			return block()
		} finally {
			RoundedRectRenderer.endBatch()
		}
	}

	/**
	 * Rounded corners need both the user setting and an available renderer.
	 */
	private fun shouldUseRoundedShader(): Boolean = GlobalSettings.smoothCorners && RoundedRectRenderer.isAvailable()

	/**
	 * Plain and gradient fills use the renderer whenever it is available, whatever smoothCorners
	 * is set to.
	 */
	private fun canUseShader(): Boolean = RoundedRectRenderer.isAvailable()

	// ── Rect fills ───────────────────────────────────────────────────────

	fun fillRect(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int, color: Int) {
		// Zero-width, inverted or fully transparent rectangles draw nothing; the shader path
		// passes zero uv extents, zero softness and the same color on all four corners.
		if (x2 <= x1 || y2 <= y1 || alphaOf(color) == 0) return
		if (canUseShader()) {
			RoundedRectRenderer.drawRoundedRect(graphics, x1, y1, x2, y2, 0f, 0f, 0f, 0f, color, color, color, color, 0f,
				currentScissor(graphics))
		} else graphics.fill(x1, y1, x2, y2, color)
	}

	/**
	 * Skips drawing only when both ends are fully transparent, because a fade from clear to opaque
	 * must still be drawn.
	 */
	fun fillVerticalGradient(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int, colorTop: Int, colorBottom: Int) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(colorTop) == 0 && alphaOf(colorBottom) == 0) return
		if (canUseShader()) RoundedRectRenderer.drawRoundedRect(graphics, x1, y1, x2, y2, 0f, 0f, 0f, 0f, colorTop, colorTop, colorBottom, colorBottom, 0f,
			currentScissor(graphics))
		else graphics.fillGradient(x1, y1, x2, y2, colorTop, colorBottom)
	}

	fun fillSideGradient(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int, colorLeft: Int, colorRight: Int) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(colorLeft) == 0 && alphaOf(colorRight) == 0) return
		// Corner colors go in the order top-left, top-right, bottom-right, bottom-left, as
		// fillRectFloatColors names them, so left, right, right, left gives a horizontal fade.
		if (canUseShader()) RoundedRectRenderer.drawRoundedRect(graphics, x1, y1, x2, y2, 0f, 0f, 0f, 0f, colorLeft, colorRight, colorRight, colorLeft, 0f,
			currentScissor(graphics))
		else {
			// Without the shader, the pose is moved to the bottom-left corner and turned a quarter
			// turn, so the vertical gradient's top lands at x1 and its bottom at x2. Its local
			// width of y2 - y1 runs from y2 up to y1.
			val pose = graphics.pose()
			pose.pushMatrix()
			pose.translate(x1.toFloat(), y2.toFloat())
			pose.rotate(-HALF_PI)
			graphics.fillGradient(0, 0, y2 - y1, x2 - x1, colorLeft, colorRight)
			pose.popMatrix()
		}
	}

	/**
	 * Puts the top color on both upper corners and the bottom color on both lower corners, so a
	 * corner quad carries only a vertical fade.
	 */
	private fun drawShaderRect(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		u0: Float, v0: Float, u1: Float, v1: Float, colorTop: Int, colorBottom: Int, softness: Float) {
		RoundedRectRenderer.drawRoundedRect(graphics, x1, y1, x2, y2, u0, v0, u1, v1,
			colorTop, colorTop, colorBottom, colorBottom, softness, currentScissor(graphics))
	}

	// ── Rounded rect (smooth+flat dispatch) ──────────────────────────────

	fun drawRoundedRect(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, color: Int, cornerFlags: Int = CORNERS_ALL) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(color) == 0) return
		// The radius is limited to half the shorter side and to MAX_RADIUS; for example radius 20
		// on a 30 by 10 rectangle becomes 5.
		val r = clampRadius(radius, x2 - x1, y2 - y1)
		// A square shape needs no corner work, so it becomes a single fill.
		if (r <= 0 || cornerFlags == CORNERS_NONE) return fillRect(graphics, x1, y1, x2, y2, color)
		if (shouldUseRoundedShader()) return drawRoundedGradientSafe(graphics, x1, y1, x2, y2, r, color, color, cornerFlags)

		// Row-by-row fallback: r top rows, a middle block, then r bottom rows. Because r is at
		// most half the height, the two sets of corner rows never overlap.
		withRenderState {
			val profile = getCircleProfile(r)
			// Row i from the top takes the profile inset on each side whose corner flag is set; a
			// side with its flag clear starts flush at the edge.
			for (i in 0 until r) {
				val lx = if (cornerFlags and FLAG_TOP_LEFT != 0) profile[i] else 0f
				val rx = if (cornerFlags and FLAG_TOP_RIGHT != 0) profile[i] else 0f
				fillColumnSpan(graphics, x1 + lx, x2 - rx, y1 + i, color)
			}
			// The middle block is skipped when the height is exactly 2r, since the corner rows
			// already cover every row.
			if (y2 - r > y1 + r) fillRect(graphics, x1, y1 + r, x2, y2 - r, color)
			// Bottom rows count upward from y2 - 1, so the same profile mirrors the top corners.
			for (i in 0 until r) {
				val lx = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) profile[i] else 0f
				val rx = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) profile[i] else 0f
				fillColumnSpan(graphics, x1 + lx, x2 - rx, y2 - 1 - i, color)
			}
		}
	}

	fun drawRoundedVerticalGradient(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, colorTop: Int, colorBottom: Int = colorTop, cornerFlags: Int = CORNERS_ALL) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(colorTop) == 0 && alphaOf(colorBottom) == 0) return
		// Height as a float so that each row can be turned into a fraction between the two colors.
		val h = (y2 - y1).toFloat()
		val r = clampRadius(radius, x2 - x1, y2 - y1)
		if (r <= 0 || cornerFlags == CORNERS_NONE) return fillVerticalGradient(graphics, x1, y1, x2, y2, colorTop, colorBottom)
		if (shouldUseRoundedShader()) return drawRoundedGradientSafe(graphics, x1, y1, x2, y2, r, colorTop, colorBottom, cornerFlags)

		withRenderState {
			val profile = getCircleProfile(r)
			for (i in 0 until r) {
				val lx = if (cornerFlags and FLAG_TOP_LEFT != 0) profile[i] else 0f
				val rx = if (cornerFlags and FLAG_TOP_RIGHT != 0) profile[i] else 0f
				// Color is sampled at the row's center; for example with h = 20 row 0 uses
				// fraction 0.025.
				fillColumnSpan(graphics, x1 + lx, x2 - rx, y1 + i, lerpColor(colorTop, colorBottom, (i + 0.5f) / h))
			}
			// The middle gradient runs from fraction r/h to (h - r)/h, so it meets the corner rows
			// without a jump in color.
			if (y2 - r > y1 + r) fillVerticalGradient(graphics, x1, y1 + r, x2, y2 - r,
				lerpColor(colorTop, colorBottom, r / h),
				lerpColor(colorTop, colorBottom, (h - r) / h))
			for (i in 0 until r) {
				val lx = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) profile[i] else 0f
				val rx = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) profile[i] else 0f
				val y = y2 - 1 - i
				// The row's offset from y1 is measured from the actual bottom row, so the fraction
				// keeps climbing toward colorBottom.
				fillColumnSpan(graphics, x1 + lx, x2 - rx, y, lerpColor(colorTop, colorBottom, (y - y1 + 0.5f) / h))
			}
		}
	}

	private fun drawRoundedGradientSafe(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, colorTop: Int, colorBottom: Int, cornerFlags: Int) {
		// Batches the three bands and up to four corner quads of one shape together.
		withRenderState { drawRoundedGradientSegments(graphics, x1, y1, x2, y2, radius, colorTop, colorBottom, cornerFlags) }
	}

	private fun drawRoundedGradientSegments(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, colorTop: Int, colorBottom: Int, cornerFlags: Int) {
		val h = (y2 - y1).toFloat()
		// Each enabled corner pulls its band in by the radius; with a flag clear the band runs to
		// the edge and covers that square corner.
		val lx = if (cornerFlags and FLAG_TOP_LEFT != 0) radius else 0
		val rx = if (cornerFlags and FLAG_TOP_RIGHT != 0) radius else 0
		val bx = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) radius else 0
		val brx = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) radius else 0

		// The top band spans rows y1 to y1 + radius, the middle band the rows between, and the
		// bottom band the last radius rows, each with colors sampled at its own edges.
		fillVerticalGradient(graphics, x1 + lx, y1, x2 - rx, y1 + radius,
			colorAtRow(colorTop, colorBottom, y1, h, y1), colorAtRow(colorTop, colorBottom, y1, h, y1 + radius))
		fillVerticalGradient(graphics, x1, y1 + radius, x2, y2 - radius,
			colorAtRow(colorTop, colorBottom, y1, h, y1 + radius), colorAtRow(colorTop, colorBottom, y1, h, y2 - radius))
		fillVerticalGradient(graphics, x1 + bx, y2 - radius, x2 - brx, y2,
			colorAtRow(colorTop, colorBottom, y1, h, y2 - radius), colorAtRow(colorTop, colorBottom, y1, h, y2))

		// Corner quads are given a different quadrant of uv range per corner, from -1..0 for the
		// top left to 0..1 for the bottom right, with zero softness.
		if (lx > 0) drawShaderRect(graphics, x1, y1, x1 + radius, y1 + radius, -1f, -1f, 0f, 0f,
			colorAtRow(colorTop, colorBottom, y1, h, y1), colorAtRow(colorTop, colorBottom, y1, h, y1 + radius), 0f)
		if (rx > 0) drawShaderRect(graphics, x2 - radius, y1, x2, y1 + radius, 0f, -1f, 1f, 0f,
			colorAtRow(colorTop, colorBottom, y1, h, y1), colorAtRow(colorTop, colorBottom, y1, h, y1 + radius), 0f)
		if (bx > 0) drawShaderRect(graphics, x1, y2 - radius, x1 + radius, y2, -1f, 0f, 0f, 1f,
			colorAtRow(colorTop, colorBottom, y1, h, y2 - radius), colorAtRow(colorTop, colorBottom, y1, h, y2), 0f)
		if (brx > 0) drawShaderRect(graphics, x2 - radius, y2 - radius, x2, y2, 0f, 0f, 1f, 1f,
			colorAtRow(colorTop, colorBottom, y1, h, y2 - radius), colorAtRow(colorTop, colorBottom, y1, h, y2), 0f)
	}

	// ── Rounded border ──────────────────────────────────────────────────

	fun drawRoundedBorder(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, color: Int, borderWidth: Int = 1, cornerFlags: Int = CORNERS_ALL) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(color) == 0) return
		val w = x2 - x1
		val h = y2 - y1
		val r = clampRadius(radius, w, h)
		// The border width is kept between 1 and the radius, or half the shorter side when the
		// radius is 0; for example a 10 by 6 square-cornered box allows at most 3.
		val bw = borderWidth.coerceIn(1, max(1, if (r > 0) r else min(w, h) / 2))
		// The square-cornered border is built from four strips: full-width top and bottom, and
		// sides only between them, so no pixel is drawn twice.
		if (r <= 0 || cornerFlags == CORNERS_NONE) {
			fillRect(graphics, x1, y1, x2, y1 + bw, color)
			fillRect(graphics, x1, y2 - bw, x2, y2, color)
			fillRect(graphics, x1, y1 + bw, x1 + bw, y2 - bw, color)
			fillRect(graphics, x2 - bw, y1 + bw, x2, y2 - bw, color)
			return
		}
		if (shouldUseRoundedShader()) return drawRoundedSolidSafe(graphics, x1, y1, x2, y2, r, bw, color, cornerFlags)

		withRenderState {
			val outerProfile = getCircleProfile(r)
			// The inner edge of the border is a circle shrunk by the width; at zero or less there
			// is no inner curve and the profile is null.
			val innerR = r - bw
			val innerProfile = if (innerR > 0) getCircleProfile(innerR) else null

			// Straight side strips cover only the rows between the two corner zones.
			if (y2 - r > y1 + r) {
				fillRect(graphics, x1, y1 + r, x1 + bw, y2 - r, color)
				fillRect(graphics, x2 - bw, y1 + r, x2, y2 - r, color)
			}

			// Pass 0 draws the top corner rows and pass 1 the bottom ones, choosing the left and
			// right flags for that edge.
			for (vertical in 0..1) {
				val topEdge = vertical == 0
				val lc = if (topEdge) FLAG_TOP_LEFT else FLAG_BOTTOM_LEFT
				val rc = if (topEdge) FLAG_TOP_RIGHT else FLAG_BOTTOM_RIGHT
				for (i in 0 until r) {
					val y = if (topEdge) y1 + i else y2 - 1 - i
					val leftInset = if (cornerFlags and lc != 0) outerProfile[i] else 0f
					val rightInset = if (cornerFlags and rc != 0) outerProfile[i] else 0f
					// Rows inside the border width are solid from the outer left curve to the
					// outer right curve.
					if (i < bw) {
						fillColumnSpan(graphics, x1 + leftInset, x2 - rightInset, y, color)
					} else {
						// Deeper rows draw two spans, from the outer curve to the inner curve. For
						// example r = 6, bw = 2, row 3 puts the inner edge at 2 + 0.878 = 2.878
						// pixels in from the left.
						fillColumnSpan(graphics, x1 + leftInset, x1 + cornerOffset(i, bw, innerR, innerProfile, cornerFlags and lc != 0), y, color)
						fillColumnSpan(graphics, x2 - cornerOffset(i, bw, innerR, innerProfile, cornerFlags and rc != 0), x2 - rightInset, y, color)
					}
				}
			}
		}
	}

	private fun drawRoundedSolidSafe(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, width: Int, color: Int, cornerFlags: Int) {
		withRenderState { drawRoundedSolidSegments(graphics, x1, y1, x2, y2, radius, width, color, cornerFlags) }
	}

	private fun drawRoundedSolidSegments(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, width: Int, color: Int, cornerFlags: Int) {
		// Ratio of the inner radius to the outer radius, passed to the shader as softness; for
		// example radius 8 and width 2 give 0.75.
		val softness = (radius - width).toFloat() / radius
		val tl = if (cornerFlags and FLAG_TOP_LEFT != 0) radius else 0
		val tr = if (cornerFlags and FLAG_TOP_RIGHT != 0) radius else 0
		val bl = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) radius else 0
		val br = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) radius else 0

		// Top & bottom bands
		fillRect(graphics, x1 + tl, y1, x2 - tr, y1 + width, color)
		// The top and bottom bands stop short of enabled corners, whose quads draw the curve.
		fillRect(graphics, x1 + bl, y2 - width, x2 - br, y2, color)
		// Left & right side bands
		fillRect(graphics, x1, y1 + max(tl, width), x1 + width, y2 - max(bl, width), color)
		// The side bands start below max(corner, width), so they clear the corner quad or the top
		// band and do not overlap them.
		fillRect(graphics, x2 - width, y1 + max(tr, width), x2, y2 - max(br, width), color)

		// Corner quads
		if (tl > 0) drawShaderRect(graphics, x1, y1, x1 + radius, y1 + radius, -1f, -1f, 0f, 0f, color, color, softness)
		// Every corner quad uses the same color at top and bottom, with softness selecting the
		// ring thickness.
		if (tr > 0) drawShaderRect(graphics, x2 - radius, y1, x2, y1 + radius, 0f, -1f, 1f, 0f, color, color, softness)
		if (bl > 0) drawShaderRect(graphics, x1, y2 - radius, x1 + radius, y2, -1f, 0f, 0f, 1f, color, color, softness)
		if (br > 0) drawShaderRect(graphics, x2 - radius, y2 - radius, x2, y2, 0f, 0f, 1f, 1f, color, color, softness)
	}

	// ── Shadow ──────────────────────────────────────────────────────────

	fun drawShadow(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, color: Int, blur: Int = 2) {
		// A non-positive blur or a transparent color draws nothing; the original rectangle itself
		// is never filled here.
		if (blur <= 0) return
		if (alphaOf(color) == 0) return
		withRenderState {
			// Layers are drawn from the outermost in, each grown by i pixels with alpha scaled by
			// s squared; blur 2 gives factors of about 0.11 and then 0.44.
			for (i in blur downTo 1) {
				val s = 1f - i.toFloat() / (blur + 1)
				drawRoundedRect(graphics, x1 - i, y1 - i, x2 + i, y2 + i, radius + i,
					withAlphaScaled(color, s * s))
			}
		}
	}

	// ── Progress bar ────────────────────────────────────────────────────

	fun drawProgressBar(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		radius: Int, progress: Float, backgroundColor: Int, fillColor: Int) {
		withRenderState {
			drawRoundedRect(graphics, x1, y1, x2, y2, radius, backgroundColor)
			// The fill width is truncated toward zero; for example 100 pixels at 0.456 gives 45.
			val fillWidth = ((x2 - x1) * progress.coerceIn(0f, 1f)).toInt()
			if (fillWidth > 0) {
				// Only a full bar rounds its right corners, so a partial fill has a square leading
				// edge.
				val flags = if (fillWidth >= x2 - x1) CORNERS_ALL else CORNERS_LEFT
				drawRoundedRect(graphics, x1, y1, x1 + fillWidth, y2, radius, fillColor, flags)
			}
		}
	}

	// ── Dot ──────────────────────────────────────────────────────────────

	fun drawDot(graphics: GuiGraphicsExtractor, x: Int, y: Int, size: Int, color: Int) {
		// Centers a square of at least one pixel on (x, y) with radius s/2; for example size 5
		// starts at x - 2 with radius 2.
		val s = size.coerceAtLeast(1)
		val x1 = x - s / 2
		val y1 = y - s / 2
		drawRoundedRect(graphics, x1, y1, x1 + s, y1 + s, s / 2, color)
	}

	// ── Pixel helpers ───────────────────────────────────────────────────

	fun getPixelSize(graphics: GuiGraphicsExtractor): Float {
		val pose = graphics.pose()
		// Scale is the length of the pose's x axis column; the lower bound keeps the division
		// below finite when the pose collapses.
		val scale = sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01())
			.coerceAtLeast(1.0e-4f)
		// Size of one screen pixel in GUI units; for example a gui scale of 2 with an unscaled
		// pose gives 0.5.
		return 1f / (DelicateMod.mc.window.guiScale.coerceAtLeast(1).toFloat() * scale)
	}

	fun snapToPixel(graphics: GuiGraphicsExtractor, value: Float): Float {
		val ps = getPixelSize(graphics)
		// Rounds to the nearest multiple of the pixel size; for example 3.3 with pixel size 0.5
		// becomes 3.5.
		return Math.round(value / ps) * ps
	}

	// ── Float-coordinate rect fills ─────────────────────────────────────

	fun fillRectFloat(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float, color: Int) {
		if (x2 <= x1 || y2 <= y1 || alphaOf(color) == 0) return
		// Without the renderer, each coordinate is rounded to whole pixels and passed to the
		// integer fill.
		if (!canUseShader()) return fillRect(graphics, Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2), color)

		RoundedRectRenderer.drawRoundedRectPrecise(graphics, x1, y1, x2, y2, 0f, 0f, 0f, 0f,
			color, color, color, color, 0f, 0f, 0f, currentScissor(graphics))
	}

	fun fillRectFloatColors(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
		colorTopLeft: Int, colorTopRight: Int, colorBottomRight: Int, colorBottomLeft: Int) {
		if (x2 <= x1 || y2 <= y1) return
		// The integer fallback is a vertical gradient built from the two left-hand colors only.
		if (!canUseShader()) return fillVerticalGradient(graphics, Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2),
			colorTopLeft, colorBottomLeft)

		RoundedRectRenderer.drawRoundedRectPrecise(graphics, x1, y1, x2, y2, 0f, 0f, 0f, 0f,
			colorTopLeft, colorTopRight, colorBottomRight, colorBottomLeft, 0f, 0f, 0f, currentScissor(graphics))
	}

	// ── Rounded float-rect gradient fills ───────────────────────────────

	fun drawRoundedRectFloat(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
		radius: Float, color: Int, colorBottom: Int = color, cornerFlags: Int = CORNERS_ALL) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(color) == 0 && alphaOf(colorBottom) == 0) return
		// The radius is clamped to half the shorter side, but not to MAX_RADIUS, because no
		// profile is used on this path.
		val r = radius.coerceIn(0f, min(x2 - x1, y2 - y1) / 2f)
		// The shader check comes before the radius check, so without the shader even square shapes
		// go through the rounded integer path.
		if (!shouldUseRoundedShader()) return drawRoundedVerticalGradient(graphics, Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2),
			Math.round(r), color, colorBottom, cornerFlags)
		if (r <= 0f || cornerFlags == CORNERS_NONE) return fillRectFloatColors(graphics, x1, y1, x2, y2, color, color, colorBottom, colorBottom)

		val h = y2 - y1
		val tl = if (cornerFlags and FLAG_TOP_LEFT != 0) r else 0f
		val tr = if (cornerFlags and FLAG_TOP_RIGHT != 0) r else 0f
		val bl = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) r else 0f
		val br = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) r else 0f
		val clip = currentScissor(graphics)

		// Three bands with colors sampled along y, then corner quads; each band gets one color
		// along its top edge and another along its bottom edge.
		withRenderState {
			fillRectFloatColors(graphics, x1 + tl, y1, x2 - tr, y1 + r,
				colorAtOffset(color, colorBottom, y1, h, y1), colorAtOffset(color, colorBottom, y1, h, y1),
				colorAtOffset(color, colorBottom, y1, h, y1 + r), colorAtOffset(color, colorBottom, y1, h, y1 + r))
			fillRectFloatColors(graphics, x1, y1 + r, x2, y2 - r,
				colorAtOffset(color, colorBottom, y1, h, y1 + r), colorAtOffset(color, colorBottom, y1, h, y1 + r),
				colorAtOffset(color, colorBottom, y1, h, y2 - r), colorAtOffset(color, colorBottom, y1, h, y2 - r))
			fillRectFloatColors(graphics, x1 + bl, y2 - r, x2 - br, y2,
				colorAtOffset(color, colorBottom, y1, h, y2 - r), colorAtOffset(color, colorBottom, y1, h, y2 - r),
				colorAtOffset(color, colorBottom, y1, h, y2), colorAtOffset(color, colorBottom, y1, h, y2))

			// Corner quads carry zero ring parameter and zero line width, so they draw filled
			// quadrants.
			if (tl > 0f) drawShaderQuadClipped(graphics, x1, y1, x1 + r, y1 + r, -1f, -1f, 0f, 0f, colorAtOffset(color, colorBottom, y1, h, y1), colorAtOffset(color, colorBottom, y1, h, y1 + r), 0f, 0f, clip)
			if (tr > 0f) drawShaderQuadClipped(graphics, x2 - r, y1, x2, y1 + r, 0f, -1f, 1f, 0f, colorAtOffset(color, colorBottom, y1, h, y1), colorAtOffset(color, colorBottom, y1, h, y1 + r), 0f, 0f, clip)
			if (bl > 0f) drawShaderQuadClipped(graphics, x1, y2 - r, x1 + r, y2, -1f, 0f, 0f, 1f, colorAtOffset(color, colorBottom, y1, h, y2 - r), colorAtOffset(color, colorBottom, y1, h, y2), 0f, 0f, clip)
			if (br > 0f) drawShaderQuadClipped(graphics, x2 - r, y2 - r, x2, y2, 0f, 0f, 1f, 1f, colorAtOffset(color, colorBottom, y1, h, y2 - r), colorAtOffset(color, colorBottom, y1, h, y2), 0f, 0f, clip)
		}
	}

	fun drawRoundedRectFloatGradient(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
		radius: Float, colorLeft: Int, colorRight: Int, cornerFlags: Int = CORNERS_ALL) {
		if (x2 <= x1 || y2 <= y1) return
		if (alphaOf(colorLeft) == 0 && alphaOf(colorRight) == 0) return
		val r = radius.coerceIn(0f, min(x2 - x1, y2 - y1) / 2f)
		// Without the shader this falls back to an unrounded four-color rectangle, not to a
		// rounded integer shape.
		if (!shouldUseRoundedShader() || r <= 0f || cornerFlags == CORNERS_NONE)
			return fillRectFloatColors(graphics, x1, y1, x2, y2, colorLeft, colorRight, colorRight, colorLeft)

		val w = x2 - x1
		val tl = if (cornerFlags and FLAG_TOP_LEFT != 0) r else 0f
		val tr = if (cornerFlags and FLAG_TOP_RIGHT != 0) r else 0f
		val bl = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) r else 0f
		val br = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) r else 0f
		val clip = currentScissor(graphics)

		withRenderState {
			// Band corner colors are sampled at the band's own left and right x, so the bands
			// inset by a corner still match the full-width middle band.
			fillRectFloatColors(graphics, x1 + tl, y1, x2 - tr, y1 + r,
				colorAtPosition(colorLeft, colorRight, x1, w, x1 + tl), colorAtPosition(colorLeft, colorRight, x1, w, x2 - tr),
				colorAtPosition(colorLeft, colorRight, x1, w, x2 - tr), colorAtPosition(colorLeft, colorRight, x1, w, x1 + tl))
			fillRectFloatColors(graphics, x1, y1 + r, x2, y2 - r,
				colorAtPosition(colorLeft, colorRight, x1, w, x1), colorAtPosition(colorLeft, colorRight, x1, w, x2),
				colorAtPosition(colorLeft, colorRight, x1, w, x2), colorAtPosition(colorLeft, colorRight, x1, w, x1))
			fillRectFloatColors(graphics, x1 + bl, y2 - r, x2 - br, y2,
				colorAtPosition(colorLeft, colorRight, x1, w, x1 + bl), colorAtPosition(colorLeft, colorRight, x1, w, x2 - br),
				colorAtPosition(colorLeft, colorRight, x1, w, x2 - br), colorAtPosition(colorLeft, colorRight, x1, w, x1 + bl))

			// Four sample points, at the outer and inner x of each side, are shared by the corner
			// quads on that side.
			val cl = colorAtPosition(colorLeft, colorRight, x1, w, x1)
			val ci = colorAtPosition(colorLeft, colorRight, x1, w, x1 + r)
			val cir = colorAtPosition(colorLeft, colorRight, x1, w, x2 - r)
			val cre = colorAtPosition(colorLeft, colorRight, x1, w, x2)
			if (tl > 0f) RoundedRectRenderer.drawRoundedRectPrecise(graphics, x1, y1, x1 + r, y1 + r,
				-1f, -1f, 0f, 0f, cl, ci, ci, cl, 0f, 0f, 0f, clip)
			if (tr > 0f) RoundedRectRenderer.drawRoundedRectPrecise(graphics, x2 - r, y1, x2, y1 + r,
				0f, -1f, 1f, 0f, cir, cre, cre, cir, 0f, 0f, 0f, clip)
			if (bl > 0f) RoundedRectRenderer.drawRoundedRectPrecise(graphics, x1, y2 - r, x1 + r, y2,
				-1f, 0f, 0f, 1f, cl, ci, ci, cl, 0f, 0f, 0f, clip)
			if (br > 0f) RoundedRectRenderer.drawRoundedRectPrecise(graphics, x2 - r, y2 - r, x2, y2,
				0f, 0f, 1f, 1f, cir, cre, cre, cir, 0f, 0f, 0f, clip)
		}
	}

	// ── Rounded outline ─────────────────────────────────────────────────

	fun drawRoundedOutline(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
		radius: Float, color: Int, width: Float = 1f, cornerFlags: Int = CORNERS_ALL) {
		if (x2 <= x1 || y2 <= y1 || alphaOf(color) == 0) return
		val r = radius.coerceIn(0f, min(x2 - x1, y2 - y1) / 2f)
		// The integer fallback always draws a border one unit wide, whatever the requested width.
		if (!shouldUseRoundedShader()) return drawRoundedBorder(graphics, Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2),
			Math.round(r), color, 1, cornerFlags)

		// The width is given in screen pixels and turned into GUI units; for example width 1 at
		// gui scale 2 gives 0.5.
		val bw = width * getPixelSize(graphics)
		val tl = if (cornerFlags and FLAG_TOP_LEFT != 0) r else 0f
		val tr = if (cornerFlags and FLAG_TOP_RIGHT != 0) r else 0f
		val bl = if (cornerFlags and FLAG_BOTTOM_LEFT != 0) r else 0f
		val br = if (cornerFlags and FLAG_BOTTOM_RIGHT != 0) r else 0f
		val clip = currentScissor(graphics)

		withRenderState {
			fillRectFloat(graphics, x1 + tl, y1, x2 - tr, y1 + bw, color)
			fillRectFloat(graphics, x1 + bl, y2 - bw, x2 - br, y2, color)
			// The side bands start below max(corner, line width), so they never overlap the top or
			// bottom band.
			fillRectFloat(graphics, x1, y1 + max(tl, bw), x1 + bw, y2 - max(bl, bw), color)
			fillRectFloat(graphics, x2 - bw, y1 + max(tr, bw), x2, y2 - max(br, bw), color)

			// Corner quads receive the raw width as their line width, not the converted bw.
			if (tl > 0f) drawShaderQuadClipped(graphics, x1, y1, x1 + r, y1 + r, -1f, -1f, 0f, 0f, color, color, 0f, width, clip)
			if (tr > 0f) drawShaderQuadClipped(graphics, x2 - r, y1, x2, y1 + r, 0f, -1f, 1f, 0f, color, color, 0f, width, clip)
			if (bl > 0f) drawShaderQuadClipped(graphics, x1, y2 - r, x1 + r, y2, -1f, 0f, 0f, 1f, color, color, 0f, width, clip)
			if (br > 0f) drawShaderQuadClipped(graphics, x2 - r, y2 - r, x2, y2, 0f, 0f, 1f, 1f, color, color, 0f, width, clip)
		}
	}

	// ── Rounded ring (donut) ────────────────────────────────────────────

	fun drawRoundedRing(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
		radius: Float, ringWidth: Float, color: Int) {
		if (x2 <= x1 || y2 <= y1 || ringWidth <= 0f || alphaOf(color) == 0) return
		// Without the shader, the ring is approximated by a shadow whose blur is half the ring
		// width, rounded up.
		if (!shouldUseRoundedShader()) return drawShadow(graphics, Math.round(x1), Math.round(y1), Math.round(x2), Math.round(y2),
			Math.round(radius), color, ceil(ringWidth / 2f).toInt())

		// The ring grows outward by ringWidth on every side of the given rectangle.
		val outerX1 = x1 - ringWidth
		val outerY1 = y1 - ringWidth
		val outerX2 = x2 + ringWidth
		val outerY2 = y2 + ringWidth
		// The outer radius is the given radius plus the ring width, clamped to half the expanded
		// shorter side; for example radius 4 and width 2 give 6.
		val outerR = (radius.coerceAtLeast(0f) + ringWidth)
			.coerceAtMost(min(outerX2 - outerX1, outerY2 - outerY1) / 2f)
		// Thickness as a fraction of the outer radius, for example 2 / 6 = 0.333, passed to every
		// edge and corner quad as u0r and clamped into this range.
		val u0 = (ringWidth / outerR).coerceIn(0.007874016f, 1f)
		val clip = currentScissor(graphics)

		withRenderState {
			// The center block between the four rounded zones is filled solid.
			fillRectFloat(graphics, outerX1 + outerR, outerY1 + outerR, outerX2 - outerR, outerY2 - outerR, color)
			// Edge strips use a uv range that is zero along the strip, so only the distance across
			// the ring varies.
			drawShaderQuadClipped(graphics, outerX1 + outerR, outerY1, outerX2 - outerR, outerY1 + outerR, 0f, -1f, 0f, 0f, color, color, u0, 0f, clip)
			drawShaderQuadClipped(graphics, outerX1 + outerR, outerY2 - outerR, outerX2 - outerR, outerY2, 0f, 0f, 0f, 1f, color, color, u0, 0f, clip)
			drawShaderQuadClipped(graphics, outerX1, outerY1 + outerR, outerX1 + outerR, outerY2 - outerR, -1f, 0f, 0f, 0f, color, color, u0, 0f, clip)
			drawShaderQuadClipped(graphics, outerX2 - outerR, outerY1 + outerR, outerX2, outerY2 - outerR, 0f, 0f, 1f, 0f, color, color, u0, 0f, clip)
			// The four corner quads cover the quadrants of uv range, as in the other rounded
			// shapes.
			drawShaderQuadClipped(graphics, outerX1, outerY1, outerX1 + outerR, outerY1 + outerR, -1f, -1f, 0f, 0f, color, color, u0, 0f, clip)
			drawShaderQuadClipped(graphics, outerX2 - outerR, outerY1, outerX2, outerY1 + outerR, 0f, -1f, 1f, 0f, color, color, u0, 0f, clip)
			drawShaderQuadClipped(graphics, outerX1, outerY2 - outerR, outerX1 + outerR, outerY2, -1f, 0f, 0f, 1f, color, color, u0, 0f, clip)
			drawShaderQuadClipped(graphics, outerX2 - outerR, outerY2 - outerR, outerX2, outerY2, 0f, 0f, 1f, 1f, color, color, u0, 0f, clip)
		}
	}

	// ── Entity rendering ────────────────────────────────────────────────

	fun drawEntity(graphics: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int,
		scale: Int, mouseX: Float, mouseY: Float, entity: LivingEntity) {
		val pose = graphics.pose()
		// The pose scale multiplies the entity scale, because the bounds and mouse point are
		// handed over already transformed.
		val poseScale = sqrt(pose.m00() * pose.m00() + pose.m01() * pose.m01())
		// The rectangle corners and the mouse point are mapped through the current pose before the
		// call, and the rounded scale is kept at least 1.
		InventoryScreen.extractEntityInInventoryFollowsMouse(graphics,
			Math.round(transformX(pose, x1.toFloat(), y1.toFloat())), Math.round(transformY(pose, x1.toFloat(), y1.toFloat())),
			Math.round(transformX(pose, x2.toFloat(), y2.toFloat())), Math.round(transformY(pose, x2.toFloat(), y2.toFloat())),
			Math.round(scale * poseScale).coerceAtLeast(1), 0.0625f,
			transformX(pose, mouseX, mouseY), transformY(pose, mouseX, mouseY), entity)
	}

	// ── Circle helpers ──────────────────────────────────────────────────

	fun drawCircle(graphics: GuiGraphicsExtractor, x: Float, y: Float, diameter: Float, color: Int) {
		val r = diameter / 2f
		// A circle is a square whose radius is half its side.
		drawRoundedRectFloat(graphics, x - r, y - r, x + r, y + r, r, color)
	}

	fun drawCircleAlpha(graphics: GuiGraphicsExtractor, x: Float, y: Float, diameter: Float, color: Int, width: Float = 1f) {
		val r = diameter / 2f
		// Same square as drawCircle, but drawn as an outline of the given width.
		drawRoundedOutline(graphics, x - r, y - r, x + r, y + r, r, color, width)
	}

	// ── Internal helpers ────────────────────────────────────────────────

	private fun drawShaderQuadClipped(graphics: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
		u0: Float, v0: Float, u1: Float, v1: Float, colorA: Int, colorB: Int, u0r: Float, lineWidth: Float, clip: ScreenRectangle?) {
		// Degenerate quads, such as corner quads of zero radius, are dropped here.
		if (x2 <= x1 || y2 <= y1) return
		RoundedRectRenderer.drawRoundedRectPrecise(graphics, x1, y1, x2, y2, u0, v0, u1, v1,
			colorA, colorA, colorB, colorB, 0f, u0r, lineWidth, clip)
	}

	/**
	 * Builds a profile once per radius and caches it. Entry i is how far row i from the edge is
	 * inset so that it lies inside the circle, measured at the row center.
	 */
	private fun getCircleProfile(radius: Int): FloatArray {
		var p = CIRCLE_PROFILE_CACHE[radius]
		if (p == null) {
			val arr = FloatArray(radius)
			for (i in 0 until radius) {
				val dy = radius - (i + 0.5f)
				val dx2 = radius * radius - dy * dy
				// For example radius 4 gives an inset of 2.064 for row 0 and 0.031 for row 3; a
				// row whose center lies outside the circle is inset by the whole radius.
				arr[i] = if (dx2 <= 0f) radius.toFloat() else radius - sqrt(dx2.toDouble()).toFloat()
			}
			CIRCLE_PROFILE_CACHE[radius] = arr
			p = arr
		}
		return p
	}

	/**
	 * An unsigned shift keeps the alpha positive; for example 0x80FFFFFF gives 128.
	 */
	fun alphaOf(color: Int): Int = color ushr 24 and 255

	fun withAlphaScaled(color: Int, scale: Float): Int =
		(this.alphaOf(color) * scale.coerceIn(0f, 1f)).toInt().coerceIn(0, 255) shl 24 or (color and 0xFFFFFF)

	fun withAlpha(color: Int, alpha: Int): Int {
		val a = alpha.coerceIn(0, 255)
		return a shl 24 or (color and 0xFFFFFF)
	}

	/**
	 * Interpolates each channel separately and truncates; for example black to white at 0.5 gives
	 * 127 per channel.
	 */
	fun lerpColor(from: Int, to: Int, fraction: Float): Int {
		val t = fraction.coerceIn(0f, 1f)
		val fa = from ushr 24 and 255
		val fr = from shr 16 and 255
		val fg = from shr 8 and 255
		val fb = from and 255
		val ta = to ushr 24 and 255
		val tr = to shr 16 and 255
		val tg = to shr 8 and 255
		val tb = to and 255
		return ((fa + (ta - fa) * t).toInt() and 255) shl 24 or
				(((fr + (tr - fr) * t).toInt() and 255) shl 16) or
				(((fg + (tg - fg) * t).toInt() and 255) shl 8) or
				((fb + (tb - fb) * t).toInt() and 255)
	}

	/**
	 * Alpha is kept unchanged while RGB is scaled and clamped; for example 200 times 1.5 saturates
	 * at 255.
	 */
	fun scaleBrightness(color: Int, factor: Float): Int {
		val a = color and 0xFF000000.toInt()
		val r = ((color shr 16 and 255) * factor).toInt().coerceIn(0, 255)
		val g = ((color shr 8 and 255) * factor).toInt().coerceIn(0, 255)
		val b = ((color and 255) * factor).toInt().coerceIn(0, 255)
		return a or (r shl 16) or (g shl 8) or b
	}

	/**
	 * Top of the scissor stack, or null when no scissor is active.
	 */
	private fun currentScissor(graphics: GuiGraphicsExtractor): ScreenRectangle? = graphics.scissorStack.peek()

	/**
	 * Fills one row between fractional x positions, giving the partly covered end pixels alpha
	 * equal to their coverage.
	 */
	private fun fillColumnSpan(graphics: GuiGraphicsExtractor, start: Float, end: Float, y: Int, color: Int) {
		if (end - start <= ONE_OVER_255) return
		val startCol = Math.floor(start.toDouble()).toInt()
		val endCol = Math.floor(end.toDouble()).toInt()

		if (startCol == endCol) {
			// A span inside a single pixel becomes one pixel; for example 2.2 to 2.7 gives pixel 2
			// at half alpha.
			fillRect(graphics, startCol, y, startCol + 1, y + 1, withAlphaScaled(color, end - start))
			return
		}

		// For example 2.3 to 5.6 gives pixel 2 at 0.7 alpha, pixels 3 and 4 solid, and pixel 5 at
		// 0.6 alpha.
		val firstCoverage = (startCol + 1) - start
		if (firstCoverage > ONE_OVER_255)
			fillRect(graphics, startCol, y, startCol + 1, y + 1, if (firstCoverage >= 1f) color else withAlphaScaled(color, firstCoverage))
		if (endCol > startCol + 1) fillRect(graphics, startCol + 1, y, endCol, y + 1, color)
		val lastCoverage = end - endCol
		if (lastCoverage > ONE_OVER_255) fillRect(graphics, endCol, y, endCol + 1, y + 1, withAlphaScaled(color, lastCoverage))
	}

	/**
	 * Distance from the outer edge to the inner curve for a border row; outside the inner circle's
	 * rows, or for a square corner, this is just the border width.
	 */
	private fun cornerOffset(index: Int, cornerSize: Int, span: Int, profile: FloatArray?, enabled: Boolean): Float {
		if (!enabled || profile == null) return cornerSize.toFloat()
		val ci = index - cornerSize
		return if (ci in 0 until span) (cornerSize + profile[ci]) else cornerSize.toFloat()
	}

	private fun clampRadius(radius: Int, width: Int, height: Int): Int = radius.coerceIn(0, min(MAX_RADIUS, min(width, height) / 2))

	private fun colorAtRow(colorStart: Int, colorEnd: Int, top: Int, height: Float, y: Int): Int =
		if (colorStart == colorEnd) colorStart else lerpColor(colorStart, colorEnd, (y - top) / height)

	private fun colorAtOffset(colorStart: Int, colorEnd: Int, start: Float, length: Float, position: Float): Int =
		if (colorStart == colorEnd) colorStart else lerpColor(colorStart, colorEnd, (position - start) / length)

	private fun colorAtPosition(colorStart: Int, colorEnd: Int, start: Float, length: Float, position: Float): Int =
		if (colorStart == colorEnd) colorStart else lerpColor(colorStart, colorEnd, (position - start) / length)

	/**
	 * Applies the pose's affine transform; for example an identity pose translated by 10 maps x =
	 * 5 to 15.
	 */
	private fun transformX(pose: Matrix3x2fStack, x: Float, y: Float): Float = pose.m00() * x + pose.m10() * y + pose.m20()

	private fun transformY(pose: Matrix3x2fStack, x: Float, y: Float): Float = pose.m01() * x + pose.m11() * y + pose.m21()
}
