/*
 * Turns attacks on living entities into on-screen marks and sounds, but only once a hit shows up
 * as lost health or a death. An attack event records the target with its health plus absorption.
 * Every client tick compares that record with the entity's current total, emits a mark and a sound
 * on a drop or death, and discards records that were removed or have grown too old. Marks carry a
 * wall-clock timestamp, and each HUD render prunes the expired ones and draws the rest as a fading
 * cross and a rising damage number at the screen centre. Both lists are emptied on enable, on
 * disable and on any handled game event.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.CancellableEntityEvent
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.ColorSetting
import dev.delicate.module.setting.FloatSetting
import dev.delicate.module.setting.IntSetting
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.OptionSetting
import dev.delicate.module.setting.visibleIf
import dev.delicate.render.ShapeRenderer
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.sounds.SoundEvents
import net.minecraft.world.entity.LivingEntity
import kotlin.math.abs
import kotlin.math.roundToInt

class HitmarkerModule : Module(
    "Hitmarker",
    "Marks hits that actually landed, with the damage they did",
    ModuleCategory.RENDER,
    0,
) {

    /* ------------------------------------------------------------------ */
    /*  Settings                                                           */
    /* ------------------------------------------------------------------ */

    //region Settings

    val markerSetting: BooleanSetting =
        boolSetting("Marker", "Draw the cross at the crosshair", true)

    /**
     * The cross's shape settings are shown only while the marker is on. The same holds for the
     * number settings under the Numbers toggle.
     */
    val sizeSetting: FloatSetting = floatSetting(
        "Size", "How far the arms reach", 6.0f, 2.0f, 20.0f,
    ).visibleIf { markerSetting.value }

    val thicknessSetting: IntSetting = intSetting(
        "Thickness", "Arm thickness in pixels", 2, 1, 5,
    ).visibleIf { markerSetting.value }

    val gapSetting: FloatSetting = floatSetting(
        "Gap", "Space left open at the centre", 3.0f, 0.0f, 10.0f,
    ).visibleIf { markerSetting.value }

    val growSetting: BooleanSetting = boolSetting(
        "Grow", "Let a bigger hit draw a bigger mark", true,
    ).visibleIf { markerSetting.value }

    val numbersSetting: BooleanSetting =
        boolSetting("Numbers", "Float the damage above the crosshair", true)

    val numberScaleSetting: FloatSetting = floatSetting(
        "Number Scale", "Damage text size", 1.0f, 0.5f, 2.0f,
    ).visibleIf { numbersSetting.value }

    val riseSetting: FloatSetting = floatSetting(
        "Rise", "How far the number floats up", 18.0f, 0.0f, 60.0f,
    ).visibleIf { numbersSetting.value }

    val durationSetting: IntSetting = intSetting(
        "Duration", "Milliseconds a mark stays up", 450, 100, 2000,
    )

    /**
     * The selected value is an index into soundNames and matches the SOUND_ constants: 0 Off, 1
     * Click, 2 Ding, 3 Crit.
     */
    val soundSetting: OptionSetting =
        enumSetting("Sound", soundNames, SOUND_CLICK, "What a confirmed hit sounds like")

    val volumeSetting: FloatSetting = floatSetting(
        "Volume", "How loud", 0.6f, 0.05f, 1.0f,
    ).visibleIf { soundSetting.value != SOUND_OFF }

    val pitchByDamageSetting: BooleanSetting = boolSetting(
        "Pitch By Damage", "Raise the pitch with the size of the hit", true,
    ).visibleIf { soundSetting.value != SOUND_OFF }

    val markerColorSetting: ColorSetting =
        colorSetting("Marker Color", default = ModColor(255, 255, 255, 235))

    val killColorSetting: ColorSetting =
        colorSetting("Kill Color", default = ModColor(255, 90, 90, 255))

    //endregion

    /* ------------------------------------------------------------------ */
    /*  Detection state                                                    */
    /* ------------------------------------------------------------------ */

    //region Tracking

    /** A struck entity plus the health it had when the hit was recorded. */
    private class TrackedEntity(
        val entity: LivingEntity,
        val healthAtHit: Float,
        var age: Int,
    )

    /**
     * One visible mark. Its timestamp is in wall-clock milliseconds, so its age is measured
     * against the Duration setting rather than in ticks.
     */
    private class HitMark(
        val damage: Float,
        val killed: Boolean,
        val timestamp: Long,
    )

    /**
     * Attack events append to this list and the tick update drains it. Repeated hits on the same
     * entity add separate entries, and each entry can yield its own mark.
     */
    private val trackedEntities = ArrayList<TrackedEntity>(4)
    /**
     * addMark appends to this list, and renderMarks prunes it by age before drawing.
     */
    private val marks = ArrayList<HitMark>(8)

    override fun onEnable() {
        trackedEntities.clear()
        marks.clear()
        EventBus.register<CancellableEntityEvent>(this) { onAttackEvent(it) }
        EventBus.register<MinecraftTickEvent>(this) { onTickEvent(it) }
        EventBus.register<HudRenderEvent>(this) { onRenderEvent(it) }
    }

    override fun onDisable() {
        clearMarks()
    }

    /**
     * Any game event delivered here discards all pending hits and visible marks.
     */
    override fun handleEvent(e: GameEventType) {
        clearMarks()
    }

    private fun clearMarks() {
        trackedEntities.clear()
        marks.clear()
    }

    /**
     * A hit on a living target. Its current health is recorded so that the
     * health it loses over the following ticks can be read as the damage dealt.
     */
    private fun onAttackEvent(event: CancellableEntityEvent) {
        val target = event.entity as? LivingEntity ?: return
        // Absorption is included so that hits soaked by absorption hearts still count as damage.
        // The tick update must sum the same two values for the comparison to hold.
        trackedEntities.add(TrackedEntity(target, target.health + target.absorptionAmount, 0))
    }

    private fun onTickEvent(event: MinecraftTickEvent) {
        updateMarks()
    }

    private fun onRenderEvent(event: HudRenderEvent) {
        renderMarks(event.graphics)
    }

    private fun updateMarks() {
        val iterator = trackedEntities.iterator()
        while (iterator.hasNext()) {
            val tracked = iterator.next()
            tracked.age++

            val entity = tracked.entity
            val health = entity.health + entity.absorptionAmount
            val dealt = tracked.healthAtHit - health

            when {
                // Death is checked first, so an entity that is both dead and removed still yields
                // a kill mark. The damage shown on a kill is the recorded total, not the last
                // drop.
                entity.isDeadOrDying -> {
                    // Dead: all the health it had at the hit counts as the killing blow's damage.
                    addMark(tracked.healthAtHit.coerceAtLeast(0.0f), killed = true)
                    iterator.remove()
                }
                // An entity that is removed without dying is dropped silently, with no mark.
                entity.isRemoved -> iterator.remove()
                dealt > DAMAGE_EPSILON -> {
                    // Still standing, still losing health.
                    addMark(dealt, killed = false)
                    iterator.remove()
                }
                // Age is bumped before this check, so a record with no health drop is discarded on
                // its ninth tick (age 9 > 8).
                tracked.age > MAX_AGE_TICKS -> iterator.remove()
            }
        }
    }

    private fun addMark(damage: Float, killed: Boolean) {
        marks.add(HitMark(damage, killed, System.currentTimeMillis()))
        playHitSound(damage)
    }

    private fun playHitSound(damage: Float) {
        if (soundSetting.value == SOUND_OFF) return
        val player = mc.player ?: return

        // 0 to ~16 damage spans the whole pitch range; past that every hit reads as huge.
        val pitch = if (pitchByDamageSetting.value) 0.8f + (damage / SOUND_PITCH_DAMAGE_SCALE).coerceIn(0.0f, 1.0f) * 0.8f else 1.0f

        when (soundSetting.value) {
            SOUND_CLICK -> player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), volumeSetting.value, pitch)
            SOUND_DING -> player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, volumeSetting.value, pitch)
            else -> player.playSound(SoundEvents.PLAYER_ATTACK_CRIT, volumeSetting.value, pitch)
        }
    }

    //endregion

    /* ------------------------------------------------------------------ */
    /*  Rendering                                                          */
    /* ------------------------------------------------------------------ */

    //region Rendering

    private fun renderMarks(extractor: GuiGraphicsExtractor) {
        // The clock is read only when marks exist, so an idle HUD pass costs nothing more than
        // this check.
        if (marks.isEmpty()) return

        val now = System.currentTimeMillis()
        val duration = durationSetting.value.toLong()
        // Expiry happens here in the render pass, not on ticks. For example, with a Duration of
        // 450, a mark is removed once it is more than 450 ms old.
        marks.removeAll { now - it.timestamp > duration }
        if (marks.isEmpty()) return

        val font = mc.font
        // The centre is computed in GUI-scaled coordinates, the same space the fills and text
        // below are drawn in.
        val centerX = mc.window.guiScaledWidth / 2.0f
        val centerY = mc.window.guiScaledHeight / 2.0f

        for (mark in marks) {
            val progress = (now - mark.timestamp).toFloat() / duration
            // Fade out linearly over the mark's life.
            val fade = (1.0f - progress).coerceIn(0.0f, 1.0f)
            // Nearly invisible marks are skipped. At 450 ms this is roughly the last 9 ms of a
            // mark's life.
            if (fade <= 0.02f) continue

            val color = if (mark.killed) killColorSetting.computeColor().argb else markerColorSetting.computeColor().argb
            val faded = ShapeRenderer.withAlphaScaled(color, fade)

            if (markerSetting.value) {
                drawCross(extractor, centerX, centerY, mark, progress, faded)
            }
            if (numbersSetting.value) {
                drawNumber(extractor, font, centerX, centerY, mark, progress, faded)
            }
        }
    }

    private fun drawCross(
        extractor: GuiGraphicsExtractor,
        centerX: Float,
        centerY: Float,
        mark: HitMark,
        progress: Float,
        color: Int,
    ) {
        // A bigger hit draws a bigger X. Capped so a one-shot never swallows the screen.
        val scale = if (!growSetting.value) 1.0f else 1.0f + (mark.damage / GROW_DAMAGE_DIVISOR).coerceIn(0.0f, 1.0f)
        // The arms also lengthen as the mark ages. With Size 6, 6 damage (scale 1.5) and progress
        // 0.5, arm = 6 × 1.5 × 1.225 ≈ 11.0.
        val arm = sizeSetting.value * scale * (1.0f + progress * ARM_GROW_FACTOR)
        // The gap scales with the hit too. Gap 3 at scale 1.5 gives 4.5, so in the example above d
        // steps 4.5, 5.5 … 10.5, which places seven squares on each diagonal.
        val gap = gapSetting.value * scale
        val half = thicknessSetting.value.toFloat() / 2.0f

        // One pixel at a time, stepped out along each diagonal.
        for (xm in intArrayOf(-1, 1)) {
            for (ym in intArrayOf(-1, 1)) {
                var d = gap
                while (d < arm) {
                    val x = centerX + xm * d
                    val y = centerY + ym * d
                    ShapeRenderer.fillRect(
                        extractor,
                        (x - half).roundToInt(),
                        (y - half).roundToInt(),
                        (x + half).roundToInt().coerceAtLeast((x - half).roundToInt() + 1),
                        (y + half).roundToInt().coerceAtLeast((y - half).roundToInt() + 1),
                        color,
                    )
                    d += 1.0f
                }
            }
        }
    }

    private fun drawNumber(
        extractor: GuiGraphicsExtractor,
        font: Font,
        centerX: Float,
        centerY: Float,
        mark: HitMark,
        progress: Float,
        color: Int,
    ) {
        val text = formatDamage(mark.damage)
        // Kill numbers are drawn 25% larger than normal hits.
        val scale = numberScaleSetting.value * (if (mark.killed) 1.25f else 1.0f)
        val width = getTextWidth(font, text) * scale

        val pose = extractor.pose()
        pose.pushMatrix()
        // The scaled width centres the text horizontally. Vertically it starts 16 above the centre
        // and rises with progress: Rise 18 at progress 0.5 puts it 25 above.
        pose.translate(centerX - width / 2.0f, centerY - NUMBER_BASE_OFFSET - riseSetting.value * progress)
        pose.scale(scale, scale)
        drawGuiText(extractor, font, text, 0, 0, color)
        // Popping restores the pose so the translate and scale do not leak into later HUD drawing.
        pose.popMatrix()
    }

    private fun formatDamage(amount: Float): String {
        // The value is rounded to tenths in integer math. 7.25 becomes 72.5, which rounds to 73
        // and prints as "7.3". abs keeps the output unsigned, and 0.04 prints as "0.0".
        val tenths = (abs(amount) * 10.0f).roundToInt()
        return "${tenths / 10}.${tenths % 10}"
    }

    //endregion

    private companion object {
        const val SOUND_OFF = 0
        const val SOUND_CLICK = 1
        const val SOUND_DING = 2

        /** Smallest health drop that counts as a hit. */
        const val DAMAGE_EPSILON = 0.05f

        /** A tracked hit is dropped after this many ticks without a health drop. */
        const val MAX_AGE_TICKS = 8

        /** Damage at which the mark stops growing. */
        const val GROW_DAMAGE_DIVISOR = 12.0f

        /**
         * This is the vertical distance above the crosshair at which damage numbers start, before
         * any rise is added.
         */
        const val NUMBER_BASE_OFFSET = 16.0f

        /** How much the arms grow by the end of the mark's life. */
        const val ARM_GROW_FACTOR = 0.45f

        const val BASE_PITCH = 1.0f

        /** Damage that reads as a maximally pitched hit. */
        const val SOUND_PITCH_DAMAGE_SCALE = 16.0f

        val soundNames: List<String> = listOf("Off", "Click", "Ding", "Crit")
    }
}
