package dev.delicate.module.modules.client

import dev.delicate.module.ModuleCategory
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer

/**
 * The single place to make every world overlay Delicate draws look like
 * itself: corner brackets versus a full wireframe, how thick the edges are,
 * how far boxes inset from the block faces, and whether a box grows into
 * place when it appears.
 */
class RenderStyleModule : Module(
	name = "RenderStyle",
	description = "Shared shape, thickness, fade and animation for every box the client draws",
	category = ModuleCategory.CLIENT,
	enabledByDefault = false,
) {
	/**
	 * The default index 0 selects the first entry of BoxRenderer.modeNames.
	 */
	val shapeSetting: OptionSetting = enumSetting("Shape", BoxRenderer.modeNames, 0, "Corner brackets, a full outline, both, or a plain fill")
	val lineWidth: FloatSetting = floatSetting("Line Width", "Thickness of the edges", 2f, 1f, 6f)
	/**
	 * This is visible only for shapes that draw corners. shape() clamps the stored index: a value
	 * past the last entry uses the last shape, and a negative value uses the first.
	 */
	val cornerSize: FloatSetting = floatSetting(
		"Corner Size", "How far a bracket reaches along each edge", 0.30f, 0.10f, 0.50f,
	).visibleIf { shape().drawsCorners }

	val fillStrength: IntSetting = intSetting("Fill", "How solid the inside of a box is, as a percentage", 25, 0, 100)
	/**
	 * The outline floor is 10 percent, so edges never vanish fully, while the fill may go down to
	 * zero.
	 */
	val outlineStrength: IntSetting = intSetting("Outline", "How solid the edges are, as a percentage", 90, 10, 100)
	val gradient: BooleanSetting = boolSetting("Gradient", "Fade the fill from solid at the base to faint at the top", true)
	val glow: BooleanSetting = boolSetting("Glow", "Soft halo behind the edges", true)
	val glowStrength: IntSetting = intSetting("Glow Strength", "How bright the halo is, as a percentage", 30, 5, 100)
		.visibleIf { glow.value }
	val pulse: BooleanSetting = boolSetting("Pulse", "Gently breathe the brightness", true)
	val inset: FloatSetting = floatSetting("Inset", "Pull boxes in from the block faces", 0.02f, 0f, 0.20f)
	val distanceFade: BooleanSetting = boolSetting("Distance Fade", "Fade boxes out toward the edge of their range", true)
	/**
	 * This is a fraction of each overlay's range. With the default 0.55 and a 64-block range,
	 * fading begins at 35.2 blocks.
	 */
	val fadeStart: FloatSetting = floatSetting(
		"Fade Start", "Where the fade begins, as a fraction of the range", 0.55f, 0.20f, 0.95f,
	).visibleIf { distanceFade.value }

	val growIn: BooleanSetting = boolSetting("Grow In", "Grow a box into place when it first appears", true)
	/**
	 * The growth is counted in frames, not ticks, so the real duration depends on the frame rate.
	 * Eight frames at 60 fps is about 0.13 seconds.
	 */
	val growFrames: IntSetting = intSetting("Grow Frames", "How many frames the growing takes", 8, 2, 30)
		.visibleIf { growIn.value }

	/** The selected box shape, clamped to a valid entry. */
	fun shape(): BoxRenderer.RenderMode =
		BoxRenderer.RenderMode.entries[shapeSetting.value.coerceIn(0, BoxRenderer.RenderMode.entries.size - 1)]
}
