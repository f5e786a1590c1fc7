package dev.delicate.render

import net.minecraft.world.phys.AABB

/**
 * Active fade регистр ESP-коробок.
 * При depth test — новые боксы fade-in (alpha растёт за [cornerCount] тиков),
 * переставшие обновляться — плавно fade-out за [cornerCount] тиков.
 * Без depth test — мгновенные изменения без задержки/угасания.
 */
class FadingBoxes {
    /**
     * One entry per caller key. createdTick fixes the start of the fade-in, and lastSeenTick
     * drives the fade-out.
     */
    private class Entry(
        var box: AABB,
        var color: Int,
        var strength: Float,
        val createdTick: Long,
        var lastSeenTick: Long,
    )
    /**
     * A later updateBox with the same key replaces that entry's box, color and strength.
     */
    private val entries = HashMap<Long, Entry>()
    private var currentTick = 0L

    fun advanceTick() {
        currentTick++
    }

    /**
     * Запись/обновление бокса. Возвращает alpha для caller'a —
     * 0.45 при depth test на первой записи, затем растёт до 1.0 за период fade-in;
     * без depth test — 1.0.
     */
    fun updateBox(key: Long, aabb: AABB, color: Int, strength: Float): Float {
        val existing = entries[key]
        if (existing == null) {
            // A new key starts with both ticks equal. If the key goes stale and is refreshed
            // before removal, it keeps this createdTick, so it does not fade in again.
            entries[key] = Entry(aabb, color, strength, currentTick, currentTick)
            return if (BoxRenderer.isDepthTest) MIN_ALPHA else 1f
        }
        existing.box = aabb
        existing.color = color
        existing.strength = strength
        existing.lastSeenTick = currentTick
        if (!BoxRenderer.isDepthTest) return 1f
        // cornerCount is the fade length in ticks. It is clamped to at least 1 so the division
        // below never divides by zero.
        val fade = BoxRenderer.cornerCount.coerceAtLeast(1)
        val age = currentTick - existing.createdTick
        if (age >= fade) return 1f
        val progress = age.toFloat() / fade
        // Quadratic ease-out. With fade 4 and age 2: progress 0.5, eased 0.75, alpha 0.45 + 0.55 *
        // 0.75 ≈ 0.86.
        val eased = 1f - (1f - progress) * (1f - progress)
        return MIN_ALPHA + (1f - MIN_ALPHA) * eased
    }

    /** Проходит по entry'ям, не обновлённым в этом тике: эмитит угасающие и очищает stale. */
    fun forEachVisible(visit: (AABB, Int, Float) -> Unit) {
        val depthTest = BoxRenderer.isDepthTest
        val fade = BoxRenderer.cornerCount.coerceAtLeast(1)
        val iter = entries.entries.iterator()
        while (iter.hasNext()) {
            val entry = iter.next().value
            // Entries refreshed since the last advanceTick are skipped here. To fade out
            // correctly, updates must come between advanceTick and this call.
            if (entry.lastSeenTick == currentTick) continue
            // Without depth test, an entry that was not refreshed is dropped at once, with no
            // fade-out.
            if (!depthTest) {
                iter.remove()
                continue
            }
            val stale = currentTick - entry.lastSeenTick
            if (stale > fade) {
                iter.remove()
                continue
            }
            val progress = stale.toFloat() / fade
            // With fade 4 and stale 2, alpha is 1 - 0.25 = 0.75. At stale == fade, alpha is 0 and
            // the check below removes the entry.
            val alpha = 1f - progress * progress
            if (alpha <= 0.01f) {
                iter.remove()
                continue
            }
            // The same alpha both shrinks the box and scales its strength.
            val box = BoxUtils.scaleBox(entry.box, alpha)
            visit(box, entry.color, entry.strength * alpha)
        }
    }

    fun clear() {
        entries.clear()
    }

    private companion object {
        const val MIN_ALPHA = 0.45f
    }
}
