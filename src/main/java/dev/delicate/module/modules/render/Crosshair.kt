package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.Render2D
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.GameType
import kotlin.math.roundToInt

/**
 * A custom crosshair drawn from primitives, with a gap, outline, dynamic
 * spread and a cooldown bar. It is only drawn in first person.
 */
class Crosshair : Module(
    name = "Crosshair",
    description = "A custom crosshair with gap, outline, dynamic spread and a cooldown bar", category = Category.RENDER) {

    private val mode = enum("Mode", listOf("Cross", "Dot", "Cross + Dot", "T"), 0, "Shape of the crosshair")

    private val length = int("Length", "Length of each arm", 4, 1, 12).visibleWhen { mode.value != 1 }
    private val thickness = int("Thickness", "Width of the lines", 1, 1, 4)
    /** The space left open at the centre. */
    private val gap = int("Gap", "Space between the centre and each arm", 2, 0, 10).visibleWhen { mode.value != 1 }
    private val dynamic = bool(
        "Dynamic", "Open the gap while you move, fall or recharge", true,
    ).visibleWhen { mode.value != 1 }
    /** How far [dynamic] may push the gap open. */
    private val dynamicGap = int("Dynamic Gap", "How far the arms open at most", 3, 1, 10)
        .visibleWhen { dynamic.value && mode.value != 1 }
    private val outline = bool("Outline", "Draw a dark border around each line", true)

    private val color = color("Color", default = ModColor(255, 255, 255, 255))
    private val targetColor = bool("Target Color", "Change colour while the crosshair is on a living entity", true)
    private val onTargetColor = color("On Target", default = ModColor(255, 85, 85, 255)).visibleWhen { targetColor.value }
    /** A small bar under the crosshair filling as the attack recharges. */
    private val cooldown = bool("Cooldown Bar", "Show the attack recharge as a bar under the crosshair", true)

    /** Eased rather than snapped toward the wanted spread. */
    private var spread = 0f

    /**
     * Draws the crosshair. Returns false when the module is off, there is no
     * player or the player is spectating, and true otherwise.
     */
    fun draw(context: GuiGraphicsExtractor): Boolean {
        if (!enabled) return false
        val player = mc.player ?: return false

        // Outside first person nothing is drawn, but the result is still true.
        if (!mc.options.cameraType.isFirstPerson()) return true
        // Spectators get false here, unlike the third person case above, which returns true.
        if (mc.gameMode?.playerMode == GameType.SPECTATOR) return false

        // Start a new stratum for the crosshair.
        context.nextStratum()

        val cx = context.guiWidth() / 2
        val cy = context.guiHeight() / 2

        val onEntity = targetColor.value && mc.crosshairPickEntity is LivingEntity
        val argb = if (onEntity) onTargetColor.value.argb else color.value.argb

        val t       = thickness.value
        // Integer halving centres odd widths: a thickness of 3 gives 1, so a line covers cy - 1 up
        // to cy + 2.
        val half    = t / 2
        // Open the arms while moving, airborne or recharging.
        val wanted = if (dynamic.value) {
            (if (player.deltaMovement.horizontalDistanceSqr() > 0.0025) 0.5f else 0f) +
                (if (!player.onGround()) 0.5f else 0f) +
                (1f - player.getAttackStrengthScale(0f)) * 0.6f
        } else 0f
        // Each call closes a quarter of the remaining distance: from 0 toward 1 it goes 0.25,
        // 0.44, 0.58, so the speed depends on how often this is called.
        spread += (wanted.coerceIn(0f, 1f) - spread) * 0.25f
        // For example a gap of 2, dynamic gap of 3 and spread of 0.5 give 2 + round(1.5) = 4.
        val activeGap = gap.value + (spread * dynamicGap.value).roundToInt()
        val L    = length.value
        val m    = mode.value

        // Arms for the cross, cross + dot and T; the T has no top arm.
        if (m == 0 || m == 2 || m == 3) {
            bar(context, cx - activeGap - L, cy - half, cx - activeGap,     cy - half + t, argb)
            // The right and lower arms start one pixel further out so both sides sit evenly around
            // the centre pixel.
            bar(context, cx + activeGap + 1, cy - half, cx + activeGap + 1 + L, cy - half + t, argb)
            bar(context, cx - half, cy + activeGap + 1, cx - half + t, cy + activeGap + 1 + L, argb)
            if (m != 3) bar(context, cx - half, cy - activeGap - L, cx - half + t, cy - activeGap, argb)
        }
        if (m == 1 || m == 2)
            bar(context, cx - half, cy - half, cx - half + t, cy - half + t, argb)

        if (cooldown.value) {
            val charge = player.getAttackStrengthScale(0f)
            if (charge < 1f) {
                val w  = 16
                // Placed just under the bottom arm's end, so it moves with the spread.
                val by = cy + activeGap + L + 4
                // A translucent black track the full 16 pixels wide; the fill goes on top.
                bar(context, cx - w / 2, by, cx + w / 2, by + 2, 0x80000000.toInt())
                // A charge of 0.5 fills 8 of the 16 pixels.
                val fill = (w * charge).roundToInt()
                if (fill > 0) Render2D.rect(context, cx - w / 2, by, cx - w / 2 + fill, by + 2, argb)
            }
        }
        return true
    }

    private fun bar(context: GuiGraphicsExtractor, x1: Int, y1: Int, x2: Int, y2: Int, argb: Int) {
        // Drawn first and one pixel larger on every side, so the colour covers all but a dark rim.
        if (outline.value) Render2D.rect(context, x1 - 1, y1 - 1, x2 + 1, y2 + 1, OUTLINE)
        Render2D.rect(context, x1, y1, x2, y2, argb)
    }

    private companion object {
        const val OUTLINE = 0xC0000000.toInt()
    }
}
