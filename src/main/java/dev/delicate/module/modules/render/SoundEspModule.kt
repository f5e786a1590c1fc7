/*
 * Keeps a bounded queue of recent world sounds and shows each one as a fading cube in the world
 * and, optionally, as its name on the HUD. onSound screens each sound by distance and by the id
 * filter, then either refreshes a nearby mark with the same name or appends a new one. The
 * END_MAIN world pass drops expired marks and draws the rest. The HUD pass projects each remaining
 * mark to the screen and draws its name. All three share the marks deque, which is emptied on
 * disable and on any game event.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.BoxRenderer
import dev.delicate.render.FrustumHolder
import dev.delicate.render.RenderPhase
import dev.delicate.render.ViewState
import dev.delicate.render.submit
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.world.phys.AABB

class SoundEspModule : Module(
    "SoundESP",
    "Marks where the sounds you hear come from, through walls",
    ModuleCategory.RENDER,
    0
) {

    private companion object {
        /** Half the edge length of the cube drawn for a mark. */
        const val MARK_HALF_SIZE = 0.25

        /** Lifts the name above the cube so it does not sit across it. */
        const val LABEL_LIFT = 0.45

        /** Sounds closer than this are taken to be your own. */
        const val IGNORE_RADIUS = 2.0

        /**
         * Compared with the squared distance between two sound positions; because it is 1, the
         * merge radius is also one block.
         */
        const val MERGE_DISTANCE = 1.0

        /** The oldest mark is dropped once this many are kept. */
        const val MAX_MARKS = 96
        /**
         * Floor for a label's alpha, so a fade of 0 still draws the name at 8 of 255.
         */
        const val MIN_LABEL_ALPHA = 8
    }

    /**
     * Parsed into filters by updateFilters, split on commas or semicolons.
     */
    private val sounds = textSetting(
        "Sounds",
        "Sound ids or parts of them to mark, separated by commas, e.g. eat, armor, pearl, step. Empty marks every sound",
        ""
    )
    private val ignoreOwn = boolSetting("Ignore Own", "Skip sounds within a couple of blocks of you, which are mostly your own", true)

    private val range = intSetting("Range", "Farthest a sound is marked, in blocks", 64, 8, 256)
    private val duration = floatSetting("Duration", "Seconds a mark stays up", 2f, 0.5f, 10f)

    private val labels = boolSetting("Labels", "Name each sound beside its mark", true)
    private val labelRange = intSetting("Label Range", "Farthest a mark is named", 32, 4, 256).visibleIf { labels.value }

    private val color = colorSetting("Color", color = ModColor(255, 170, 60, 170))

    /**
     * Ordered oldest first: new marks go on the end and the cap removes from the front.
     */
    private val marks = ArrayDeque<SoundMark>()

    /** Reused projection output, so labelling a crowd does not allocate per frame. */
    private val screenPosition = FloatArray(2)

    /**
     * Text the current filters were built from; starting as null forces the first parse.
     */
    private var lastSoundsText: String? = null
    private var filters: List<String> = emptyList()

    override fun onEnable() {
        EventBus.register(this, WorldRenderEvent::class, 0) { onRenderLevel(it) }
        EventBus.register(this, HudRenderEvent::class, 0) { renderLabels(it) }
    }

    override fun onDisable() {
        marks.clear()
    }

    override fun handleEvent(event: GameEventType) {
        // Clears every mark whatever the event type.
        marks.clear()
    }

    /**
     * Records a mark for a sound played in the world. Player-relative sounds are skipped.
     */
    fun onSound(instance: SoundInstance) {
        if (!isEnabled || instance.isRelative) return

        val player = mc.player ?: return
        val x = instance.x
        val y = instance.y
        val z = instance.z

        val distanceSquared = player.distanceToSqr(x, y, z)

        // Compared squared to avoid a square root: a range of 64 gives 4096, and the two-block
        // ignore radius gives 4.
        if (distanceSquared > range.value * range.value.toDouble()) return
        if (ignoreOwn.value && distanceSquared < IGNORE_RADIUS * IGNORE_RADIUS) return

        // For example, minecraft:entity.generic.eat becomes entity.generic.eat, the form the
        // filters are matched against.
        val name = instance.identifier.toString().removePrefix("minecraft:")

        updateFilters()
        // A sound passes if any filter is a substring of its name, so the filter step matches
        // block.stone.step.
        if (filters.isNotEmpty() && filters.none { it in name }) return

        val now = System.currentTimeMillis()

        // A repeat of the same sound close to an existing mark refreshes that mark instead of adding one.
        for (mark in marks) {
            // Only a mark with the same name within one block is refreshed; its position stays
            // where it was first recorded.
            if (mark.name == name && square(mark.x - x) + square(mark.y - y) + square(mark.z - z) < MERGE_DISTANCE) {
                mark.time = now
                return
            }
        }

        // Evicts the oldest mark so the deque never grows past MAX_MARKS.
        if (marks.size >= MAX_MARKS) marks.removeFirst()

        marks.addLast(SoundMark(x, y, z, name, now))
    }

    private fun onRenderLevel(event: WorldRenderEvent) {
        if (event.pipeline != RenderPhase.END_MAIN) return

        // Expiry runs only in this pass, so the HUD pass draws whatever marks this pass has left.
        removeExpiredMarks()

        if (marks.isEmpty()) return

        val now = System.currentTimeMillis()
        val markColor = color.computeColor()
        val rgb = markColor.rgb

        event.context.submit { batch ->
            for (mark in marks) {
                val box = AABB(
                    mark.x - MARK_HALF_SIZE, mark.y - MARK_HALF_SIZE, mark.z - MARK_HALF_SIZE,
                    mark.x + MARK_HALF_SIZE, mark.y + MARK_HALF_SIZE, mark.z + MARK_HALF_SIZE
                )

                // Marks outside the view frustum are skipped but still kept.
                if (!FrustumHolder.isBoxVisible(box)) continue

                // With the default alpha 170 and a mark halfway through its life, the box alpha is
                // 170/255 × 0.5 ≈ 0.33.
                BoxRenderer.renderBox(batch, box, rgb, markColor.alpha / 255f * fadeOf(mark, now))
            }
        }
    }

    private fun renderLabels(event: HudRenderEvent) {
        if (!labels.value || marks.isEmpty() || !ViewState.isReady) return

        val player = mc.player ?: return
        val font = mc.font
        val camera = ViewState.cameraPos
        val now = System.currentTimeMillis()
        val rangeSquared = labelRange.value * labelRange.value.toDouble()
        val screenWidth = mc.window.guiScaledWidth
        val screenHeight = mc.window.guiScaledHeight

        for (mark in marks) {
            if (player.distanceToSqr(mark.x, mark.y, mark.z) > rangeSquared) continue

            val projected = ViewState.projectStrict(
                (mark.x - camera.x).toFloat(),
                (mark.y + LABEL_LIFT - camera.y).toFloat(),
                (mark.z - camera.z).toFloat(),
                screenWidth, screenHeight, screenPosition
            )
            if (!projected) continue

            // With a 2 s duration, a mark 1.5 s old has fade 0.25, which gives alpha 63.
            val alpha = (fadeOf(mark, now) * 255f).toInt().coerceIn(MIN_LABEL_ALPHA, 255)

            // Centred horizontally on the projected point and drawn in white, with the fade in the
            // top byte.
            drawGuiText(
                event.graphics, font, mark.name,
                (screenPosition[0] - getTextWidth(font, mark.name) / 2f).toInt(),
                screenPosition[1].toInt(),
                (alpha shl 24) or 0xFFFFFF
            )
        }
    }

    /** 1 just after a sound, 0 at the end of [duration]. Read by the markers and the names. */
    private fun fadeOf(mark: SoundMark, now: Long): Float {
        // The floor of 1 ms keeps the division finite. With a 2 s duration the life is 2000 ms, so
        // a mark 500 ms old gives 0.75.
        val life = (duration.value * 1000f).coerceAtLeast(1f)
        return (1f - (now - mark.time) / life).coerceIn(0f, 1f)
    }

    private fun isExpired(now: Long, life: Long, mark: SoundMark): Boolean =
        now - mark.time > life

    private fun removeExpiredMarks() {
        // Life is truncated to whole milliseconds, and a mark is removed only once it is strictly
        // older than that.
        val life = (duration.value * 1000f).toLong()
        val now = System.currentTimeMillis()
        marks.removeAll { isExpired(now, life, it) }
    }

    private fun updateFilters() {
        val text = sounds.value
        // The text is split again only when it changes, so onSound normally reuses the previous
        // list.
        if (text == lastSoundsText) return

        lastSoundsText = text
        // For example, " Eat; minecraft:armor ," yields [eat, armor], and the empty trailing piece
        // is dropped.
        filters = text.split(',', ';')
            .map { it.trim().lowercase().removePrefix("minecraft:") }
            .filter { it.isNotEmpty() }
    }

    private fun square(value: Double): Double = value * value

    private class SoundMark(
        val x: Double,
        val y: Double,
        val z: Double,
        val name: String,
        time: Long
    ) {
        /**
         * Mutable so that a repeated nearby sound can restart this mark's fade.
         */
        var time: Long = time
    }
}
