package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.on

import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.InteractionHand

import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * ViewModel — o que está nas mãos: posição, tamanho, ângulo e a velocidade do
 * gesto, com números próprios para a off hand se quiser, e a FOV com que as
 * mãos são desenhadas.
 */
class ViewModel : Module(
    name = "ViewModel",
    description = "Moves, turns and scales the items in your hands",
    category = Category.RENDER,
    0,
) {
    // -- página principal --------------------------------------------------

    val page = pages(PAGE_MAIN_HAND, PAGE_OFF_HAND, PAGE_SWING, PAGE_VIEW)

    /** Posição da mão principal; sem Custom Off Hand a off hand usa a mesma, com X espelhado. */
    val posX = float_("X", "Out to the side", 0f, -1.5f, 1.5f).on(page, PAGE_MAIN_HAND)
    val posY = float_("Y", "Up and down", 0f, -1.5f, 1.5f).on(page, PAGE_MAIN_HAND)
    val posZ = float_("Z", "Toward you and away", 0f, -1.5f, 1.5f).on(page, PAGE_MAIN_HAND)
    /** Escala uniforme. Os eixos individuais multiplicam por cima — um 0.5 neles ainda quer dizer metade. */
    val scale = float_("Scale", "Size of the held item", 1f, 0.1f, 3f).on(page, PAGE_MAIN_HAND)
    val scaleX = float_("Scale X", "Width, on top of Scale", 1f, 0.1f, 3f).on(page, PAGE_MAIN_HAND)
    val scaleY = float_("Scale Y", "Height, on top of Scale", 1f, 0.1f, 3f).on(page, PAGE_MAIN_HAND)
    val scaleZ = float_("Scale Z", "Depth, on top of Scale", 1f, 0.1f, 3f).on(page, PAGE_MAIN_HAND)
    val rotX = float_("Pitch", "Tilt up and down, in degrees", 0f, -180f, 180f).on(page, PAGE_MAIN_HAND)
    val rotY = float_("Yaw", "Turn left and right, in degrees", 0f, -180f, 180f).on(page, PAGE_MAIN_HAND)
    val rotZ = float_("Roll", "Roll, in degrees", 0f, -180f, 180f).on(page, PAGE_MAIN_HAND)

    // -- mão secundária ----------------------------------------------------
    // Os campos Off só aparecem com Custom Off Hand ligado.

    /** Por padrão a off hand é o espelho da mão principal. Ligue esta chave e ela usa os campos Off. */
    val separateOffHand = bool(
        "Custom Off Hand", "Give the off hand its own numbers instead of mirroring the main hand", false,
    ).on(page, PAGE_OFF_HAND)
    val offX = float_("Off X", "Out to the side", 0f, -1.5f, 1.5f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offY = float_("Off Y", "Up and down", 0f, -1.5f, 1.5f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offZ = float_("Off Z", "Toward you and away", 0f, -1.5f, 1.5f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offScale = float_("Off Scale", "Size of the off-hand item", 1f, 0.1f, 3f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offScaleX = float_("Off Scale X", "Width, on top of Off Scale", 1f, 0.1f, 3f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offScaleY = float_("Off Scale Y", "Height, on top of Off Scale", 1f, 0.1f, 3f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offScaleZ = float_("Off Scale Z", "Depth, on top of Off Scale", 1f, 0.1f, 3f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offRotX = float_("Off Pitch", "Tilt up and down, in degrees", 0f, -180f, 180f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offRotY = float_("Off Yaw", "Turn left and right, in degrees", 0f, -180f, 180f).on(page, PAGE_OFF_HAND) { separateOffHand.value }
    val offRotZ = float_("Off Roll", "Roll, in degrees", 0f, -180f, 180f).on(page, PAGE_OFF_HAND) { separateOffHand.value }

    // -- gesto -------------------------------------------------------------

    /** Quanto o braço vai; 0 o segura parado. */
    val swingScale = float_("Swing", "How far the hand swings; 0 holds it still", 1f, 0f, 2f).on(page, PAGE_SWING)
    /**
     * Used only with Custom Speed on; 1 to 20 ticks, and the default 6 matches vanilla.
     */
    val swingSpeed = int_("Swing Speed", "Ticks a swing takes; 6 is vanilla", 6, 1, 20).on(page, PAGE_SWING)
    val customSpeed = bool("Custom Speed", "Use Swing Speed instead of the attack cooldown", false).on(page, PAGE_SWING)
    val equip = bool(
        "Equip Animation", "Keep the dip when an item is switched or used", true,
    ).on(page, PAGE_SWING)

    // -- vista -------------------------------------------------------------

    /** Ligada, as mãos acompanham a vista em vez de ficarem para trás ao virar. */
    val noSway = bool(
        "No Sway", "Hands keep up with your view instead of trailing behind when you turn", false,
    ).on(page, PAGE_VIEW)

    /** A FOV do modelo à parte. 0 fica com a do jogo. */
    val handFov = int_("Hand FOV", "Field of view the hands are drawn with; 0 keeps the game's", 0, 0, 150).on(page, PAGE_VIEW)

    // ---------------------------------------------------------------------

    /** Reaproveitados por [rotation] para não alocar a cada quadro. */
    private val axis = Vector3f()
    private val turn = Quaternionf()

    /**
     * Move a pose da mão: translada, escala e gira (pitch, yaw, roll), nesta
     * ordem. Na off hand sem Custom Off Hand, X, Yaw e Roll da mão principal
     * são espelhados.
     */
    fun transform(poseStack: PoseStack, hand: InteractionHand) {
        val main = hand == InteractionHand.MAIN_HAND
        // Only the off hand without Custom Off Hand is mirrored; custom and off can never both be
        // true.
        val mirror = if (!main && !separateOffHand.value) -1f else 1f
        val custom = !main && separateOffHand.value
        val off = !main && !separateOffHand.value

        // Mirroring reflects across the vertical plane, so only X flips sign; Y and Z are copied
        // as they are.
        val px = when { custom -> offX.value; off -> -posX.value; else -> posX.value }
        val py = if (custom) offY.value else posY.value
        val pz = if (custom) offZ.value else posZ.value
        // The uniform scale multiplies each axis: Scale 2 with Scale X 0.5 gives a width of 1.
        val s = (if (custom) offScale.value else scale.value) *
            (if (custom) offScaleX.value else scaleX.value)
        val sy = (if (custom) offScale.value else scale.value) *
            (if (custom) offScaleY.value else scaleY.value)
        val sz = (if (custom) offScale.value else scale.value) *
            (if (custom) offScaleZ.value else scaleZ.value)
        val rx = if (custom) offRotX.value else rotX.value
        val ry = if (custom) offRotY.value else rotY.value
        val rz = if (custom) offRotZ.value else rotZ.value

        poseStack.translate(px, py, pz)
        // When all three factors are exactly 1 the scale would change nothing, so it is skipped.
        if (s != 1f || sy != 1f || sz != 1f) poseStack.scale(s, sy, sz)
        // Um quaternion por eixo, só quando o ângulo não é zero.
        if (rx != 0f) poseStack.rotateAround(rotation(1f, 0f, 0f, rx), 0f, 0f, 0f)
        // A reflection in X keeps rotations about X and negates those about Y and Z. This is why
        // pitch is not multiplied by mirror but yaw and roll are.
        if (ry != 0f) poseStack.rotateAround(rotation(0f, 1f, 0f, ry * mirror), 0f, 0f, 0f)
        if (rz != 0f) poseStack.rotateAround(rotation(0f, 0f, 1f, rz * mirror), 0f, 0f, 0f)
    }

    /**
     * No Sway. Iguala o bob do jogador (atual e anterior) à rotação da vista
     * neste quadro, então as mãos não ficam atrasadas.
     */
    fun steady(player: LocalPlayer, partialTick: Float) {
        if (!noSway.value) return
        // Setting the previous value equal to the current one makes interpolation between them
        // return this frame's view rotation, so the hands trail nothing.
        player.xBob = player.getViewXRot(partialTick)
        player.xBobO = player.xBob
        player.yBob = player.getViewYRot(partialTick)
        player.yBobO = player.yBob
    }

    /** FOV da mão quando definida; `null` mantém a do jogo. */
    fun handFov(): Float? = handFov.value.takeIf { it > 0 }?.toFloat()

    /** A passada do golpe escalada por Swing. */
    fun swing(progress: Float): Float = progress * swingScale.value

    /** O tranco ao trocar ou usar o item; zero com Equip Animation desligada. */
    fun equipProgress(progress: Float): Float = if (equip.value) progress else 0f

    /** A duração do golpe em ticks com Custom Speed; `null` deixa a do jogo. */
    fun swingDuration(): Int? = swingSpeed.value.takeIf { customSpeed.value }

    /**
     * Um quaternion de rotação em torno de um eixo, de graus.
     *
     * `axis` e `turn` são reaproveitados porque cada resultado é gasto assim
     * que entra na pose, dentro da mesma chamada de [transform].
     */
    private fun rotation(x: Float, y: Float, z: Float, degrees: Float): Quaternionf {
        // The slider is in degrees and JOML wants radians: 90 becomes about 1.5708.
        val radians = Math.toRadians(degrees.toDouble()).toFloat()
        // rotationAxis overwrites turn, so each call returns the same object. Callers must use it
        // before calling rotation again.
        return turn.rotationAxis(radians, axis.set(x, y, z))
    }

    private companion object {
        const val PAGE_MAIN_HAND = "Main Hand"
        const val PAGE_OFF_HAND = "Off Hand"
        const val PAGE_SWING = "Swing"
        const val PAGE_VIEW = "View"
    }
}
