/*
 * Records the world sounds the player hears as short-lived marks, draws each as a small box in the
 * world, and can name it on the HUD, with both fading over the chosen duration. onSound takes each
 * sound and filters it by range, the own-sound radius and the id parts parsed from the Sounds
 * text. It then either refreshes a nearby mark of the same name or appends a new one, dropping the
 * first added past the cap. The marks deque is shared by intake and both render handlers, and only
 * the world pass removes expired marks. Handlers are registered in onEnable, and disabling or
 * resetting clears the marks.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.ResetReason
import dev.delicate.event.events.RenderHudEvent
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.BoxStyle
import dev.delicate.render.CameraState
import dev.delicate.render.FrustumState
import dev.delicate.render.RenderPhase
import dev.delicate.render.draw

import java.util.Locale

import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.world.phys.AABB

class SoundESP : Module(
    "SoundESP",
    "Marks where the sounds you hear come from, through walls",
    Category.RENDER,
    0,
) {
    private val sounds =
        text(
            "Sounds",
            "Sound ids or parts of them to mark, separated by commas, e.g. eat, armor, pearl, step. Empty marks every sound",
            "",
        )
    private val ignoreOwn =
        bool(
            "Ignore Own",
            "Skip sounds within a couple of blocks of you, which are mostly your own",
            true,
        )
    private val range = int("Range", "Farthest a sound is marked, in blocks", 64, 8, 256)
    private val duration = float("Duration", "Seconds a mark stays up", 2f, 0.5f, 10f)
    private val labels = bool("Labels", "Name each sound beside its mark", true)
    private val labelRange = int("Label Range", "Farthest a mark is named", 32, 4, 256).visibleWhen { labels.value }
    private val color = color("Color", default = ModColor(255, 170, 60, 170))

    /**
     * Kept in insertion order. A refreshed mark keeps its place, so the mark dropped at the cap is
     * the first one added, not necessarily the least recently heard.
     */
    private val marks = ArrayDeque<Mark>()
    /**
     * Output buffer that CameraState.project fills with a screen x and y. It is reused for every
     * label so the HUD pass allocates nothing per mark.
     */
    private val projected = FloatArray(2)

    /** One heard sound: where it was, what made it, and when it was heard. */
    private class Mark(
        val x: Double,
        val y: Double,
        val z: Double,
        val name: String,
        var time: Long,
    )

    override fun onEnable() {
        onEvent<RenderWorldEvent> { event ->
            if (event.phase != RenderPhase.END_MAIN) return@onEvent
            // Expiry runs only here, so the HUD pass relies on this world pass to drop old marks.
            expire()
            if (marks.isEmpty()) return@onEvent
            val now = System.currentTimeMillis()
            val colour = color.value
            val rgb = colour.rgb
            event.ctx.draw {
                for (mark in marks) {
                    val box =
                        AABB(
                            mark.x - HALF,
                            mark.y - HALF,
                            mark.z - HALF,
                            mark.x + HALF,
                            mark.y + HALF,
                            mark.z + HALF,
                        )
                    if (FrustumState.isVisible(box)) {
                        // Box alpha is the colour's alpha times the fade. With the default alpha
                        // of 170 and half the duration gone, this is 170/255 × 0.5, about 0.33.
                        BoxStyle.draw(this, box, rgb, colour.a / 255f * fade(mark, now))
                    }
                }
            }
        }
        onEvent<RenderHudEvent> { event ->
            if (!labels.value || marks.isEmpty() || !CameraState.valid) return@onEvent
            val self = mc.player ?: return@onEvent
            val font = mc.font
            val cam = CameraState.cameraPos
            val now = System.currentTimeMillis()
            // Squared so it can be compared with distanceToSqr without a square root. A range of
            // 32 gives 1024.
            val limitSq = labelRange.value.toDouble() * labelRange.value
            for (mark in marks) {
                // Label range is measured from the player, while the label position comes from the
                // camera.
                if (self.distanceToSqr(mark.x, mark.y, mark.z) > limitSq) continue
                val visible =
                    CameraState.project(
                        (mark.x - cam.x).toFloat(),
                        (mark.y + LABEL_LIFT - cam.y).toFloat(),
                        (mark.z - cam.z).toFloat(),
                        mc.window.guiScaledWidth,
                        mc.window.guiScaledHeight,
                        projected,
                    )
                if (!visible) continue
                // Clamped at the low end, so a label that is nearly faded still shows. A fade of
                // 0.02 gives 5, which is raised to 8.
                val alpha = (fade(mark, now) * 255f).toInt().coerceIn(MIN_ALPHA, 255)
                val text = mark.name
                drawFontShadow(
                    event.context,
                    font,
                    text,
                    (projected[0] - fontWidth(font, text) / 2f).toInt(),
                    projected[1].toInt(),
                    (alpha shl 24) or 0xffffff,
                )
            }
        }
    }

    override fun onDisable() = marks.clear()

    override fun onReset(reason: ResetReason) = marks.clear()

    /** Records a mark for the given sound, or refreshes a matching one nearby. Cheap rejects come first. */
    fun onSound(sound: SoundInstance) {
        if (!enabled || sound.isRelative) return
        val self = mc.player ?: return
        val x = sound.x
        val y = sound.y
        val z = sound.z
        val distanceSq = self.distanceToSqr(x, y, z)
        // Compared squared. The default range of 64 rejects anything beyond 4096.
        if (distanceSq > range.value.toDouble() * range.value) return
        // With OWN_RADIUS of 2, sounds closer than distanceSq 4 are skipped.
        if (ignoreOwn.value && distanceSq < OWN_RADIUS * OWN_RADIUS) return
        // Only the minecraft namespace is stripped, matching how refresh strips it from the parts.
        // Ids in other namespaces keep their prefix.
        val name = sound.identifier.toString().removePrefix("minecraft:")
        // Re-parsed here, before filtering, so an edited Sounds list applies from the next sound
        // on.
        refresh()
        // An empty list lets every sound through; otherwise the name must contain at least one
        // part.
        if (parts.isNotEmpty() && parts.none { name.contains(it) }) return
        val now = System.currentTimeMillis()
        // A sound close to a mark of the same name refreshes that mark instead of adding one.
        for (mark in marks) {
            // Compared squared, so the same name counts as one source if it is less than one block
            // away.
            if (mark.name == name && sq(mark.x - x) + sq(mark.y - y) + sq(mark.z - z) < MERGE_RADIUS * MERGE_RADIUS) {
                mark.time = now
                return
            }
        }
        if (marks.size >= MAX_MARKS) marks.removeFirst()
        marks.addLast(Mark(x, y, z, name, now))
    }

    private fun expire() {
        // A duration of 2 gives 2000 ms. The test is strictly greater, so a mark exactly 2000 ms
        // old survives one more pass.
        val lifeMs = (duration.value * 1000f).toLong()
        val now = System.currentTimeMillis()
        marks.removeAll { now - it.time > lifeMs }
    }

    private fun fade(
        mark: Mark,
        now: Long,
    ): Float {
        // The lower bound keeps the division above zero. One second into a 2 second life gives a
        // fade of 0.5.
        val lifeMs = (duration.value * 1000f).coerceAtLeast(1f)
        return (1f - (now - mark.time) / lifeMs).coerceIn(0f, 1f)
    }

    private var parsedFrom: String? = null
    private var parts: List<String> = emptyList()

    /**
     * Caches on the raw string and parses only when it changes. For example, "Eat;
     * minecraft:Pearl, ,step" becomes eat, pearl, step.
     */
    private fun refresh() {
        val raw = sounds.value
        if (raw == parsedFrom) return
        parsedFrom = raw
        parts =
            raw
                .split(',', ';')
                .map { it.trim().lowercase(Locale.ROOT).removePrefix("minecraft:") }
                .filter { it.isNotEmpty() }
    }

    private fun sq(value: Double) = value * value

    private companion object {
        /** Half the box size, so a mark is a small cube rather than a single point. */
        const val HALF = 0.25

        /** How far above the sound its name sits. */
        const val LABEL_LIFT = 0.45

        /** Sounds from within this many blocks are treated as your own. */
        const val OWN_RADIUS = 2.0

        /** A sound within this distance of an existing mark of the same name refreshes it. */
        const val MERGE_RADIUS = 1.0

        /** The hard cap; the oldest mark is dropped past it. */
        const val MAX_MARKS = 96

        /** Dimmest alpha a fading label may reach. */
        const val MIN_ALPHA = 8
    }
}
