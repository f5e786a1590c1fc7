package dev.delicate.render.effect

import com.mojang.blaze3d.pipeline.RenderTarget

/**
 * The outline targets ESP's shader mode draws into: the main view's entity mask and the
 * first-person overlay, the hands' mask.
 */
object OutlineTargets {
    /** The main view's target, the shared entity mask. */
    val MAIN: RenderEffects.ChamsTargetKind get() = RenderEffects.MAIN

    /** Whether [target]'s silhouettes keep only what is in sight rather than showing through walls. */
    fun setVisibleOnly(target: RenderEffects.ChamsTargetKind, visibleOnly: Boolean) = RenderEffects.setEnabled(target, visibleOnly)

    /** Whether anything was drawn into the main target this frame. */
    fun isActive(): Boolean = MAIN.isActive()

    /** The overlay target, or null when nothing was drawn into it this frame. */
    fun overlayTarget(): RenderTarget? = RenderEffects.handTarget()
}
