package dev.delicate.module.modules.render

import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.visibleWhen

/**
 * ViewClip — [Module] que faz a câmera em terceira pessoa atravessar blocos
 * e aceita distância arbitrária via roda do mouse.
 *
 * - [clip] decide o término: ligado, a câmera fica em [distance] mesmo atrás
 *   de paredes; desligado, vale a distância que a colisão do jogo deixou.
 * - [distance] é a distância em blocos atrás do jogador.
 * - [scroll] deixa a roda do mouse mexer em [distance] em 3ª pessoa; com
 *   [scrollKey] amarrado, a roda só atua enquanto a tecla estiver segurada.
 */
class ViewClip : Module(
    name = "ViewClip",
    description = "Third-person camera passes through blocks, at any distance",
    category = Category.RENDER,
) {
    private val clip = bool("Clip", "Let the camera pass through blocks instead of stopping at them", true)
    private val distance = float_(
        "Distance", "How far behind you the third-person camera sits",
        4f, 1f, 20f,
    )
    private val scroll = bool(
        "Scroll", "In third person, the mouse wheel moves the camera in and out instead of changing slot",
        true,
    )
    private val scrollKey = keybind(
        "Scroll Key", "Hold to scroll the camera; unbound, the wheel always does it in third person",
    ).visibleWhen { scroll.value }

    /** Distância inicial da câmera; com o módulo desligado, a do jogo. */
    fun startDistance(vanilla: Float): Float = if (enabled) distance.value else vanilla

    /**
     * Ajusta a distância em terceira pessoa pelo giro da roda do mouse.
     * Devolve `true` quando consumiu o evento (a roda não troca o slot da mão
     * enquanto a câmera estiver em terceira pessoa).
     */
    fun onScroll(amount: Double): Boolean {
        // Any early return hands the wheel back to the game, so a zero step or a disabled Scroll
        // still changes the hotbar slot.
        if (!enabled || !scroll.value || amount == 0.0) return false
        if (mc.gui.screen() != null) return false // com uma tela aberta a roda é da própria GUI
        if (mc.options.cameraType.isFirstPerson) return false
        // With Scroll Key bound but not held, the wheel keeps changing slot even in third person.
        if (scrollKey.isBound && !scrollKey.isDown) return false

        // A positive amount pulls the camera in: at 4 blocks, a step of 1.0 gives 3.5 and a step
        // of -2.0 gives 5. The result is clamped to 1..20, and a scroll at either limit is still
        // consumed.
        distance.value = (distance.value - amount.toFloat() * SCROLL_STEP)
            .coerceIn(distance.min, distance.max)
        return true
    }

    /** Distância final: a escolhida com Clip ligado, senão a que a colisão deixou. */
    fun finalDistance(collided: Float): Float = if (enabled && clip.value) distance.value else collided

    private companion object {
        /** Blocos ganhos/perdidos por giro da roda do mouse. */
        const val SCROLL_STEP = 0.5f
    }
}
