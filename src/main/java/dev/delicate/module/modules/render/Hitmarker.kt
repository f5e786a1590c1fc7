/*
 * Confirms which attacks actually landed, then shows a fading cross and damage number at the
 * screen centre and plays a sound. An attack event queues a Pending that holds the target's health
 * plus absorption at that moment. Each client tick, settle turns a drop or a death into a Mark and
 * plays the sound, or discards the entry once the target is removed or the wait has run out. The
 * HUD event draws every live Mark after pruning those older than Duration. Both lists are emptied
 * on enable, disable and reset.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.ResetReason
import dev.delicate.event.events.AttackEvent
import dev.delicate.event.events.ClientTickEvent
import dev.delicate.event.events.RenderHudEvent
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.EnumSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleWhen
import dev.delicate.render.Render2D

import kotlin.math.abs
import kotlin.math.roundToInt

import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.LivingEntity

/**
 * A cross at the crosshair, and the damage you dealt, drawn where you are
 * looking instead of over the victim.
 *
 * A swing is not a hit. Each attack on a living entity waits up to
 * [WINDOW_TICKS] ticks for the target's health plus absorption to drop, or for
 * it to die, before a mark is shown.
 */
class Hitmarker :
    Module(
        "Hitmarker",
        "Marks hits that actually landed, with the damage they did",
        Category.RENDER,
        0,
    ) {
    val marker = bool("Marker", "Draw the cross at the crosshair", true)
    val size = float("Size", "How far the arms reach", 6f, 2f, 20f).visibleWhen { marker.value }
    val thickness = int("Thickness", "Arm thickness in pixels", 2, 1, 5).visibleWhen { marker.value }
    val gap = float("Gap", "Space left open at the centre", 3f, 0f, 10f).visibleWhen { marker.value }
    val grow = bool("Grow", "Let a bigger hit draw a bigger mark", true).visibleWhen { marker.value }

    val numbers = bool("Numbers", "Float the damage above the crosshair", true)
    val numberScale = float("Number Scale", "Damage text size", 1f, 0.5f, 2f).visibleWhen { numbers.value }
    val rise = float("Rise", "How far the number floats up", 18f, 0f, 60f).visibleWhen { numbers.value }
    val duration = int("Duration", "Milliseconds a mark stays up", 450, 100, 2000)

    val sound = enum("Sound", SOUNDS, SOUND_CLICK, "What a confirmed hit sounds like")
    val volume = float("Volume", "How loud", 0.6f, 0.05f, 1f).visibleWhen { sound.value != SOUND_OFF }
    val pitchByDamage = bool(
        "Pitch By Damage",
        "Raise the pitch with the size of the hit",
        true,
    ).visibleWhen { sound.value != SOUND_OFF }

    val markerColor = color("Marker Color", default = ModColor(255, 255, 255, 235))
    val killColor = color("Kill Color", default = ModColor(255, 90, 90, 255))

    /**
     * One swing awaiting its hit: the victim, its health plus absorption when the attack fired,
     * and how many ticks it has waited so far.
     */
    private class Pending(
        val target: LivingEntity,
        val before: Float,
        var ticks: Int,
    )

    /**
     * A confirmed hit to draw; at is the wall-clock millisecond of confirmation, from which draw
     * computes the mark's age.
     */
    private class Mark(
        val damage: Float,
        val kill: Boolean,
        val at: Long,
    )

    private val pending = ArrayList<Pending>(4)
    private val marks = ArrayList<Mark>(8)

    override fun onEnable() {
        pending.clear()
        marks.clear()

        EventBus.subscribe(this, AttackEvent::class, 0) { event ->
            val target = event.target as? LivingEntity ?: return@subscribe
            // The baseline is taken at the attack, so any later drop is measured against it;
            // attacks on entities that are not living are ignored.
            pending.add(Pending(target, target.health + target.absorptionAmount, 0))
        }
        EventBus.subscribe(this, ClientTickEvent::class, 0) { settle() }
        EventBus.subscribe(this, RenderHudEvent::class, 0) { event -> draw(event.context) }
    }

    override fun onDisable() = clear()

    override fun onReset(reason: ResetReason) = clear()

    private fun clear() {
        pending.clear()
        marks.clear()
    }

    /**
     * Age every swing and settle the ones whose victim has answered for them.
     */
    private fun settle() {
        var i = 0
        // i only advances when an entry stays, because removeAt shifts the next entry into slot i.
        while (i < pending.size) {
            val entry = pending[i]
            entry.ticks++
            val target = entry.target
            val now = target.health + target.absorptionAmount
            val dealt = entry.before - now

            // A kill is marked with all the health the target had before the swing.
            when {
                // Death is checked before removal, so a target that dies and despawns in the same
                // tick still gives a kill mark.
                target.isDeadOrDying -> {
                    add(entry.before.coerceAtLeast(0f), kill = true)
                    pending.removeAt(i)
                }
                // A removed target that is not dying is dropped with no mark.
                target.isRemoved -> {
                    pending.removeAt(i)
                }
                // Example: before 20, now 14.5, dealt 5.5 gives a plain mark; a drop of 0.05 or
                // less is not counted.
                dealt > MIN_DAMAGE -> {
                    add(dealt, kill = false)
                    pending.removeAt(i)
                }
                // ticks is incremented before this check, so a swing with no effect is dropped on
                // its ninth tick (9 > 8).
                entry.ticks > WINDOW_TICKS -> {
                    pending.removeAt(i)
                }
                else -> {
                    i++
                }
            }
        }
    }

    private fun add(
        damage: Float,
        kill: Boolean,
    ) {
        marks.add(Mark(damage, kill, System.currentTimeMillis()))
        play(damage)
    }

    private fun play(damage: Float) {
        if (sound.value == SOUND_OFF) return
        val player = mc.player ?: return

        // Pitch runs from 0.8 with no damage up to 1.6 at 16 damage or more; for example, 8 damage
        // gives 0.8 + 0.5 * 0.8 = 1.2.
        val pitch = if (!pitchByDamage.value) 1f else 0.8f + (damage / PITCH_SPAN).coerceIn(0f, 1f) * 0.8f

        when (sound.value) {
            SOUND_CLICK -> player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), volume.value, pitch)
            // Any other index, which is Crit at 3 in SOUNDS, falls through to the crit sound.
            SOUND_DING -> player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, volume.value, pitch)
            else -> player.playSound(SoundEvents.PLAYER_ATTACK_CRIT, volume.value, pitch)
        }
    }

    private fun draw(context: GuiGraphicsExtractor) {
        if (marks.isEmpty()) return

        val now = System.currentTimeMillis()
        val life = duration.value.toLong()
        // Expired marks are pruned here, so after this every remaining age is at most 1.
        marks.removeAll { now - it.at > life }
        if (marks.isEmpty()) return

        val font = mc.font
        val cx = mc.window.guiScaledWidth / 2f
        val cy = mc.window.guiScaledHeight / 2f

        for (mark in marks) {
            // Age from wall-clock time, as a fraction of the mark's life.
            val age = ((now - mark.at).toFloat() / life)
            val fade = (1f - age).coerceIn(0f, 1f)
            // Marks that are nearly transparent are skipped rather than drawn.
            if (fade <= 0.02f) continue

            val base = if (mark.kill) killColor.value.argb else markerColor.value.argb
            val tint = Render2D.scaleAlpha(base, fade)

            if (marker.value) drawCross(context, cx, cy, mark, age, tint)
            if (numbers.value) drawNumber(context, font, cx, cy, mark, age, tint)
        }
    }

    private fun drawCross(
        context: GuiGraphicsExtractor,
        cx: Float,
        cy: Float,
        mark: Mark,
        age: Float,
        tint: Int,
    ) {
        // Grow with the hit, and open as it ages.
        val weight = if (!grow.value) 1f else 1f + (mark.damage / DAMAGE_SPAN).coerceIn(0f, 1f)
        // Example: size 6, damage 6 with Grow on gives weight 1.5; at half its life the reach is 6
        // * 1.5 * 1.225 = 11.025 and the open gap is 3 * 1.5 = 4.5.
        val reach = size.value * weight * (1f + age * EXPAND)
        val inner = gap.value * weight
        val half = thickness.value / 2f

        // Four diagonal arms, each a line of short steps rounded to the pixel grid.
        for (sx in intArrayOf(-1, 1)) {
            for (sy in intArrayOf(-1, 1)) {
                var step = inner
                while (step < reach) {
                    val x = cx + sx * step
                    val y = cy + sy * step
                    // Each step is a square of the chosen thickness centred on the diagonal point.
                    // When rounding collapses an edge, as it can at thickness 1 where half is 0.5,
                    // coerceAtLeast keeps the square at least one pixel wide and tall.
                    Render2D.rect(
                        context,
                        (x - half).roundToInt(),
                        (y - half).roundToInt(),
                        (x + half).roundToInt().coerceAtLeast((x - half).roundToInt() + 1),
                        (y + half).roundToInt().coerceAtLeast((y - half).roundToInt() + 1),
                        tint,
                    )
                    // Steps advance one pixel along each axis, so neighbouring squares overlap and
                    // form a solid diagonal.
                    step += STEP
                }
            }
        }
    }

    private fun drawNumber(
        context: GuiGraphicsExtractor,
        font: Font,
        cx: Float,
        cy: Float,
        mark: Mark,
        age: Float,
        tint: Int,
    ) {
        val text = oneDecimal(mark.damage)
        // Kill numbers are drawn a quarter larger.
        val scale = numberScale.value * (if (mark.kill) 1.25f else 1f)
        val width = fontWidth(font, text) * scale

        val pose = context.pose()
        pose.pushMatrix()
        // The scaled width centres the text on cx; the number starts NUMBER_OFFSET above the
        // centre and climbs by up to rise over the mark's life.
        pose.translate(cx - width / 2f, cy - NUMBER_OFFSET - rise.value * age)
        pose.scale(scale, scale)
        drawFontShadow(context, font, text, 0, 0, tint)
        pose.popMatrix()
    }

    /** The magnitude of [value] with one decimal. */
    private fun oneDecimal(value: Float): String {
        // Example: 5.46 becomes 55 and prints as "5.5"; a value under 0.05 prints as "0.0".
        // Working in integers avoids locale-dependent decimal separators.
        val scaled = (abs(value) * 10f).roundToInt()
        return "${scaled / 10}.${scaled % 10}"
    }

    private companion object {
        /**
         * List positions match the SOUND_ constants; Crit at index 3 has no constant and is
         * handled as the default case in play.
         */
        val SOUNDS = listOf("Off", "Click", "Ding", "Crit")
        const val SOUND_OFF = 0
        const val SOUND_CLICK = 1
        const val SOUND_DING = 2

        /** Smallest drop in health plus absorption that counts as a hit. */
        const val MIN_DAMAGE = 0.05f

        /** Ticks a swing waits for its hit before it is dropped. */
        const val WINDOW_TICKS = 8

        /**
         * Damage at which the Grow weight reaches its maximum of 2.
         */
        const val DAMAGE_SPAN = 12f
        /**
         * Damage at which Pitch By Damage reaches its top pitch.
         */
        const val PITCH_SPAN = 16f
        /**
         * Arms reach 45% further by the end of a mark's life.
         */
        const val EXPAND = 0.45f
        const val STEP = 1f
        const val NUMBER_OFFSET = 16f
    }
}
