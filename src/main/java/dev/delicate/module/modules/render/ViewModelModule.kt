/*
 * Holds the settings of a hand-rendering module and turns them into pose transforms and animation
 * values for held items. A page setting splits the settings into four groups, and each setting is
 * tied to one page by its label. applyHandTransform picks the main-hand values, a mirrored copy of
 * them, or the separate off-hand values, then moves, scales and rotates the given PoseStack. The
 * other public methods are standalone hooks. Each takes a game value and returns an adjusted one
 * or null for no override, except applyNoSway, which writes straight to the player's bob fields.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIfSetting
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand
import org.joml.Quaternionf
import org.joml.Vector3f

class ViewModelModule : Module(
    "ViewModel",
    "Moves, turns and scales the items in your hands",
    category = ModuleCategory.RENDER,
    0
) {
    /**
     * The page setting and every visibleIfSetting call share these constants, so page names and
     * visibility checks always compare the same strings.
     */
    private companion object {
        const val MAIN_HAND_LABEL = "Main Hand"
        const val OFF_HAND_LABEL = "Off Hand"
        const val SWING_LABEL = "Swing"
        const val VIEW_LABEL = "View"
    }

    val handMode = pageSetting(MAIN_HAND_LABEL, OFF_HAND_LABEL, SWING_LABEL, VIEW_LABEL)

    // The page bar picks which group of settings is shown.
    // Off-hand values mirror the main hand unless "Custom Off Hand" is on.
    val mainX = floatSetting("X", "Out to the side", 0f, -1.5f, 1.5f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainY = floatSetting("Y", "Up and down", 0f, -1.5f, 1.5f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainZ = floatSetting("Z", "Toward you and away", 0f, -1.5f, 1.5f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainScale = floatSetting("Scale", "Size of the held item", 1f, 0.1f, 3f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainScaleX = floatSetting("Scale X", "Width, on top of Scale", 1f, 0.1f, 3f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainScaleY = floatSetting("Scale Y", "Height, on top of Scale", 1f, 0.1f, 3f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainScaleZ = floatSetting("Scale Z", "Depth, on top of Scale", 1f, 0.1f, 3f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainPitch = floatSetting("Pitch", "Tilt up and down, in degrees", 0f, -180f, 180f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainYaw = floatSetting("Yaw", "Turn left and right, in degrees", 0f, -180f, 180f).visibleIfSetting(handMode, MAIN_HAND_LABEL)
    val mainRoll = floatSetting("Roll", "Roll, in degrees", 0f, -180f, 180f).visibleIfSetting(handMode, MAIN_HAND_LABEL)

    val customOffHand = boolSetting(
        "Custom Off Hand", "Give the off hand its own numbers instead of mirroring the main hand", default = false
    ).visibleIfSetting(handMode, OFF_HAND_LABEL)
    /**
     * The trailing lambda adds Custom Off Hand as a further condition, so these stay hidden while
     * the off hand mirrors the main hand.
     */
    val offX = floatSetting("Off X", "Out to the side", 0f, -1.5f, 1.5f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offY = floatSetting("Off Y", "Up and down", 0f, -1.5f, 1.5f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offZ = floatSetting("Off Z", "Toward you and away", 0f, -1.5f, 1.5f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offScale = floatSetting("Off Scale", "Size of the off-hand item", 1f, 0.1f, 3f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offScaleX = floatSetting("Off Scale X", "Width, on top of Off Scale", 1f, 0.1f, 3f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offScaleY = floatSetting("Off Scale Y", "Height, on top of Off Scale", 1f, 0.1f, 3f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offScaleZ = floatSetting("Off Scale Z", "Depth, on top of Off Scale", 1f, 0.1f, 3f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offPitch = floatSetting("Off Pitch", "Tilt up and down, in degrees", 0f, -180f, 180f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offYaw = floatSetting("Off Yaw", "Turn left and right, in degrees", 0f, -180f, 180f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }
    val offRoll = floatSetting("Off Roll", "Roll, in degrees", 0f, -180f, 180f).visibleIfSetting(handMode, OFF_HAND_LABEL) { customOffHand.value }

    val swingAmount = floatSetting("Swing", "How far the hand swings; 0 holds it still", 1f, 0f, 2f).visibleIfSetting(handMode, SWING_LABEL)
    /**
     * Only used when Custom Speed is on; getSwingSpeedOverride returns null otherwise.
     */
    val swingSpeed = intSetting("Swing Speed", "Ticks a swing takes; 6 is vanilla", 6, 1, 20).visibleIfSetting(handMode, SWING_LABEL)
    val customSpeed = boolSetting(
        "Custom Speed", "Use Swing Speed instead of the attack cooldown", default = false
    ).visibleIfSetting(handMode, SWING_LABEL)
    val equipAnimation = boolSetting(
        "Equip Animation", "Keep the dip when an item is switched or used", default = true
    ).visibleIfSetting(handMode, SWING_LABEL)

    val noSway = boolSetting(
        "No Sway", "Hands keep up with your view instead of trailing behind when you turn", default = false
    ).visibleIfSetting(handMode, VIEW_LABEL)
    /**
     * 0 is the off value: getHandFovOverride turns it into null, and 1 to 150 become a Float
     * override.
     */
    val handFov = intSetting("Hand FOV", "Field of view the hands are drawn with; 0 keeps the game's", 0, 0, 150).visibleIfSetting(handMode, VIEW_LABEL)

    // Scratch objects, so the hand transform allocates nothing a frame.
    private val axisScratch = Vector3f()
    /**
     * axisRotation returns this same object each time, so each rotation must be used before the
     * next call overwrites it.
     */
    private val rotationScratch = Quaternionf()

    /**
     * Example, off hand with Custom Off Hand off, X 0.5, Yaw 30, Pitch 10: it moves by X -0.5,
     * turns by Yaw -30, and keeps Pitch 10.
     */
    fun applyHandTransform(stack: PoseStack, hand: InteractionHand) {
        // At most one of these is true, and both are false for the main hand, which then reads its
        // own values unchanged.
        val mirror = hand == InteractionHand.OFF_HAND && !customOffHand.value
        val custom = hand == InteractionHand.OFF_HAND && customOffHand.value

        val x = if (custom) offX.value else if (mirror) -mainX.value else mainX.value
        val y = if (custom) offY.value else mainY.value
        val z = if (custom) offZ.value else mainZ.value

        // Scale multiplies each per-axis scale. For example, Scale 2 with Scale X 1.5 gives scaleX
        // 3.
        val multiplier = if (custom) offScale.value else mainScale.value
        val scaleX = multiplier * (if (custom) offScaleX.value else mainScaleX.value)
        val scaleY = multiplier * (if (custom) offScaleY.value else mainScaleY.value)
        val scaleZ = multiplier * (if (custom) offScaleZ.value else mainScaleZ.value)

        // A mirrored off hand flips X, yaw and roll so it matches the main hand.
        val side = if (mirror) -1f else 1f
        // Mirroring across the side-to-side axis reverses turns about the vertical and depth axes
        // but not about the side axis, so only yaw and roll take side.
        val pitch = if (custom) offPitch.value else mainPitch.value
        val yaw = if (custom) offYaw.value else mainYaw.value * side
        val roll = if (custom) offRoll.value else mainRoll.value * side

        // Each PoseStack call multiplies onto the current pose, so vertices are rotated first,
        // then scaled, then moved. This keeps the X/Y/Z offsets in unscaled units whatever Scale
        // is.
        stack.translate(x, y, z)
        // Skips the scale call when it would leave the pose unchanged. The rotations below
        // likewise skip zero angles.
        if (scaleX != 1f || scaleY != 1f || scaleZ != 1f) {
            stack.scale(scaleX, scaleY, scaleZ)
        }

        // Pivots about the current origin. Vertices take roll first, then yaw, then pitch, so
        // reordering these lines changes the result for combined angles.
        if (pitch != 0f) stack.rotateAround(axisRotation(1f, 0f, 0f, pitch), 0f, 0f, 0f)
        if (yaw != 0f) stack.rotateAround(axisRotation(0f, 1f, 0f, yaw), 0f, 0f, 0f)
        if (roll != 0f) stack.rotateAround(axisRotation(0f, 0f, 1f, roll), 0f, 0f, 0f)
    }

    /** No Sway: copies the view rotation onto the hand's bob rotation,
     *  so the hands don't trail behind when you turn. */
    fun applyNoSway(player: LocalPlayer, partialTicks: Float) {
        // When No Sway is off, the bob fields keep the game's own values.
        if (!noSway.value) return
        player.xBob = player.getViewXRot(partialTicks)
        // Old and new bob values are made equal, so any blend between them lands on the current
        // view angle with no lag.
        player.xBobO = player.xBob
        player.yBob = player.getViewYRot(partialTicks)
        player.yBobO = player.yBob
    }

    /** The hand FOV the module wants, or null to leave the game's setting alone. */
    fun getHandFovOverride(): Float? = if (handFov.value > 0) handFov.value.toFloat() else null

    /** Scales a swing animation value by the Swing setting; 0 holds it still. */
    fun scaleSwing(value: Float): Float = value * swingAmount.value

    /** The equip animation value, zeroed when Equip Animation is off. */
    fun applyEquipAnimation(value: Float): Float = if (equipAnimation.value) value else 0f

    /** The swing length in ticks the module wants, or null to keep the attack cooldown. */
    fun getSwingSpeedOverride(): Int? = if (customSpeed.value) swingSpeed.value else null

    /**
     * Converts degrees to radians for JOML, for example 90 becomes about 1.5708. The axes passed
     * in are unit vectors, so the quaternion is a pure rotation.
     */
    private fun axisRotation(x: Float, y: Float, z: Float, degrees: Float): Quaternionf =
        rotationScratch.rotationAxis(Math.toRadians(degrees.toDouble()).toFloat(), axisScratch.set(x, y, z))
}
