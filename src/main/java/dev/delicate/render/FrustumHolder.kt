package dev.delicate.render

import net.minecraft.client.renderer.culling.Frustum
import net.minecraft.world.phys.AABB

/**
 * Текущий Frustum для пропуска AABB вне поля зрения.
 */
object FrustumHolder {
    /**
     * Stays null until assigned; while it is null, every box counts as visible.
     */
    var frustum: Frustum? = null

    /** Видна ли коробка. Без frustum → true. */
    fun isBoxVisible(aabb: AABB): Boolean = frustum?.isVisible(aabb) ?: true
}
