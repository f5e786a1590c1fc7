package dev.delicate.gui

import dev.delicate.gui.kit.ColorPalette.INSTANCE as ColorPalette
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.render.ShapeRenderer
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import net.minecraft.client.gui.GuiGraphicsExtractor

/**
 * animated background particles for the click gui: wandering nodes with trails,
 * rising sparks, or linked bubbles. count / size / speed come from ClickGuiModule
 * (particleCount / particleSize / particleSpeed).
 */
object BackgroundParticles {

    private var viewWidth = 0
    private var viewHeight = 0

    // fixed simulation step; the elapsed time per frame is capped
    private const val FIXED_STEP_MS = 8.0
    private const val MAX_ELAPSED_MS = 50.0

    // fading trail behind each boid
    private const val TRAIL_ALPHA = 0.6f
    private const val TRAIL_WIDTH = 1.5f
    private const val TRAIL_LENGTH = 24
    // min movement (px) before a new trail point is stored
    private const val SAMPLE_DISTANCE = 6.0f

    /**
     * cursor orbit: a boid within ATTRACT_RADIUS that heads toward the cursor is put
     * on a circle around it. the radius eases from the engage distance toward
     * TURN_RADIUS; after TURN_RATE full turns the boid is released tangentially.
     */
    private const val ATTRACT_RADIUS = 70f   // distance from cursor that starts an orbit
    private const val TURN_RADIUS = 28f
    // orbit top speed; the configured speed is used if it is higher
    private const val MAX_SPEED = 550f
    private const val TURN_RATE = 1.5f     // full turns per orbit
    // fraction of the orbit used to ease radius and speed in and out
    private const val STROKE_PHASE_SCALE = 0.3f
    private const val TWO_PI = 6.2831855f

    private val boids = mutableListOf<Boid>()
    private var boidAccumulatorMs = 0.0
    private var lastBoidNanos = 0L

    /**
     * Only the boid list is resized here; sparks and bubbles sync when they render.
     */
    fun setSize(width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        syncBoids()
    }

    /**
     * The view size is refreshed every frame, so spawns and bounds follow resizes even without
     * setSize.
     */
    fun render(extractor: GuiGraphicsExtractor, width: Int, height: Int, mouseX: Float, mouseY: Float, alpha: Float) {
        viewWidth = width
        viewHeight = height

        // 1 is sparks, 2 is bubbles, anything else is boids. Inactive lists are kept and their
        // clocks are not updated, so switching back costs one capped step.
        when (ClickGuiModule.getInstance()?.particleStyle?.value ?: 0) {
            1 -> {
                syncSparks()
                updateSparks()
                drawSparks(extractor, alpha)
            }
            2 -> {
                syncBubbles()
                updateBubbles()
                drawBubbles(extractor, alpha)
            }
            else -> {
                syncBoids()
                updateBoids(mouseX, mouseY)
                drawBoids(extractor, alpha)
            }
        }
    }

    /**
     * Defaults apply when ClickGuiModule.getInstance() is null.
     */
    private fun getBoidCount(): Int = ClickGuiModule.getInstance()?.particleCount?.value ?: 15
    private fun getBoidSize(): Int = ClickGuiModule.getInstance()?.particleSize?.value ?: 3
    private fun getBoidSpeed(): Float = (ClickGuiModule.getInstance()?.particleSpeed?.value ?: 400).toFloat()

    private class Boid(var x: Float, var y: Float, var vx: Float, var vy: Float) {
        val trailX = FloatArray(TRAIL_LENGTH)
        val trailY = FloatArray(TRAIL_LENGTH)
        var trailHead = 0
        var trailCount = 0

        var pinned = false       // currently orbiting the cursor
        var canTurn = true       // may start a new orbit
        var heading = 0f         // polar angle around the cursor [rad]
        var turnSign = 1f        // +1 ccw / -1 cw (fixed for the whole loop)
        var orbitSpeed = 0f      // orbit radius at engage [px]
        var swimPhase = 0f       // travelled along the orbit [rad]

        fun recordTrail() {
            trailX[trailHead] = x
            trailY[trailHead] = y
            // Ring buffer: trailHead is the next slot to write, and once full the oldest point is
            // overwritten.
            trailHead = (trailHead + 1) % TRAIL_LENGTH
            if (trailCount < TRAIL_LENGTH) trailCount++
        }

        fun recordTrailIfMoved(minDistance: Float) {
            if (trailCount > 0) {
                // Index of the newest stored point, wrapped below zero.
                val last = (trailHead - 1 + TRAIL_LENGTH) % TRAIL_LENGTH
                val dx = x - trailX[last]
                val dy = y - trailY[last]
                if (dx * dx + dy * dy < minDistance * minDistance) return
            }
            recordTrail()
        }
    }

    private fun syncBoids() {
        val target = getBoidCount()
        // Trim from the end so shrinking the count keeps the remaining boids and their trails.
        while (boids.size > target) boids.removeAt(boids.size - 1)
        while (boids.size < target) {
            // one 90 deg quadrant per boid in turn, plus a random offset inside it
            val angle = (boids.size % 4) * (Math.PI / 2.0) + Random.nextDouble(0.35, 1.2)
            val speed = getBoidSpeed()
            boids.add(
                Boid(
                    Random.nextFloat() * (viewWidth - getBoidSize()).coerceAtLeast(1),
                    Random.nextFloat() * (viewHeight - getBoidSize()).coerceAtLeast(1),
                    (cos(angle) * speed).toFloat(),
                    (sin(angle) * speed).toFloat()
                )
            )
        }
    }

    /** Rotated rect from (x1,y1) to (x2,y2). Pushes the pose first so no state leaks. */
    private fun drawSegment(
        extractor: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
        colorTop: Int, colorBottom: Int
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = sqrt(dx * dx + dy * dy)
        // Near-zero segments are skipped, which avoids a zero-length scale and an arbitrary angle.
        if (len < 0.5f) return

        val pose = extractor.pose()
        pose.pushMatrix()
        pose.translate(x1, y1)
        // +Y of the rotated frame points from (x1,y1) toward (x2,y2)
        pose.rotate(atan2(-dx, dy))
        // The unit rect spans 2 in x, so halving gives a total width of TRAIL_WIDTH.
        pose.scale(TRAIL_WIDTH / 2f, len)
        // unit rect x in [-1,1], y in [0,1]; gradient runs along the segment
        ShapeRenderer.fillVerticalGradient(extractor, -1, 0, 1, 1, colorTop, colorBottom)
        pose.popMatrix()
    }

    private fun drawBoids(extractor: GuiGraphicsExtractor, alpha: Float) {
        val cfg = ClickGuiModule.getInstance()
        val color = ColorPalette.primaryColor
        val size = getBoidSize()
        val half = size / 2f
        val trails = cfg?.trails?.value ?: true
        val maxT = if (!trails) 0 else cfg?.trailLength?.value ?: TRAIL_LENGTH
        val trailLen = maxT.toFloat()
        val trailAlpha = TRAIL_ALPHA * alpha

        for (b in boids) {
            var px = b.x + half
            var py = b.y + half
            var prevFade = 1f
            // trailCount never exceeds TRAIL_LENGTH, so a larger configured length cannot read
            // past the buffer. With trails off count is 0 and trailLen is never divided by.
            val count = min(b.trailCount, maxT)
            for (i in 0 until count) {
                // With trailLen 24, the first segment fades from 1 to (23/24)^2; at i = 23 fade is
                // 0, so the oldest segment is skipped.
                val fade = 1f - (i + 1) / trailLen
                if (fade <= 0f) break
                // i = 0 is the newest point, so segments walk from the boid back toward the tail.
                val idx = (b.trailHead - 1 - i + TRAIL_LENGTH) % TRAIL_LENGTH
                val tx = b.trailX[idx] + half
                val ty = b.trailY[idx] + half
                // quadratic falloff toward the tail
                val fadeSq = fade * fade
                drawSegment(
                    extractor, px, py, tx, ty,
                    ShapeRenderer.withAlphaScaled(color, prevFade * trailAlpha),
                    ShapeRenderer.withAlphaScaled(color, fadeSq * trailAlpha)
                )
                px = tx
                py = ty
                // Carry the squared value so adjacent segments share the same alpha at their
                // joint.
                prevFade = fadeSq
            }

            val bx = b.x.roundToInt()
            val by = b.y.roundToInt()
            ShapeRenderer.fillRect(extractor, bx, by, bx + size, by + size, ShapeRenderer.withAlphaScaled(color, alpha))
        }
    }

    // --- spark style: embers floating upward ---

    private class Spark(var x: Float, var y: Float, var speed: Float, var width: Float, var age: Float, var lifetime: Float)

    private val sparks = mutableListOf<Spark>()
    private var lastSparkNanos = 0L

    // base spark lifetime in ms
    private fun getSparkSpeed(): Float =
        (ClickGuiModule.getInstance()?.particleLife?.value ?: 2500).toFloat()

    private fun newSpark(startInside: Boolean): Spark {
        val baseWidth = getBoidSize() * 3f
        // random size factor 0.7..1.3 per particle
        val sizeMul = 0.7f + Random.nextFloat() * 0.6f
        val width = baseWidth * sizeMul
        // Lifetime is 0.8..1.2 times the base and speed is 0.4..1.3 times the configured speed.
        val lifetime = getSparkSpeed() * (0.8f + Random.nextFloat() * 0.4f)
        val speed = getBoidSpeed() * (0.4f + Random.nextFloat() * 0.9f)
        val x = Random.nextFloat() * viewWidth.coerceAtLeast(1)
        // Initial sparks spread over the view with random ages so they do not fade in unison;
        // respawns start below the bottom edge at age 0.
        val y = if (startInside) Random.nextFloat() * (viewHeight + baseWidth) - baseWidth else viewHeight + width
        val age = if (startInside) Random.nextFloat() * lifetime else 0f
        return Spark(x, y, speed, width, age, lifetime)
    }

    private fun syncSparks() {
        val target = getBoidCount()
        while (sparks.size > target) sparks.removeAt(sparks.size - 1)
        while (sparks.size < target) sparks.add(newSpark(startInside = true))
    }

    private fun updateSparks() {
        val now = System.nanoTime()
        val elapsedMs = if (lastSparkNanos == 0L) 0f else ((now - lastSparkNanos) / 1_000_000.0).toFloat().coerceAtMost(MAX_ELAPSED_MS.toFloat())
        lastSparkNanos = now
        val dt = elapsedMs / 1000f
        val size = sparks.size
        for (i in 0 until size) {
            val s = sparks[i]
            s.age += elapsedMs
            s.y -= s.speed * dt
            // An expired spark, or one risen past the top edge, is replaced in place at the
            // bottom.
            if (s.age >= s.lifetime || s.y < -s.width * 2f) sparks[i] = newSpark(startInside = false)
        }
    }

    /** Thick line via rotated scaled unit rect. Pushes the pose first (no state leak). */
    private fun drawThickLine(
        extractor: GuiGraphicsExtractor, x1: Float, y1: Float, x2: Float, y2: Float,
        color: Int, width: Float
    ) {
        val dx = x2 - x1
        val dy = y2 - y1
        val len = sqrt(dx * dx + dy * dy)
        if (len < 0.5f) return

        val pose = extractor.pose()
        pose.pushMatrix()
        pose.translate(x1, y1)
        pose.rotate(atan2(-dx, dy))
        pose.scale(width / 2f, len)
        ShapeRenderer.fillRect(extractor, -1, 0, 1, 1, color)
        pose.popMatrix()
    }

    /**
     * Tapered vertical shape centered on x, drawn as 4..14 horizontal slices whose
     * half width grows linearly from 0 at yTop to `width` at yBottom. Slice bounds
     * are rounded to whole pixels and are at least 1 px in each direction.
     */
    private fun drawBlockLine(
        extractor: GuiGraphicsExtractor, x: Float, yTop: Float, yBottom: Float,
        width: Float, color: Int
    ) {
        val height = yBottom - yTop
        if (height <= 0f) return
        // About one slice per pixel of height, limited to 4..14.
        val slices = height.roundToInt().coerceIn(4, 14)
        for (i in 0 until slices) {
            val t0 = i / slices.toFloat()
            val t1 = (i + 1) / slices.toFloat()
            val rowTop = (yTop + height * t0).roundToInt()
            val rowBottom = (yTop + height * t1).roundToInt().coerceAtLeast(rowTop + 1)
            // Half width at the slice midpoint, growing from 0 at the tip.
            val half = width * (t0 + t1) / 2f
            val l = (x - half).roundToInt()
            val r = (x + half).roundToInt().coerceAtLeast(l + 1)
            ShapeRenderer.fillRect(extractor, l, rowTop, r, rowBottom, color)
        }
    }

    // fade-in / fade-out as fractions of a spark's lifetime
    private const val FADE_IN_FRACTION = 0.12f
    private const val FADE_OUT_FRACTION = 0.25f
    // stroke width of the spark outline
    private const val SPARK_TAIL_WIDTH = 1.4f

    private fun drawSparks(extractor: GuiGraphicsExtractor, alpha: Float) {
        val primary = ColorPalette.primaryColor
        // outline color: primary blended 55% toward white
        val tailColor = ShapeRenderer.lerpColor(primary, 0xFFFFFFFF.toInt(), 0.55f)
        for (s in sparks) {
            // With a 2500 ms lifetime, fade-in lasts until 300 ms and fade-out starts at 1875 ms.
            val in01 = (s.age / (s.lifetime * FADE_IN_FRACTION)).coerceIn(0f, 1f)
            val slicingStart = s.lifetime * (1f - FADE_OUT_FRACTION)
            val out01 = if (s.age <= slicingStart) 1f else (1f - (s.age - slicingStart) / (s.lifetime * FADE_OUT_FRACTION)).coerceIn(0f, 1f)
            val sparkAlpha = in01 * out01 * alpha
            // Nearly invisible sparks are not drawn.
            if (sparkAlpha < 0.02f) continue

            val halfW = s.width * 0.58f
            val tipY = s.y - s.width    // trunk length = particle width
            drawBlockLine(extractor, s.x, tipY, s.y, halfW, ShapeRenderer.withAlphaScaled(primary, sparkAlpha * 0.85f))
            val leftX = s.x - halfW
            val rightX = s.x + halfW
            // triangle outline: tip -> bottom left -> bottom right -> tip
            val color = ShapeRenderer.withAlphaScaled(tailColor, sparkAlpha)
            drawThickLine(extractor, s.x, tipY, leftX, s.y, color, SPARK_TAIL_WIDTH)
            drawThickLine(extractor, leftX, s.y, rightX, s.y, color, SPARK_TAIL_WIDTH)
            drawThickLine(extractor, rightX, s.y, s.x, tipY, color, SPARK_TAIL_WIDTH)
        }
    }

    // --- bubble style: floating aura nodes that link to nearby neighbours ---

    private class Bubble(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var radius: Float,
        val maxSpeed: Float, val wanderScale: Float
    )

    private val bubbles = mutableListOf<Bubble>()
    private var lastBubbleNanos = 0L

    // Max link distance (px). Pairs closer than this draw a link whose alpha
    // fades with separation; pairs farther apart stay unlinked.
    private fun getLinkDistance(): Float =
        (ClickGuiModule.getInstance()?.connectDistance?.value ?: 90).toFloat()

    private fun newBubble(): Bubble {
        // each node rolls its own speed factor and size factor
        val sp = 0.3f + Random.nextFloat() * 0.9f
        val wander = 0.8f + Random.nextFloat() * 0.6f
        val speed = getBoidSpeed() * sp
        val angle = Random.nextFloat() * TWO_PI
        return Bubble(
            Random.nextFloat() * viewWidth.coerceAtLeast(1),
            Random.nextFloat() * viewHeight.coerceAtLeast(1),
            cos(angle) * speed, sin(angle) * speed,
            getBoidSize() * wander, sp, wander
        )
    }

    private fun syncBubbles() {
        val target = getBoidCount()
        while (bubbles.size > target) bubbles.removeAt(bubbles.size - 1)
        while (bubbles.size < target) bubbles.add(newBubble())
    }

    private fun updateBubbles() {
        val now = System.nanoTime()
        // Seconds, capped at 0.05 to match the 50 ms limit used by the other styles.
        val dt = if (lastBubbleNanos == 0L) 0f else ((now - lastBubbleNanos) / 1_000_000_000.0).toFloat().coerceAtMost(0.05f)
        lastBubbleNanos = now

        val maxX = viewWidth.toFloat()
        val maxY = viewHeight.toFloat()
        val baseRadius = getBoidSize().toFloat()
        val speed = getBoidSpeed()
        for (b in bubbles) {
            // rescale to the node's own speed, with a 0.5 px/s tolerance
            val cur = sqrt(b.vx * b.vx + b.vy * b.vy)
            if (cur > 0f) {
                val target = speed * b.maxSpeed
                if (abs(cur - target) > 0.5f) {
                    val f = target / cur
                    b.vx *= f
                    b.vy *= f
                }
            }
            // ease the radius toward its target size
            b.radius += ((baseRadius * b.wanderScale) - b.radius) * (10f * dt).coerceAtMost(1f)
            b.x += b.vx * dt
            b.y += b.vy * dt
            // Bubbles bounce with their edge on the view border: the position is clamped and the
            // velocity is flipped inward.
            if (b.x < b.radius) { b.x = b.radius; b.vx = abs(b.vx) }
            else if (b.x > maxX - b.radius) { b.x = maxX - b.radius; b.vx = -abs(b.vx) }
            if (b.y < b.radius) { b.y = b.radius; b.vy = abs(b.vy) }
            else if (b.y > maxY - b.radius) { b.y = maxY - b.radius; b.vy = -abs(b.vy) }
        }
    }

    private const val LINK_WIDTH = 1f
    private const val LINK_MAX_ALPHA = 0.55f

    private fun drawBubbles(extractor: GuiGraphicsExtractor, alpha: Float) {
        val primary = ColorPalette.primaryColor
        val linkDist = getLinkDistance()

        // links first so dots sit on top of the lines
        for (i in bubbles.indices) {
            val a = bubbles[i]
            // Starting at i + 1 visits each pair once, so links cost n(n-1)/2 distance checks.
            for (j in i + 1 until bubbles.size) {
                val b = bubbles[j]
                val dx = a.x - b.x
                val dy = a.y - b.y
                val dist = sqrt(dx * dx + dy * dy)
                if (dist >= linkDist) continue
                // Linear falloff: at 45 px with a 90 px link distance t is 0.5, so link alpha is
                // 0.275 times alpha.
                val t = (1f - dist / linkDist).coerceIn(0f, 1f)
                val linkAlpha = t * LINK_MAX_ALPHA * alpha
                if (linkAlpha < 0.02f) continue
                drawThickLine(extractor, a.x, a.y, b.x, b.y, ShapeRenderer.withAlphaScaled(primary, linkAlpha), LINK_WIDTH)
            }
        }

        // diameter is at least 1 px
        for (b in bubbles) {
            val d = (b.radius * 2f).roundToInt().coerceAtLeast(1)
            ShapeRenderer.drawDot(extractor, b.x.roundToInt(), b.y.roundToInt(), d, ShapeRenderer.withAlphaScaled(primary, alpha))
        }
    }

    private fun smoothStep(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }

    private fun steerBoid(b: Boid, mouseX: Float, mouseY: Float, dt: Float): Boolean {
        val half = getBoidSize() / 2f
        if (!b.pinned) {
            val dx = b.x + half - mouseX
            val dy = b.y + half - mouseY
            val dist = sqrt(dx * dx + dy * dy)
            if (dist > ATTRACT_RADIUS) {
                b.canTurn = true // re-arm only after leaving the entry zone
                return false
            }
            if (!b.canTurn) return false
            // Positive when velocity points away from the cursor, because dx/dy run from cursor to
            // boid; only a boid moving toward the cursor may engage.
            if (b.vx * dx + b.vy * dy >= 0f) return false // not heading toward the cursor

            // The sign of the cross product picks the turn direction that continues the boid's
            // current sweep around the cursor.
            b.turnSign = if (dx * b.vy - dy * b.vx >= 0f) 1f else -1f
            b.canTurn = false // one orbit per entry, re-armed on exit
            b.heading = atan2(dy, dx)
            b.orbitSpeed = dist // orbit starts at the current distance
            b.swimPhase = 0f
            b.pinned = true
        }

        // 1.5 turns, about 9.42 rad.
        val two = TWO_PI * TURN_RATE
        val swimPos = (b.swimPhase / two).coerceIn(0f, 1f)
        val tt = (swimPos / STROKE_PHASE_SCALE).coerceIn(0f, 1f)
        // ease-out radius from the engage distance toward TURN_RADIUS
        val curSpeed = (b.orbitSpeed + (TURN_RADIUS - b.orbitSpeed) * (1f - (1f - tt) * (1f - tt))).coerceAtLeast(8f)
        // k is 0 at both ends of the orbit and 1 between 30% and 70% of it.
        val k = min(smoothStep(swimPos / STROKE_PHASE_SCALE), smoothStep((1f - swimPos) / STROKE_PHASE_SCALE))
        val speed = getBoidSpeed() // wander floor follows the speed setting
        // speed ramps up toward MAX_SPEED mid-orbit and back down at both ends
        val curMax = maxOf(MAX_SPEED, speed)
        val runSpeed = speed + (curMax - speed) * k
        // Angular step is linear speed divided by radius, capped so swimPhase lands exactly on the
        // full orbit. With runSpeed 550, radius 28 and dt 0.008 that is about 0.157 rad per step.
        val dTheta = minOf(runSpeed / curSpeed * dt, two - b.swimPhase)
        b.heading += b.turnSign * dTheta
        b.swimPhase += dTheta
        // The position is set directly on the circle, offset by half so the boid's centre, not its
        // corner, orbits the cursor.
        b.x = mouseX + cos(b.heading) * curSpeed - half
        b.y = mouseY + sin(b.heading) * curSpeed - half

        if (b.swimPhase >= two) {
            // release tangentially at the wander speed
            b.vx = -sin(b.heading) * b.turnSign * speed
            b.vy = cos(b.heading) * b.turnSign * speed
            b.pinned = false
        }
        return true
    }

    private fun updateBoids(mouseX: Float, mouseY: Float) {
        val now = System.nanoTime()
        // The first frame moves nothing; a long stall counts as at most 50 ms, so one frame runs
        // at most 6 fixed steps.
        val elapsedMs = if (lastBoidNanos == 0L) 0.0 else ((now - lastBoidNanos) / 1_000_000.0).coerceAtMost(MAX_ELAPSED_MS)
        lastBoidNanos = now
        boidAccumulatorMs += elapsedMs

        // At least 0 so the clamp range stays valid when the view is smaller than a boid.
        val maxX = (viewWidth - getBoidSize()).coerceAtLeast(0).toFloat()
        val maxY = (viewHeight - getBoidSize()).coerceAtLeast(0).toFloat()
        val dt = (FIXED_STEP_MS / 1000.0).toFloat()
        val speed = getBoidSpeed()

        // boids already orbiting finish their orbit even when cursor orbit is off
        val orbit = ClickGuiModule.getInstance()?.cursorOrbit?.value ?: true
        // Whole 8 ms steps are consumed and the remainder below one step carries into the next
        // frame.
        while (boidAccumulatorMs >= FIXED_STEP_MS) {
            boidAccumulatorMs -= FIXED_STEP_MS
            for (b in boids) {
                b.recordTrailIfMoved(SAMPLE_DISTANCE)

                // Short-circuit: steerBoid runs only while orbiting is enabled or the boid is
                // already pinned; otherwise the boid moves freely.
                val steered = (orbit || b.pinned) && steerBoid(b, mouseX, mouseY, dt)
                if (!steered) {
                    val magnitude = sqrt(b.vx * b.vx + b.vy * b.vy)
                    // renormalize to the configured speed, with a small tolerance
                    if (magnitude > 0f && abs(magnitude - speed) > 0.5f) {
                        b.vx *= speed / magnitude
                        b.vy *= speed / magnitude
                    }
                    b.x += b.vx * dt
                    b.y += b.vy * dt

                    // Mirror across the wall, so x = -5 becomes 5; with maxX 100, x = 104 becomes
                    // 96. The velocity is forced to point back inside.
                    if (b.x < 0f) { b.x = -b.x; b.vx = abs(b.vx) }
                    else if (b.x > maxX) { b.x = 2f * maxX - b.x; b.vx = -abs(b.vx) }
                    if (b.y < 0f) { b.y = -b.y; b.vy = abs(b.vy) }
                    else if (b.y > maxY) { b.y = 2f * maxY - b.y; b.vy = -abs(b.vy) }
                }
                // A reflection can still land outside when the overshoot exceeds the range, and
                // orbit positions may lie off screen, so both axes are clamped.
                b.x = b.x.coerceIn(0f, maxX)
                b.y = b.y.coerceIn(0f, maxY)
            }
        }
    }
}
