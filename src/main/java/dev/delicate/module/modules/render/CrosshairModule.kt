/*
 * Draws a replacement crosshair from filled GUI rectangles whenever render is called. The settings
 * choose its shape, size and colours. smoothedSpread carries between calls and eases the gap
 * toward a target built from movement, falling and attack recharge. Every rectangle goes through
 * line, which can draw a dark outline first.
 */
package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.GameType
import kotlin.math.roundToInt

/**
 * Replaces the vanilla crosshair with one drawn in the GUI layer.
 *
 * Besides the shape it offers:
 *  - a **dynamic gap** that opens while you move, fall or recharge an attack
 *  - an **outline** around each line
 *  - a read-out of **attack cooldown** under it
 */
class CrosshairModule : Module(
    name = "Crosshair",
    description = "A custom crosshair with gap, outline, dynamic spread and a cooldown bar",
    category = ModuleCategory.RENDER,
) {
    /**
     * render relies on these indices: 0 Cross, 1 Dot, 2 Cross + Dot, 3 T.
     */
    private val mode = enumSetting(
        "Mode", listOf("Cross", "Dot", "Cross + Dot", "T"), 0, "Shape of the crosshair"
    )
    /**
     * Hidden for Dot (index 1), since that mode draws no arms.
     */
    private val length = intSetting("Length", "Length of each arm", 4, 1, 12)
        .visibleIf { mode.value != 1 }
    private val thickness = intSetting("Thickness", "Width of the lines", 1, 1, 4)
    private val gap = intSetting("Gap", "Space between the centre and each arm", 2, 0, 10)
        .visibleIf { mode.value != 1 }

    private val dynamic = boolSetting("Dynamic", "Open the gap while you move, fall or recharge", true)
        .visibleIf { mode.value != 1 }
    /**
     * The most pixels added to the gap when the eased spread reaches 1.
     */
    private val dynamicGap =
        intSetting("Dynamic Gap", "How far the arms open at most", 3, 1, 10)
            .visibleIf { dynamic.value && mode.value != 1 }

    private val outline = boolSetting("Outline", "Draw a dark border around each line", true)
    private val color = colorSetting("Color", default = ModColor(255, 255, 255, 255))
    private val targetColor = boolSetting("Target Color", "Change colour while the crosshair is on a living entity", true)
    private val onTargetColor = colorSetting("On Target", default = ModColor(255, 85, 85, 255))
        .visibleIf { targetColor.value }
    private val cooldownBar = boolSetting("Cooldown Bar", "Show the attack recharge as a bar under the crosshair", true)

    /** Smoothed 0..1 "how open should the gap be" value, eased toward its target. */
    private var smoothedSpread = 0f

    /**
     * Returns false when disabled, with no player, or in spectator mode. It returns true without
     * drawing in third person, and true after drawing.
     */
    fun render(extractor: GuiGraphicsExtractor): Boolean {
        if (!isEnabled) return false
        val player = mc.player ?: return false
        if (!mc.options.cameraType.isFirstPerson) return true
        if (mc.gameMode?.playerMode == GameType.SPECTATOR) return false

        extractor.nextStratum()
        val cx = extractor.guiWidth() / 2
        val cy = extractor.guiHeight() / 2
        val colour = if (targetColor.value && mc.crosshairPickEntity is LivingEntity) {
            onTargetColor.computeColor().argb
        } else {
            color.computeColor().argb
        }
        val t = thickness.value
        // Half thickness by integer division centres the lines: with t = 3, t2 = 1, so a line
        // spans cy - 1 to cy + 2.
        val t2 = t / 2

        // How open the gap is, 0..1, eased so it does not snap.
        val target = if (!dynamic.value) 0f else {
            // Counts as moving once squared horizontal speed passes 0.0025, which is a speed of
            // 0.05.
            val moving = if (player.deltaMovement.horizontalDistanceSqr() > 0.0025) 0.5f else 0f
            val airborne = if (!player.onGround()) 0.5f else 0f
            // A half-recharged attack (scale 0.5) adds 0.3 to the target.
            val recharging = (1f - player.getAttackStrengthScale(0f)) * 0.6f
            (moving + airborne + recharging).coerceIn(0f, 1f)
        }
        // Moves a quarter of the remaining distance each call, so from 0 toward 1 it goes 0.25,
        // 0.4375, 0.578. The easing therefore depends on how often render runs.
        smoothedSpread += (target - smoothedSpread) * 0.25f
        // Example: gap 2, spread 0.5 and dynamic gap 3 give 1.5, which rounds to 2, so g = 4.
        val g = gap.value + (smoothedSpread * dynamicGap.value).roundToInt()
        val len = length.value

        when (mode.value) {
            0, 2, 3 -> { // arms (skipping the top arm for the "T" mode)
                // With g = 2 and len = 4, the left arm spans cx - 6 to cx - 2.
                line(extractor, cx - g - len, cy - t2, cx - g, cy - t2 + t, colour)          // left
                // Starts at cx + g + 1, so with g = 2 and len = 4 it spans cx + 3 to cx + 7,
                // mirroring the left arm around the centre pixel.
                line(extractor, cx + g + 1, cy - t2, cx + g + 1 + len, cy - t2 + t, colour)  // right
                line(extractor, cx - t2, cy + g + 1, cx - t2 + t, cy + g + 1 + len, colour)  // bottom
                // The T mode leaves out only the top arm.
                if (mode.value != 3) {
                    line(extractor, cx - t2, cy - g - len, cx - t2 + t, cy - g, colour)      // top
                }
            }
        }
        when (mode.value) {
            // The dot is a t-by-t square at the centre, drawn for Dot and Cross + Dot.
            1, 2 -> line(extractor, cx - t2, cy - t2, cx - t2 + t, cy - t2 + t, colour)      // dot
        }

        if (cooldownBar.value) {
            val strength = player.getAttackStrengthScale(0f)
            // The bar appears only while the attack is still recharging.
            if (strength < 1f) {
                val barW = 16
                // Sits four pixels below where the bottom arm ends, using the length value even in
                // Dot mode.
                val barY = cy + g + len + 4
                // The background is half-transparent black; toInt turns 0x80000000 into a negative
                // Int.
                line(extractor, cx - barW / 2, barY, cx + barW / 2, barY + 2, 0x80000000.toInt())
                // Example: strength 0.3 gives 4.8, which rounds to 5 filled pixels of 16.
                val filled = (barW * strength).roundToInt()
                if (filled > 0) {
                    ShapeRenderer.fillRect(
                        extractor, cx - barW / 2, barY, cx - barW / 2 + filled, barY + 2, colour
                    )
                }
            }
        }
        return true
    }

    /**
     * Draws one line, with an optional one-pixel dark outline around it.
     */
    private fun line(extractor: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int, colour: Int) {
        if (outline.value) {
            // Drawn first and one pixel larger on every side, so the line covers its middle and
            // leaves a one-pixel border.
            ShapeRenderer.fillRect(extractor, x1 - 1, y1 - 1, x2 + 1, y2 + 1, SHADOW_COLOR)
        }
        ShapeRenderer.fillRect(extractor, x1, y1, x2, y2, colour)
    }

    private companion object {
        /**
         * As ARGB this is 0xC0000000, which is black at alpha 0xC0.
         */
        const val SHADOW_COLOR = -0x40000000
    }
}
