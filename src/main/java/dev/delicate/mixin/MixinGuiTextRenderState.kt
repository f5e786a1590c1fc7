package dev.delicate.mixin

import com.llamalad7.mixinextras.injector.wrapoperation.Operation
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation
import dev.delicate.DelicateMod
import dev.delicate.gui.font.GuiFontScaler
import kotlin.math.roundToInt
import net.minecraft.client.gui.Font
import net.minecraft.client.renderer.state.gui.GuiTextRenderState
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix3x2fc
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At

/**
 * Snaps text drawn under an axis-aligned, positively scaled pose to whole device
 * pixels, and passes the text through [GuiFontScaler.scaleSequence].
 */
@Mixin(GuiTextRenderState::class)
abstract class MixinGuiTextRenderState {
    @WrapOperation(
        method = ["ensurePrepared"],
        at = [At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/Font;prepareText(Lnet/minecraft/util/FormattedCharSequence;FFIZZI)Lnet/minecraft/client/gui/Font\$PreparedText;",
        )],
    )
    private fun delicateSharpScaledText(
        font: Font,
        text: FormattedCharSequence,
        x: Float,
        y: Float,
        color: Int,
        dropShadow: Boolean,
        drawBackground: Boolean,
        backgroundColor: Int,
        original: Operation<Font.PreparedText>,
    ): Font.PreparedText {
        val state = this as GuiTextRenderState
        val pose: Matrix3x2fc = state.pose

        var newX = x
        var newY = y
        // Only a non-rotated pose with positive scale gets snapped.
        if (pose.m01() == 0f && pose.m10() == 0f &&
            pose.m00() > 0f && pose.m11() > 0f
        ) {
            // Clamped to at least 1 so the pixel maths never divides by zero.
            val guiScale = DelicateMod.mc.window.guiScale.coerceAtLeast(1).toFloat()
            newX = delicateOnPixel(x, pose.m00(), pose.m20(), guiScale)
            newY = delicateOnPixel(y, pose.m11(), pose.m21(), guiScale)
        }

        // The text goes through scaleSequence whether or not the position was snapped.
        return original.call(font, GuiFontScaler.scaleSequence(pose, text), newX, newY, color, dropShadow, drawBackground, backgroundColor)
    }

    /**
     * Shifts [x] so that its transformed position lands on a whole device pixel.
     */
    private fun delicateOnPixel(x: Float, m00Visual: Float, m20: Float, guiScale: Float): Float {
        // Example: x=10, m00Visual=1, m20=0.3, guiScale=2 gives 20.6 device pixels. That rounds to
        // 21, so x becomes 10 + 0.4/2 = 10.2, which maps to exactly 21.
        val devicePixel = (m00Visual * x + m20) * guiScale
        return x + (devicePixel.roundToInt() - devicePixel) / (m00Visual * guiScale)
    }
}
