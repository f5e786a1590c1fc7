package dev.delicate.ui.menu

import dev.delicate.DelicateMod
import dev.delicate.config.GlobalSettings
import dev.delicate.config.GlobalSettings.IntroStyle
import dev.delicate.ui.menu.IntroLayout.Sprite
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.sounds.SoundEvent
import net.minecraft.sounds.SoundEvents
import java.util.Random
import kotlin.math.*

/**
 * Plays the logo intro: the brand mark assembles out of its sprite layers,
 * the chrome reels sweep across it, and the final logo blends into the
 * menu's own logo box.
 */
class MenuIntroAnimation private constructor(
    private val style: IntroStyle,
    private val playSounds: Boolean,
    /** Whether this run belongs to the title screen (waits for the startup overlay). */
    private val titleScreen: Boolean,
) {
    /** Logo box the animation settles on — the final logo's bounds. */
    class Bounds(val left: Float, val top: Float, val width: Float, val height: Float)

    private var startTime = -1L  // nanoTime when the intro started, or -1
    private val soundPlayed = BooleanArray(2)

    private fun elapsedSeconds(): Float =
        if (startTime < 0L) 0f else (System.nanoTime() - startTime) / 1e9f

    // False before the intro starts, then true from 3.6 s after startTime.
    val isFinished get() = startTime >= 0L && elapsedSeconds() >= DURATION

    /**
     * nanoTime at which the intro's effects end. [Long.MAX_VALUE] until the
     * intro starts.
     */
    val endTime get() = if (startTime < 0L) Long.MAX_VALUE else startTime + (3.05f * 1e9f).toLong()

    /**
     * Skips the intro ahead to its final fade, unless it is already past
     * that point.
     */
    fun start() {
        // Jumps to 2.8 s elapsed, the start of the motion phase. This also sets startTime on a run
        // that never started, bypassing the title-screen wait for the overlay.
        if (startTime < 0L || elapsedSeconds() < DURATION - 0.8f)
            startTime = System.nanoTime() - ((DURATION - 0.8f) * 1e9f).toLong()
        // Both flags are set even if their cues were never reached, so a skipped intro stays
        // silent.
        soundPlayed.fill(true) // mid-flight re-entry must not replay sounds
    }

    fun render(extractor: GuiGraphicsExtractor, width: Int, height: Int, bounds: Bounds?) {
        // A title-screen intro waits until Minecraft's own startup overlay
        // is gone before it starts.
        if (startTime < 0L &&
            (!titleScreen || DelicateMod.mc.gui.overlay() == null)
        ) startTime = System.nanoTime()
        extractor.nextStratum() // the caller's background stays behind the intro
        val elapsed = elapsedSeconds()

        // Backdrop: the configured background colour with a glow behind the
        // logo, fading out near the end of the intro.
        val backdrop = 1f - Easing.smoothStep(Easing.inverseLerp(
            elapsed, DURATION - 0.8f + 0.1f, 0.7f))
        val backdropColor = GlobalSettings.backgroundColor
        // 0.004 is about one step of the 0–255 alpha byte, so fainter passes would draw nothing
        // visible.
        if (backdrop > 0.004f) {
            extractor.fill(0, 0, width, height, Easing.withAlpha(backdrop, backdropColor.rgb))
            val glow = maxOf(width, height) * 0.55f
            Easing.drawSprite(extractor, IntroLayout.GLOW_SPRITE, width / 2f, height / 2f,
                glow * 2f, glow * 2f, 0.42f * backdrop, COLOR_PURPLE_DARK)
        }
        // Before the start, only the full backdrop is drawn. elapsed is 0, so backdrop is 1.
        if (startTime < 0L) return

        // The logo spans 62% of the screen width, centred.
        val scale = width * 0.62f / 185.295f
        var originX = (width - 185.295f * scale) / 2f
        var originY = (height - 55.207f * scale) / 2f

        // Final phase motion: ease the logo into the menu logo's footprint.
        val motion = Easing.easeInOutCubic(Easing.inverseLerp(elapsed, DURATION - SOFT_END, SOFT_END))
        var effectScale = scale
        val finalBounds = bounds
        if (finalBounds != null) {
            // Averages the horizontal and vertical fits of the 574×182 logo plate, so the plate
            // fills the box exactly only when the box has that aspect ratio. The factors 3.0006,
            // 2.9907, 9.003 and 7.944 must match the inverse mapping in drawLogo, or the crossfade
            // jumps.
            val target =
                (3.0006f * finalBounds.width / 574 + 2.9907f * finalBounds.height / 182) / 2f
            effectScale = Easing.lerp(scale, target, motion)
            originX = Easing.lerp(originX, finalBounds.left +
                9.003f * finalBounds.width / 574, motion)
            originY = Easing.lerp(originY, finalBounds.top +
                7.944f * finalBounds.height / 182, motion)
        }
        // The animated layers fade out while the finished logo fades in on
        // top of them, so the visible swap is a crossfade.
        val logoAlpha = if (finalBounds == null) 0f else Easing.inverseLerp(motion, 0.15f, 0.45f)

        val painter = Painter(
            extractor, originX, originY, effectScale,
            alpha = if (finalBounds == null) 1f - motion else 1f - logoAlpha
        )
        // The choreography freezes on its last frame at 2.5 s, before the motion phase starts at
        // 2.8 s.
        val t = min(elapsed, STYLE_TIME)

        when (style) {
            IntroStyle.FLY_IN -> renderFlyIn(painter, t)
            IntroStyle.FORGE -> renderForge(painter, t)
            IntroStyle.DROP -> renderDrop(painter, t)
            IntroStyle.GLINT -> renderGlint(painter, t)
            IntroStyle.OFF -> Unit
        }

        // Hand off to the menu's own logo box.
        if (logoAlpha > 0f) {
            drawLogo(extractor, originX, originY, effectScale, logoAlpha)
        }

        playStyleSounds(elapsed)
    }

    private fun drawLogo(
        extractor: GuiGraphicsExtractor,
        originX: Float, originY: Float, scale: Float,
        alpha: Float
    ) {
        val sx = scale / 3.0006f
        val sy = scale / 2.9907f
        val pose = extractor.pose()
        pose.pushMatrix()
        // With scale equal to the target from render, sx is bounds.width / 574, so this translate
        // puts the plate's corner back at bounds.left and bounds.top.
        pose.translate(originX - 9.003f * sx, originY - 7.944f * sy)
        pose.scale(sx, sy)
        extractor.blit(
            RenderPipelines.GUI_TEXTURED, LogoLayout.TEXTURE,
            0, 0, 0f, 0f, 574, 182, 574, 182, 574, 182,
            Easing.withAlpha(alpha, 0xffffff)
        )
        pose.popMatrix()
    }

    private fun playStyleSounds(time: Float) {
        val (p1, p2) = when (style) {
            IntroStyle.FLY_IN -> 0.82f to 1.02f
            IntroStyle.FORGE -> 0.95f to 1.42f
            IntroStyle.DROP -> 0.8f to 1.02f
            // time ≥ -1 always holds, so the first cue is marked done on the first frame but never
            // plays.
            IntroStyle.GLINT -> -1f to 1.35f // glint: one chime only
            IntroStyle.OFF -> return
        }
        if (!soundPlayed[0] && time >= p1) {
            soundPlayed[0] = true
            if (p1 >= 0f) playSound(SoundEvents.AMETHYST_CLUSTER_PLACE, 1f, 0.9f)
        }
        if (!soundPlayed[1] && time >= p2) {
            soundPlayed[1] = true
            playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 1.35f, 0.7f)
        }
    }

    private fun playSound(event: SoundEvent, volume: Float, pitch: Float) {
        // With sounds off, the cues are still marked done by the caller.
        if (playSounds) DelicateMod.mc.soundManager.play(
            SimpleSoundInstance.forUI(event, volume, pitch)
        )
    }

    // ---- Style: Fly In ---------------------------------------------------

    private fun renderFlyIn(p: Painter, t: Float) {
        val arrive = 0.82f
        val left = IntroLayout.LEFT_PANEL
        val d = t - arrive
        val arriveX = left.u0 + Easing.getScaledWidth(left) + 1.5f
        val arriveY = left.v0 + Easing.getScaledHeight(left) * 0.62f

        // Arrival impact — a flash and an expanding shock ring.
        if (d > 0f) {
            p.drawCircle(arriveX, arriveY, 30f, COLOR_LIGHT_BLUE,
                alpha = 0.85f * exp(-7f * d))
            val ring = Easing.inverseLerp(d, 0f, 0.5f)
            p.drawHalo(arriveX, arriveY, 4f + 40f * Easing.easeOutCubic(ring),
                COLOR_PALE, alpha = 1.1f * (1f - ring))
        }

        // Reels behind the logo.
        p.drawReels(Easing.inverseLerp(t, 1.62f, 0.7f), false)

        // Cloud fragments fade in, drop into place and wobble once the
        // panel has arrived.
        for ((i, cloud) in IntroLayout.CLOUD_SPRITES.withIndex()) {
            val age = Easing.easeOutCubic(Easing.inverseLerp(t, 0.05f + i * 0.04f, 0.4f))
            val splatter = 5f * (1f - age)
            // dampedSine is zero until its argument passes 0. Each cloud starts wobbling 0.03 s
            // after the previous one, with 0.9× the amplitude.
            val flutter = 2.8f * 0.9f.pow(i) * Easing.dampedSine(d - i * 0.03f, 3f, 6.5f)
            p.drawItem(cloud, x = flutter, y = splatter, alpha = age)
        }

        // Before arrival the left panel slides in from off-screen with speed
        // lines and a fading wake; afterwards it squashes and springs back
        // while particles burst from the impact.
        val slide = -(p.originX / p.scale) - Easing.getScaledWidth(left) - 12f
        // Runs from 0.46 s to the 0.82 s arrival. The third argument is a range, not an end time.
        val approach = Easing.inverseLerp(t, 0.46f, arrive - 0.46f)
        if (d < 0f) {
            if (approach > 0f) {
                val slideX = slide * (1f - approach)
                for ((i, line) in speedLines.withIndex()) {
                    val y = left.v0 + Easing.getScaledHeight(left) * (0.12f + 0.76f * i / 6f) + line.jitter
                    p.drawBeam(
                        left.u0 + slideX + 4f, y, line.length * min(1f, approach * 3f),
                        line.thickness, line.colour, 0.75f
                    )
                }
                // Wake: fading afterimages stream behind the slab.
                for (w in 8 downTo 1) {
                    // Each afterimage lags 6 ms more. Alpha runs from about 0.142 at w = 1 down to
                    // 0.018 at w = 8.
                    val wTime = Easing.inverseLerp(t - w * 0.006f, 0.46f, arrive - 0.46f)
                    if (wTime <= 0f) continue
                    p.drawItem(
                        left, x = slide * (1f - wTime),
                        rotation = -10f * (1f - wTime),
                        alpha = 0.16f * (1f - w / 9f)
                    )
                }
                p.drawItem(left, x = slideX, rotation = -10f * (1f - approach))
            }
        } else {
            // Harmonic is 1 at d = 0, so the squash starts at full strength: 0.87 wide and 1.09
            // tall, pivoted on the bottom-right corner.
            val harmonic = exp(-9f * d) * cos(20.106194f * d)
            p.drawItem(
                left, x = 1.6f * Easing.dampedSine(d, 3.4f, 7.5f), stretchX = 1f - 0.13f * harmonic,
                stretchY = 1f + 0.09f * harmonic,
                pivotX = left.u0 + Easing.getScaledWidth(left),
                pivotY = left.v0 + Easing.getScaledHeight(left)
            )
            p.drawParticles(arriveX - 2f, arriveY, d, 7L, 18, 85f, 95f, 265f, 140f, 0.7f, 2.4f)
        }

        // The sun's rings, then the title.
        renderRings(p, t, 1.02f)
        renderGlow(p, t, 1.2f)

        // Reels in front of the logo.
        p.drawReels(Easing.inverseLerp(t, 1.62f, 0.7f), true)
    }

    // ---- Style: Forge ----------------------------------------------------

    private fun renderForge(p: Painter, t: Float) {
        val arrive = 0.95f
        val left = IntroLayout.LEFT_PANEL

        // The logo starts shifted so the left panel sits at the logo's
        // centre, then eases back into place.
        val seatX = 92.6475f // logo x-centre
        val slamTime = Easing.easeOutCubic(Easing.inverseLerp(t, 1f, 0.7f))

        val d = t - arrive
        // Until 1.0 s the whole canvas is shifted so the panel's pivot sits at the logo's
        // x-centre. From 1.0 s to 1.7 s it eases back. Everything drawn later in this style
        // inherits the shift.
        p.originX += (seatX - left.u1) * (1f - slamTime) * p.scale

        if (d > 0f) {
            // Stamp impact — a flash where the panel lands.
            p.drawCircle(left.u1, left.v1, 42f, COLOR_LIGHT_BLUE, 0.9f * exp(-6f * d))
        }

        // Reels behind the logo.
        p.drawReels(Easing.inverseLerp(t, 1.78f, 0.7f), false)

        if (d < 0f) {
            // The six side shards: they burst out radially from the logo,
            // spinning, and contract into place in the given order.
            for ((order, i) in drawOrder.withIndex()) {
                // rotations is indexed by shard, not by launch order. drawOrder only staggers the
                // start times, 0.07 s apart.
                val (angle, radius, spin) = rotations[i]
                val flight = 0.08f + 0.07f * order
                val out = Easing.easeOutExpo(Easing.inverseLerp(t, flight, 0.55f))
                val radians = angle * DEG_TO_RAD
                p.drawItem(
                    IntroLayout.sideSprites[i],
                    x = cos(radians) * radius * (1f - out),
                    y = -sin(radians) * radius * (1f - out) * 0.6f,
                    rotation = spin * (1f - out), zoom = 0.45f + 0.55f * out,
                    alpha = Easing.easeOutCubic(Easing.inverseLerp(t, flight, 0.18f))
                )
            }
        } else {
            p.drawItem(left)
            // The right panel blooms outward, fading as it sets.
            p.drawItem(IntroLayout.RIGHT_PANEL, zoom = 1f + 0.05f * exp(-8f * d),
                alpha = 0.9f * exp(-6f * d))
        }

        // The clouds rise into place from behind a clip line.
        if (t > 1.02f) {
            // The clip covers the screen from the top down to logo y 38.205. Clouds starting 36
            // units lower stay hidden until they rise past it.
            p.withScissor(38.204998f) {
                for ((i, cloud) in IntroLayout.CLOUD_SPRITES.withIndex()) {
                    val age = Easing.inverseLerp(t, 1.02f + 0.05f * i, 0.5f)
                    if (age <= 0f) continue

                    p.drawItem(cloud,
                        y = (1f - Easing.easeOutBack(age, overshoot = 1.2f)) * 36f)
                }
            }
        }

        renderRings(p, t, 1.42f)
        renderGlow(p, t, 1.55f)
        p.drawReels(Easing.inverseLerp(t, 1.78f, 0.7f), true)
    }

    // ---- Style: The Drop -------------------------------------------------

    private fun renderDrop(p: Painter, t: Float) {
        val arrive = 0.8f
        val left = IntroLayout.LEFT_PANEL
        val d = t - arrive

        // The left panel lands on its lower edge, below its centre.
        val impactX = left.u1
        val impactY = left.v0 + Easing.getScaledHeight(left)

        // Landing thud — the whole canvas jolts and a flash blooms out of
        // the contact.
        if (d > 0f) {
            val jolt = 1.1666666f * exp(-11f * d)
            // jolt is in logo units and originX is in screen pixels, hence the scale. The unequal
            // rates of 71 and 53 keep the shake from tracing a simple line.
            p.originX += jolt * sin(d * 71f) * p.scale
            p.originY += jolt * cos(d * 53f) * p.scale
            p.drawCircle(impactX, impactY, 34f, COLOR_VIOLET,
                alpha = 0.55f * exp(-8f * d))
        }

        // Reels behind the logo.
        p.drawReels(Easing.inverseLerp(t, 1.6f, 0.7f), false)

        // Cloud fragments fade in and hop once, one after another, as the
        // panel lands.
        for ((i, cloud) in IntroLayout.CLOUD_SPRITES.withIndex()) {
            val age = Easing.easeOutCubic(Easing.inverseLerp(t, 0.05f + i * 0.04f, 0.4f))
            val lag = arrive + i * 0.035f
            val bounce = Easing.inverseLerp(t, lag, 0.3f)
            val hop = if (bounce > 0f && bounce < 1f)
                -5.5f * 0.86f.pow(i) * sin(PI.toFloat() * bounce) else 0f
            p.drawItem(
                cloud, y = hop + 5f * (1f - age),
                alpha = age
            )
        }

        // The left panel drops in from above the screen, then squashes on
        // landing while dust particles fly from both sides.
        val dropFrom = -(p.originY / p.scale) - Easing.getScaledHeight(left) - 10f
        val approach = Easing.inverseLerp(t, 0.42f, arrive - 0.42f)
        if (d < 0f) {
            if (approach > 0f) {
                // Squaring the progress makes the fall accelerate. At approach 0.5 the panel is
                // still three quarters of the way up.
                p.drawItem(left, y = dropFrom * (1f - approach * approach),
                    rotation = 8f * (1f - approach))
            }
        } else {
            // The squash is the reverse of fly-in: wider and shorter on landing. It is pivoted on
            // the landing edge so that edge stays put.
            val harmonic = exp(-10f * d) * cos(16.33628f * d)
            p.drawItem(
                left, stretchX = 1f + 0.14f * harmonic,
                stretchY = 1f - 0.17f * harmonic, pivotX = left.u1,
                pivotY = impactY
            )
            p.drawParticles(
                impactX - 8f, impactY - 1f, d, 3L, 14,
                75f, 100f, 175f, 210f, 0.75f, 2.8f
            )
            // Different seeds and a mirrored angle range (5–80° against 100–175°) keep the two
            // dust bursts from looking like copies.
            p.drawParticles(
                impactX + 8f, impactY - 1f, d, 4L, 14,
                75f, 5f, 80f, 210f, 0.75f, 2.8f
            )
        }

        renderRings(p, t, 1.02f)
        renderGlow(p, t, 1.18f)
        p.drawReels(Easing.inverseLerp(t, 1.6f, 0.7f), true)
    }

    // ---- Style: Card Glint -------------------------------------------------

    private fun renderGlint(p: Painter, t: Float) {
        val glint = Easing.inverseLerp(t, 0f, 1f)
        val fade = Easing.easeOutCubic(glint)
        val zoom = 1.07f - 0.07f * Easing.easeOutExpo(glint)

        p.drawCircle(83.382744f, 24.84315f, 95f, COLOR_PURPLE_DARK, alpha =
            0.5f * (1f - fade) * min(1f, t / 0.25f))
        p.drawReels(Easing.inverseLerp(t, 0.95f, 0.8f), false, 0.75f)

        // The left panel and the clouds zoom down into place while fading in.
        p.drawItem(IntroLayout.LEFT_PANEL, zoom = zoom, alpha = fade, pivotX = 92.6475f, pivotY = 27.6035f)
        for (layer in IntroLayout.CLOUD_SPRITES)
            p.drawItem(layer, zoom = zoom, alpha = fade, pivotX = 92.6475f, pivotY = 27.6035f)

        renderGlow(p, t, 0.75f)
        p.drawReels(Easing.inverseLerp(t, 0.95f, 0.8f), true, 0.75f)
        renderRings(p, t, arrive = 1.35f)
    }

    /**
     * The sun springs in while spinning a quarter turn, with a flash and a
     * cross of stretched copies that fade out.
     */
    private fun renderRings(p: Painter, t: Float, arrive: Float) {
        val rings = Easing.inverseLerp(t, arrive, 0.55f)
        if (rings <= 0f) return
        val sun = IntroLayout.sunSprite
        val clear = Easing.inverseLerp(t, arrive, 0.4f)

        if (clear < 1f) p.drawCircle(sun.u1, sun.v1, 9f, COLOR_WHITE,
            0.55f * (1f - clear))
        p.drawItem(sun, rotation = 90f * Easing.easeOutCubic(rings),
            zoom = Easing.easeOutBackDefault(rings))
        // A horizontal and a vertical streak grow out of the sun and fade.
        if (clear < 1f) {
            p.drawItem(sun, stretchX = 4.2f * Easing.easeOutCubic(clear), stretchY = 0.22f,
                alpha = 0.8f * (1f - clear))
            p.drawItem(sun, stretchX = 0.22f, stretchY = 3.2f * Easing.easeOutCubic(clear),
                alpha = 0.8f * (1f - clear))
        }
    }

    /** The title slides in from the right and fades in. */
    private fun renderGlow(p: Painter, t: Float, arrive: Float) {
        val glow = Easing.easeOutCubic(Easing.inverseLerp(t, arrive, 0.55f))
        p.drawItem(IntroLayout.titleSprite, x = 7f * (1f - glow),
            alpha = glow)
    }

    /**
     * Draws in logo units, mapped onto the screen by an origin and a scale,
     * with an overall alpha applied to everything.
     */
    private class Painter(
        val extractor: GuiGraphicsExtractor,
        var originX: Float,
        var originY: Float,
        val scale: Float,
        val alpha: Float,
    ) {
        fun drawItem(
            sprite: Sprite, x: Float = 0f, y: Float = 0f, rotation: Float = 0f,
            zoom: Float = 1f, stretchX: Float = 1f, stretchY: Float = 1f,
            alpha: Float = 1f, pivotX: Float = sprite.u1, pivotY: Float = sprite.v1,
            tint: Int = 0xffffff
        ) {
            val a = alpha * this.alpha
            val sx = zoom * stretchX
            val sy = zoom * stretchY
            // Skips invisible or zero-sized draws. The streaks in renderRings start at zero width,
            // for example.
            if (a <= 0.004f || abs(sx) < 0.0001f || abs(sy) < 0.0001f) return
            val pose = extractor.pose()
            pose.pushMatrix()
            // Order matters: move to the pivot in screen pixels, rotate, then scale texture pixels
            // to screen (sprite.scale is texture pixels per logo unit). The last translate puts
            // the pivot at the origin, so rotation and zoom happen about it.
            pose.translate(originX + (pivotX + x) * scale, originY + (pivotY + y) * scale)
            if (rotation != 0f) pose.rotate(rotation * DEG_TO_RAD)
            pose.scale(sx * scale / sprite.scale, sy * scale / sprite.scale)
            pose.translate(
                (sprite.u0 - pivotX) * sprite.scale, (sprite.v0 - pivotY) * sprite.scale
            )
            Easing.blitSprite(extractor, sprite, a, tint)
            pose.popMatrix()
        }

        fun withScissor(topV: Float, block: () -> Unit) {
            extractor.enableScissor(
                0, 0, extractor.guiWidth(), (originY + topV * scale).toInt()
            )
            block()
            extractor.disableScissor()
        }

        fun drawCircle(x: Float, y: Float, radius: Float, color: Int, alpha: Float) {
            Easing.drawSprite(extractor, IntroLayout.GLOW_SPRITE, originX + x * scale,
                originY + y * scale, radius * 2f * scale, radius * 2f * scale, alpha * this.alpha, color)
        }

        /** A ring rather than a disc, so the impact visibly reaches out. */
        fun drawHalo(x: Float, y: Float, radius: Float, color: Int, alpha: Float) {
            // The halo sprite is drawn radius / 0.44 wide, about 2.27 times the radius, not twice
            // it as in drawCircle.
            Easing.drawSprite(extractor, IntroLayout.haloSprite, originX + x * scale,
                originY + y * scale, radius / 0.44f * scale, radius / 0.44f * scale,
                alpha * this.alpha, color)
        }

        fun drawBeam(x: Float, y: Float, length: Float, thickness: Float, color: Int, alpha: Float) {
            // drawSprite centres on its x, so passing x - length / 2 makes x the beam's right end,
            // with the beam trailing left.
            Easing.drawSprite(extractor, IntroLayout.barSprite,
                originX + (x - length / 2f) * scale, originY + y * scale,
                length * scale, thickness * 2f * scale, alpha * this.alpha, color)
        }

        /**
         * Little gravity-bound motes flung from one source point. Their birth
         * direction, distance and colour are deterministic by `seed`, so the
         * burst never shimmers from frame to frame.
         */
        fun drawParticles(
            x: Float, y: Float, time: Float, seed: Long, count: Int,
            speed: Float, minAngle: Float, maxAngle: Float, gravity: Float,
            life: Float, minSize: Float
        ) {
            if (time <= 0f || time >= life) return
            // A fresh generator with a fixed seed replays the same draws every frame. Each
            // particle takes exactly four draws (angle, distance, size, colour), so adding or
            // reordering a draw reshuffles the whole burst.
            val source = Random(seed)
            val fade = (1f - time / life).pow(1.4f) * alpha
            repeat(count) {
                val angle = (minAngle + source.nextFloat() * (maxAngle - minAngle)) * DEG_TO_RAD
                val distance = speed * (0.45f + 0.55f * source.nextFloat())
                val size = minSize * (0.6f + 0.65f * source.nextFloat()) *
                    (1f - 0.5f * time / life)
                val colour = palette[source.nextInt(palette.size)]
                val px = x + cos(angle) * distance * time
                // Screen y grows downward, so the sine is subtracted, and gravity adds 0.5·g·t².
                val py = y - sin(angle) * distance * time + gravity * 0.5f * time * time
                val pose = extractor.pose()
                pose.pushMatrix()
                pose.translate(originX + px * scale, originY + py * scale)
                pose.scale(size * scale / 2f, size * scale / 2f)
                // A -1..1 square scaled by size / 2 is a square size logo units across.
                extractor.fill(-1, -1, 1, 1, Easing.withAlpha(fade, colour))
                pose.popMatrix()
            }
        }

        /**
         * Sweeps a slanted band across the logo: the band is cut into
         * horizontal slats, each a scissored strip of a layer, drawn at
         * three widths with rising opacity toward its core. `front` draws
         * the right panel over the logo; otherwise the tinted banner is
         * drawn behind it.
         */
        fun drawReels(progress: Float, front: Boolean, intensity: Float = 0.62f) {
            if (progress <= 0f || progress >= 1f) return
            val slatHalf = 14f
            val shrink = 0.36f
            val top = -4f
            val bottom = 59.207f
            // Centre travels from -36.75 to 199.295 (185.295 + 14) in logo units. At both ends the
            // whole slanted band lies clear of the logo, so the sweep starts and ends off it.
            val center = -slatHalf - (bottom - top) * shrink + (185.295f + 2 * slatHalf +
                (bottom - top) * shrink) * Easing.easeOutCubic(progress)

            val slatCount = 12
            for (slat in 0 until slatCount) {
                val slatTop = top + (bottom - top) * slat / slatCount
                val slatBottom = top + (bottom - top) * (slat + 1) / slatCount
                val slatCenter = (slatTop + slatBottom) / 2f
                // Lower slats sit further left, slanting the band.
                val split = center + shrink * (bottom - slatCenter)

                // The three nested widths overlap, so the core of each slat gets all three alphas
                // and the edges only the widest one.
                for ((riseTarget, opacity) in shadowOffsets) {
                    val scissorLeft = (originX + (split - slatHalf * riseTarget / 2f) * scale).toInt()
                    val scissorRight = (originX + (split + slatHalf * riseTarget / 2f) * scale).toInt()
                    val scissorTop = (originY + slatTop * scale).toInt()
                    val scissorBottom = (originY + slatBottom * scale).toInt()
                    // At small scales a narrow strip can round to zero pixels. Such strips are
                    // skipped rather than scissored to an empty rectangle.
                    if (scissorRight <= scissorLeft || scissorBottom <= scissorTop) continue
                    extractor.enableScissor(scissorLeft, scissorTop, scissorRight, scissorBottom)

                    if (front) {
                        drawItem(IntroLayout.RIGHT_PANEL,
                            alpha = opacity * intensity * 0.55f)
                    } else {
                        drawItem(IntroLayout.bannerSprite,
                            alpha = opacity * intensity * 1.3f, tint = COLOR_LIGHT_BLUE)
                    }
                    extractor.disableScissor()
                }
            }
        }
    }

    private data class SpeedLine(
        val jitter: Float, val length: Float, val thickness: Float, val colour: Int
    )

    companion object Easing {
        /**
         * Must stay below DURATION - SOFT_END (2.8 s), or the choreography would still be moving
         * while the logo eases into the box.
         */
        private const val STYLE_TIME = 2.5f
        private const val DURATION = 3.6f
        private const val SOFT_START = 0.3f
        private const val SOFT_END = 0.8f

        private val palette = intArrayOf(0xb39aff, 0x9b78ff, 0x9068ff, 0x7744ff, 0x5e35d9, 0x4827a8)
        /**
         * Must be a permutation of 0..5, or a shard is skipped or drawn twice.
         */
        private val drawOrder = intArrayOf(2, 5, 0, 3, 1, 4)

        // Side shards: (angle in degrees, distance, spin in degrees).
        private val rotations = listOf(
            Triple(42f, 73.3f, 155.6f),
            Triple(93.5f, 85.9f, -208.5f),
            Triple(155.9f, 89.6f, 189.7f),
            Triple(218.9f, 101.2f, -205.5f),
            Triple(287f, 72.2f, -160.9f),
            Triple(348.5f, 76.6f, 209.3f)
        )

        // Speed lines streaking behind the left panel as it flies in.
        private val speedLines = listOf(
            SpeedLine(0.37f, 77.1f, 0.98f, 0x4827a8),
            SpeedLine(0.46f, 66.5f, 1.0f, 0x9b78ff),
            SpeedLine(0.45f, 85f, 0.57f, 0x7744ff),
            SpeedLine(1.11f, 59f, 0.56f, 0x9b78ff),
            SpeedLine(-1.46f, 50.8f, 0.67f, 0x7744ff),
            SpeedLine(-1.02f, 79.9f, 0.58f, 0x5e35d9),
            SpeedLine(-0.17f, 46.6f, 1.08f, 0xb39aff)
        )

        /**
         * Pairs of (fraction of the slat width, opacity).
         */
        private val shadowOffsets = listOf(1f to 0.3f, 0.6f to 0.35f, 0.3f to 0.4f)

        /**
         * Nothing here resets it, so in this process tryCreate succeeds at most once.
         */
        private var active = false

        /** Creates the title-screen intro the first time it is asked for; later calls return null. */
        fun tryCreate(): MenuIntroAnimation? {
            // OFF returns before the flag is set, so enabling the intro later still allows the
            // title-screen run.
            if (active || GlobalSettings.intro == IntroStyle.OFF) return null
            active = true
            return MenuIntroAnimation(GlobalSettings.intro, GlobalSettings.introSound, true)
        }

        /**
         * No once-only guard. With titleScreen false, it starts on its first render.
         */
        fun create(): MenuIntroAnimation? {
            if (GlobalSettings.intro == IntroStyle.OFF) return null
            return MenuIntroAnimation(GlobalSettings.intro, GlobalSettings.introSound, false)
        }

        /**
         * Example: inverseLerp(1.0, 0.82, 0.36) = 0.5. Results are clamped to 0..1.
         */
        private fun inverseLerp(value: Float, start: Float, range: Float): Float
        = ((value - start) / range).coerceIn(0f, 1f)

        private fun easeOutCubic(t: Float): Float = 1f - (1f - t).pow(3)
        /**
         * 2^-10 is about 0.001, so t = 1 is special-cased to return exactly 1.
         */
        private fun easeOutExpo(t: Float): Float = if (t >= 1f) 1f else 1f - 2f.pow(-10f * t)

        private fun smoothStep(t: Float): Float = t * t * (3f - 2f * t)

        /**
         * Gives 0 at t = 0 and 1 at t = 1, rising above 1 in between by an amount set by the
         * overshoot.
         */
        private fun easeOutBack(t: Float, overshoot: Float): Float {
            val p = t - 1f
            return 1f + (overshoot + 1f) * p * p * p + overshoot * p * p
        }

        /** Decaying sine wave, zero until `t` passes 0. */
        private fun dampedSine(t: Float, freq: Float, decay: Float): Float =
            if (t <= 0f) 0f else exp(-decay * t) * sin(TWO_PI * freq * t)

        /** Enters with an overshoot, then settles; zero until `t` passes 0. */
        private fun easeOutBackDefault(t: Float): Float =
            if (t <= 0f) 0f else easeOutBack(t.coerceIn(0f, 1f), 2.6f)

        private const val DEG_TO_RAD = 0.017453292f
        private const val TWO_PI = 6.2831855f

        // Logo colours shared by the styles
        private const val COLOR_LIGHT_BLUE = 0xb39aff
        private const val COLOR_VIOLET = 0x9068ff
        private const val COLOR_PALE = 0xc9b6ff
        private const val COLOR_WHITE = 0xe6ddff
        private const val COLOR_PURPLE_DARK = 0x7744ff

        private fun drawSprite(
            extractor: GuiGraphicsExtractor, sprite: Sprite,
            centreX: Float, centreY: Float, width: Float, height: Float,
            alpha: Float, color: Int
        ) {
            if (alpha <= 0.004f || width <= 0f || height <= 0f) return
            val pose = extractor.pose()
            pose.pushMatrix()
            pose.translate(centreX, centreY)
            pose.scale(width / sprite.width, height / sprite.height)
            pose.translate(-sprite.width / 2f, -sprite.height / 2f)
            blitSprite(extractor, sprite, alpha, color)
            pose.popMatrix()
        }

        private fun blitSprite(extractor: GuiGraphicsExtractor, sprite: Sprite, alpha: Float, color: Int) {
            // Sprite x and y are texel offsets in a 2048×1024 atlas.
            extractor.blit(
                RenderPipelines.GUI_TEXTURED, IntroLayout.introTexture, 0, 0,
                sprite.x.toFloat(), sprite.y.toFloat(), sprite.width, sprite.height,
                sprite.width, sprite.height, 2048, 1024,
                withAlpha(alpha, color)
            )
        }

        private fun getScaledHeight(sprite: Sprite): Float = sprite.height / sprite.scale

        private fun getScaledWidth(sprite: Sprite): Float = sprite.width / sprite.scale

        /**
         * Alpha is clamped, so factors above 1 (the 1.1 halo, the 1.3 reel banner) saturate. For
         * example, 0.5 gives alpha byte 0x7f.
         */
        private fun withAlpha(alpha: Float, color: Int): Int =
            ((alpha.coerceIn(0f, 1f) * 255f).toInt() shl 24) or (color and 0x00ffffff)

        private fun lerp(from: Float, to: Float, t: Float): Float = from + (to - from) * t

        /**
         * Symmetric about 0.5. For example, 0.25 gives 0.0625.
         */
        private fun easeInOutCubic(t: Float): Float =
            if (t < 0.5f) 4f * t * t * t else 1f - (-2f * t + 2f).pow(3) / 2f
    }
}
