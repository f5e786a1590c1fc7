package dev.delicate.gui

import dev.delicate.gui.kit.Ui
import dev.delicate.module.modules.client.ClickGuiModule
import dev.delicate.render.Render2D
import kotlin.math.PI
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
 * The animated particles that float behind the GUI. The count, size and speed come
 * from the settings on [ClickGuiModule] ([particleCount], [particleSize], [particleSpeed])
 * and its particle style setting selects one of three looks:
 *
 *  - 0 Particles - the bouncing squares with a fading trail + cursor orbit.
 *  - 1 Triangles - upward-pointing triangles that rise and fade out.
 *  - 2 Network   - floating dots joined by thin lines when close
 *                   (a connected particle network).
 *
 * Everything is colored with [Ui.accent].
 *
 * Drift is time-based (pixels per second) on a fixed 125 Hz simulation, so a laggy
 * frame never changes how fast the particles travel. Particles spawn scattered and
 * are kept between menu openings; new ones are only added when the count setting
 * rises above the live amount. Animation time advances regardless of GUI alpha, so
 * a fade-out never "freezes" them.
 */
object GuiParticles {

    private var width = 0
    private var height = 0
    private const val PARTICLE_STEP_MS = 8.0
    private const val PARTICLE_MAX_DT_MS = 50.0
    private const val PARTICLE_TRAIL_ALPHA = 0.6f
    private const val TRAIL_WIDTH = 1.5f
    private const val TRAIL_POINTS = 24
    private const val TRAIL_SPACING = 6f
    /** Only orbit a particle when its center is within this many px of the cursor. */
    private const val ORBIT_CAPTURE_RADIUS = 70f
    /** Final radius the particle settles onto the cursor ring at, in px. */
    private const val ORBIT_RADIUS = 28f
    /** Fastest an orbiting particle moves, in px/sec (it eases up to this for the fly-in). */
    private const val ORBIT_LINEAR_SPEED = 550f
    private const val ORBIT_TURNS = 1.5f
    /** Fraction of the loop spent flying in (and again flying out). */
    private const val ORBIT_EASE = 0.3f
    private const val TWO_PI = (PI * 2.0).toFloat()

    /** One particle: position + velocity (px/sec) + a circular trail buffer.
     *
     * [orbiting] is set while [orbitCursor] swirls it around the cursor. [armed]
     * is cleared on capture and set again once the particle has been seen outside
     * [ORBIT_CAPTURE_RADIUS], so it can't re-capture the instant it flies off, and
     * only captures while approaching the cursor. */
    private class Particle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
    ) {
        val trailX = FloatArray(TRAIL_POINTS)
        val trailY = FloatArray(TRAIL_POINTS)
        var trailHead = 0
        var trailCount = 0
        var orbiting = false
        var armed = true
        var orbitAngle = 0f
        var orbitDir = 1f
        var orbitEntryRadius = 0f
        var orbitTravelled = 0f

        /** Record the current position into the trail ring buffer. */
        fun pushTrail() {
            trailX[trailHead] = x
            trailY[trailHead] = y
            trailHead = (trailHead + 1) % TRAIL_POINTS
            if (trailCount < TRAIL_POINTS) trailCount++
        }

        /** Push the current position only if it has moved at least [minDist] from the
         * newest recorded point, so fast particles don't hoard the whole trail. */
        fun pushTrailIfFar(minDist: Float) {
            if (trailCount > 0) {
                // Adding TRAIL_POINTS before the modulo keeps the index non-negative, because
                // Kotlin's % can return a negative value.
                val last = (trailHead - 1 + TRAIL_POINTS) % TRAIL_POINTS
                val ddx = x - trailX[last]
                val ddy = y - trailY[last]
                // Comparing squared distances avoids a square root. At 400 px/s a particle moves
                // 3.2 px per step, so it records a point about every second step.
                if (ddx * ddx + ddy * ddy < minDist * minDist) return
            }
            pushTrail()
        }
    }

    /** One triangle: center position + size + speed + age for its rise-and-fade life cycle. */
    private class TriangleParticle(
        var x: Float,
        var y: Float,
        var speed: Float,
        var size: Float,
        var ageMs: Float,
        var lifeMs: Float,
    )

    /** One network node: position + velocity + this node's radius + its fixed share
     *  of the speed/size settings. The ratios are drawn once at spawn (0.3-1.2x speed,
     *  0.8-1.4x size) so nodes keep their individuality instead of snapping to a uniform
     *  speed; live tuning eases each node toward its OWN scaled target. */
    private class CircleParticle(
        var x: Float, var y: Float,
        var vx: Float, var vy: Float,
        var radius: Float,
        val speedRatio: Float,
        val sizeRatio: Float,
    )

    // particles (style 0) -----------------------------------------------------------------
    private val particles = mutableListOf<Particle>()
    private var particleAccumMs = 0.0
    private var particleLastNs = 0L

    // triangles (style 1) ------------------------------------------------------------------
    private val triangles = mutableListOf<TriangleParticle>()
    private var triangleLastNs = 0L
    private const val TRIANGLE_FADE_IN_SHARE = 0.12f
    private const val TRIANGLE_FADE_OUT_SHARE = 0.25f
    private const val TRIANGLE_OUTLINE_THICKNESS = 1.4f

    // circles (style 2) --------------------------------------------------------------------
    private val circleParticles = mutableListOf<CircleParticle>()
    private var circleLastNs = 0L
    private const val NETWORK_LINE_THICKNESS = 1f
    private const val NETWORK_LINE_ALPHA = 0.55f


    /** Set the live screen bounds so particles only spawn/bounce inside the GUI. */
    fun fill(width: Int, height: Int) {
        this.width = width
        this.height = height
        // Only the style-0 particles are synced here; the other styles sync on their next draw.
        syncParticles()
    }

    /** Advance and draw the active [ClickGuiModule.particleStyle]. */
    fun draw(context: GuiGraphicsExtractor, width: Int, height: Int, cursorX: Float, cursorY: Float, alpha: Float) {
        this.width = width
        this.height = height
        // Any style value other than 1 or 2, or a missing module, falls back to style 0.
        when (ClickGuiModule.instance?.particleStyle?.value?.toInt() ?: 0) {
            1 -> { syncTriangles(); updateTriangles(); drawTriangles(context, alpha) }
            2 -> { syncCircles(); updateCircles(); drawNetwork(context, alpha) }
            else -> { syncParticles(); updateParticles(cursorX, cursorY); drawParticles(context, alpha) }
        }
    }

    private fun particleCount() = ClickGuiModule.instance?.particleCount?.value?.toInt() ?: 15
    private fun particleSize() = ClickGuiModule.instance?.particleSize?.value?.toInt() ?: 3
    private fun particleSpeed() = ClickGuiModule.instance?.particleSpeed?.value?.toFloat() ?: 400f

    // =================================================================================
    // Style 0 - Particles (bouncing squares + trails + cursor orbit)
    // =================================================================================

    private fun syncParticles() {
        val want = particleCount()
        // Shrinking drops particles from the end and growing appends new ones, so existing
        // particles keep their position and trail when the count changes.
        while (particles.size > want) particles.removeAt(particles.size - 1)
        while (particles.size < want) {
            // Each new particle gets a heading in quadrant (index % 4) plus 0.35 to 1.2 rad, so
            // the first four leave in four different diagonal directions and none starts
            // axis-aligned.
            val dir = particles.size % 4 * (PI / 2) + Random.nextDouble(0.35, 1.2)
            val speed = particleSpeed()
            particles += Particle(
                x = Random.nextFloat() * (width - particleSize()).coerceAtLeast(1),
                y = Random.nextFloat() * (height - particleSize()).coerceAtLeast(1),
                vx = (cos(dir) * speed).toFloat(),
                vy = (sin(dir) * speed).toFloat(),
            )
        }
    }

    /** Fill a soft trail sample as a vertical gradient quad. */
    private fun trailSegment(
        context: GuiGraphicsExtractor,
        ax: Float, ay: Float, bx: Float, by: Float,
        colA: Int, colB: Int,
    ) {
        val dx = bx - ax
        val dy = by - ay
        val len = sqrt(dx * dx + dy * dy)
        // Segments shorter than half a pixel are skipped; they would have no usable direction.
        if (len < 0.5f) return
        val pose = context.pose()
        pose.pushMatrix()
        pose.translate(ax, ay)
        // This rotation turns the local +y axis onto (dx, dy). The scale then stretches the unit
        // quad to TRAIL_WIDTH wide and len long.
        pose.rotate(atan2(-dx, dy))
        pose.scale(TRAIL_WIDTH / 2f, len)
        // The x range −1..1 scaled by thickness / 2 gives the full thickness, centered on the
        // segment.
        Render2D.gradientV(context, -1, 0, 1, 1, colA, colB)
        pose.popMatrix()
    }

    private fun drawParticles(context: GuiGraphicsExtractor, alpha: Float) {
        val style = ClickGuiModule.instance
        val color = Ui.accent
        val size = particleSize()
        val half = size / 2f
        // Trails turned off give 0 points, so the loop below never runs and n = 0 is never used as
        // a divisor. A missing module gives the full buffer length.
        val trailPoints = if (style?.trails?.value == false) {
            0
        } else {
            style?.trailLength?.value?.toInt() ?: TRAIL_POINTS
        }
        val n = trailPoints.toFloat()
        val base = PARTICLE_TRAIL_ALPHA * alpha
        for (p in particles) {
            var ax = p.x + half
            var ay = p.y + half
            var aFade = 1f
            // Segments are drawn from the newest point to the oldest. n only sets how fast they
            // fade; the buffer never holds more than TRAIL_POINTS points. With n = 24, the first
            // segment ends at life 23/24 and fade ≈ 0.92.
            for (k in 0 until minOf(p.trailCount, trailPoints)) {
                val life = 1f - (k + 1) / n
                if (life <= 0f) break
                val idx = (p.trailHead - 1 - k + TRAIL_POINTS) % TRAIL_POINTS
                val bx = p.trailX[idx] + half
                val by = p.trailY[idx] + half
                val bFade = life * life
                trailSegment(
                    context, ax, ay, bx, by,
                    Render2D.scaleAlpha(color, aFade * base),
                    Render2D.scaleAlpha(color, bFade * base),
                )
                ax = bx
                ay = by
                aFade = bFade
            }
            val hx = p.x.roundToInt()
            val hy = p.y.roundToInt()
            val head = Render2D.scaleAlpha(color, alpha)
            // The head is drawn after its trail so it sits on top of it.
            Render2D.rect(context, hx, hy, hx + size, hy + size, head)
        }
    }

    // =================================================================================
    // Style 1 - Triangles - filled triangles rising and fading out
    // =================================================================================

    private fun triangleLife() = ClickGuiModule.instance?.triangleLife?.value?.toFloat() ?: 2500f

    private fun spawnTriangle(scatter: Boolean): TriangleParticle {
        val baseSize = particleSize() * 3f
        val size = baseSize * (0.7f + Random.nextFloat() * 0.6f)
        val life = triangleLife() * (0.8f + Random.nextFloat() * 0.4f)
        val speed = particleSpeed() * (0.4f + Random.nextFloat() * 0.9f)
        val x = Random.nextFloat() * width.coerceAtLeast(1)
        // Scattered spawns start at a random height and age so the first batch doesn't fade in all
        // at once. Respawns start just below the bottom edge at age 0.
        val y = if (scatter) Random.nextFloat() * (height + baseSize) - baseSize else height + size
        val age = if (scatter) Random.nextFloat() * life else 0f
        return TriangleParticle(x, y, speed, size, age, life)
    }

    private fun syncTriangles() {
        val want = particleCount()
        while (triangles.size > want) triangles.removeAt(triangles.size - 1)
        while (triangles.size < want) triangles += spawnTriangle(scatter = true)
    }

    private fun updateTriangles() {
        val now = System.nanoTime()
        val dtMs = if (triangleLastNs == 0L) 0f else ((now - triangleLastNs) / 1_000_000.0).toFloat().coerceAtMost(PARTICLE_MAX_DT_MS.toFloat())
        triangleLastNs = now
        val dtS = dtMs / 1000f
        for (i in triangles.indices) {
            val t = triangles[i]
            t.ageMs += dtMs
            t.y -= t.speed * dtS
            // An expired or off-screen triangle is replaced in place, so the count stays at the
            // setting.
            if (t.ageMs >= t.lifeMs || t.y < -t.size * 2f) triangles[i] = spawnTriangle(scatter = false)
        }
    }

    /** Solid 1px-ish line segment. */
    private fun solidLine(
        context: GuiGraphicsExtractor, ax: Float, ay: Float, bx: Float, by: Float,
        color: Int, thickness: Float,
    ) {
        val dx = bx - ax
        val dy = by - ay
        val len = sqrt(dx * dx + dy * dy)
        if (len < 0.5f) return
        val pose = context.pose()
        pose.pushMatrix()
        pose.translate(ax, ay)
        pose.rotate(atan2(-dx, dy))
        pose.scale(thickness / 2f, len)
        Render2D.rect(context, -1, 0, 1, 1, color)
        pose.popMatrix()
    }

    /** Filled up-pointing isoceles triangle: horizontal-slice scanline of thin rects
     *  from the apex (top) to a flat base at y = [baseY]. */
    private fun drawFilledTriangleUp(
        context: GuiGraphicsExtractor,
        cx: Float, apexY: Float, baseY: Float, halfBaseW: Float, color: Int,
    ) {
        val h = baseY - apexY
        if (h <= 0f) return
        // The slice count follows the height in pixels but stays between 4 and 14; for example, a
        // 30 px triangle uses 14 slices.
        val rows = h.roundToInt().coerceIn(4, 14)
        for (i in 0 until rows) {
            val t0 = i.toFloat() / rows
            val t1 = (i + 1).toFloat() / rows
            val y0 = (apexY + h * t0).roundToInt()
            // Every slice is at least 1 px tall and 1 px wide, so rounding never leaves a gap.
            val y1 = (apexY + h * t1).roundToInt().coerceAtLeast(y0 + 1)
            // The width is taken at the middle of the slice, so the edges approximate the sloped
            // sides.
            val wAvg = halfBaseW * (t0 + t1) / 2f
            val x0 = (cx - wAvg).roundToInt()
            val x1 = (cx + wAvg).roundToInt().coerceAtLeast(x0 + 1)
            Render2D.rect(context, x0, y0, x1, y1, color)
        }
    }

    private fun drawTriangles(context: GuiGraphicsExtractor, globalAlpha: Float) {
        val fill = Ui.accent
        // A lighter outline that matches the accent family — accent lerped toward
        // white — so the border reads as part of the style, not generic white.
        val outline = Render2D.lerpArgb(fill, 0xFFFFFFFF.toInt(), 0.55f)
        for (t in triangles) {
            // Triangles fade in over the first 12% of their life and out over the last 25%. With a
            // 2500 ms life, the fade-in takes 300 ms and the fade-out starts at 1875 ms.
            val fadeIn = (t.ageMs / (t.lifeMs * TRIANGLE_FADE_IN_SHARE)).coerceIn(0f, 1f)
            val fadeOutStart = t.lifeMs * (1f - TRIANGLE_FADE_OUT_SHARE)
            val fadeOut = if (t.ageMs <= fadeOutStart) {
                1f
            } else {
                (1f - (t.ageMs - fadeOutStart) / (t.lifeMs * TRIANGLE_FADE_OUT_SHARE)).coerceIn(0f, 1f)
            }
            val alpha = fadeIn * fadeOut * globalAlpha
            if (alpha < 0.02f) continue

            // A half base of 0.58 × height is close to h/√3, so the shape is nearly equilateral.
            val halfBase = t.size * 0.58f
            val apexY = t.y - t.size
            val baseY = t.y

            drawFilledTriangleUp(context, t.x, apexY, baseY, halfBase, Render2D.scaleAlpha(fill, alpha * 0.85f))

            val lx = t.x - halfBase
            val rx = t.x + halfBase
            val oc = Render2D.scaleAlpha(outline, alpha)
            solidLine(context, t.x, apexY, lx, baseY, oc, TRIANGLE_OUTLINE_THICKNESS)
            solidLine(context, lx, baseY, rx, baseY, oc, TRIANGLE_OUTLINE_THICKNESS)
            solidLine(context, rx, baseY, t.x, apexY, oc, TRIANGLE_OUTLINE_THICKNESS)
        }
    }

    // =================================================================================
    // Style 2 - Circles (network) - dots joined by thin lines when close
    // =================================================================================

    private fun connectDistance() = ClickGuiModule.instance?.networkConnectDistance?.value?.toFloat() ?: 90f

    private fun spawnCircle(): CircleParticle {
        // Draw this node's personality once: speed and size each get their own
        // factor so no two nodes move or sit exactly the same.
        val speedRatio = 0.3f + Random.nextFloat() * 0.9f    // 0.3x-1.2x of the speed setting
        val sizeRatio = 0.8f + Random.nextFloat() * 0.6f     // 0.8x-1.4x of the size setting
        val speed = particleSpeed() * speedRatio
        val angle = Random.nextFloat() * (PI * 2f).toFloat()
        return CircleParticle(
            x = Random.nextFloat() * width.coerceAtLeast(1),
            y = Random.nextFloat() * height.coerceAtLeast(1),
            vx = cos(angle) * speed,
            vy = sin(angle) * speed,
            radius = particleSize() * sizeRatio,
            speedRatio = speedRatio,
            sizeRatio = sizeRatio,
        )
    }

    private fun syncCircles() {
        val want = particleCount()
        while (circleParticles.size > want) circleParticles.removeAt(circleParticles.size - 1)
        while (circleParticles.size < want) circleParticles += spawnCircle()
    }

    private fun updateCircles() {
        val now = System.nanoTime()
        // This uses variable steps in seconds with the same 50 ms cap; the first call moves
        // nothing.
        val dtS = if (circleLastNs == 0L) 0f else ((now - circleLastNs) / 1_000_000_000.0).toFloat().coerceAtMost(0.05f)
        circleLastNs = now
        val maxX = width.toFloat()
        val maxY = height.toFloat()
        val speed = particleSpeed()
        val targetSize = particleSize().toFloat()
        for (c in circleParticles) {
            // Ease toward this node's OWN scaled target (not the raw setting):
            // each node converges to setting x its fixed personality factor, so
            // tuning a slider never makes the network snap to uniform.
            val v = sqrt(c.vx * c.vx + c.vy * c.vy)
            if (v > 0f) {
                val wanted = speed * c.speedRatio
                if (abs(v - wanted) > 0.5f) {
                    val k = wanted / v
                    c.vx *= k
                    c.vy *= k
                }
            }
            val wantedRadius = targetSize * c.sizeRatio
            // Each frame closes 10 × dt of the remaining gap; the factor is capped at 1 so a long
            // frame can't overshoot. At 60 fps that is about 17% per frame.
            c.radius += (wantedRadius - c.radius) * (10f * dtS).coerceAtMost(1f)

            c.x += c.vx * dtS
            c.y += c.vy * dtS
            // The bounds are inset by the radius so the whole dot stays on screen.
            if (c.x < c.radius) { c.x = c.radius; c.vx = abs(c.vx) }
            else if (c.x > maxX - c.radius) { c.x = maxX - c.radius; c.vx = -abs(c.vx) }
            if (c.y < c.radius) { c.y = c.radius; c.vy = abs(c.vy) }
            else if (c.y > maxY - c.radius) { c.y = maxY - c.radius; c.vy = -abs(c.vy) }
        }
    }

    private fun drawNetwork(context: GuiGraphicsExtractor, globalAlpha: Float) {
        val color = Ui.accent
        val connect = connectDistance()
        // Connection lines first so the dots paint on top of them.
        for (i in circleParticles.indices) {
            val a = circleParticles[i]
            // Starting at i + 1 visits each pair once, so no line is drawn twice.
            for (j in i + 1 until circleParticles.size) {
                val b = circleParticles[j]
                val dx = a.x - b.x
                val dy = a.y - b.y
                val dist = sqrt(dx * dx + dy * dy)
                if (dist >= connect) continue
                // Line alpha falls linearly with distance; at connect 90 and distance 45 it is 0.5
                // × 0.55 = 0.275 before the GUI alpha.
                val fade = (1f - dist / connect).coerceIn(0f, 1f)
                val lineAlpha = fade * NETWORK_LINE_ALPHA * globalAlpha
                if (lineAlpha < 0.02f) continue
                solidLine(context, a.x, a.y, b.x, b.y, Render2D.scaleAlpha(color, lineAlpha), NETWORK_LINE_THICKNESS)
            }
        }
        for (c in circleParticles) {
            // The diameter is at least 1 px so a tiny radius still draws.
            val d = (c.radius * 2f).roundToInt().coerceAtLeast(1)
            Render2D.circle(context, c.x.roundToInt(), c.y.roundToInt(), d, Render2D.scaleAlpha(color, globalAlpha))
        }
    }

    // =================================================================================
    // Cursor orbit (style 0)
    // =================================================================================

    /** Smoothstep - 0->1 across [0,1] with zero slope at both ends, so an eased
     * particle blends into the cruise speed with no visible kink. */
    private fun smooth01(t: Float): Float {
        val c = t.coerceIn(0f, 1f)
        return c * c * (3f - 2f * c)
    }

    /**
     * Swirl [p] around the cursor. Fires only when the particle's center is within
     * [ORBIT_CAPTURE_RADIUS] of the cursor and still closing on it (moving inward) -
     * so it never re-grabs one that's already flying off. Returns true while
     * captured, false to fall back to free drift.
     *
     * The particle FLIES IN: it lerps from where it was caught to [ORBIT_RADIUS] and
     * ramps its speed up from [particleSpeed] to [ORBIT_LINEAR_SPEED] (eased with
     * [smooth01] so nothing kinks/teleports), spends the middle of the loop ripping
     * around at that ring, then eases its speed back down to [particleSpeed] for the
     * last part of the loop. On release it leaves on the orbit's tangent at
     * [particleSpeed].
     */
    private fun orbitCursor(p: Particle, cursorX: Float, cursorY: Float, stepS: Float): Boolean {
        val half = particleSize() / 2f
        if (!p.orbiting) {
            val dx = p.x + half - cursorX
            val dy = p.y + half - cursorY
            val dist = sqrt(dx * dx + dy * dy)
            // Being seen outside the capture radius is the only thing that re-arms a particle, so
            // a released particle must leave the radius before it can be caught again.
            if (dist > ORBIT_CAPTURE_RADIUS) { p.armed = true; return false }
            if (!p.armed) return false
            // The dot product of the velocity with the offset from the cursor is negative only
            // while the particle is closing in; a particle moving away or exactly tangential is
            // never captured.
            if (p.vx * dx + p.vy * dy >= 0f) return false
            // Orbit with the side the particle is already on (its current signed
            // tangential sense) so it carries on the way it was heading - a gentle
            // swirl - instead of reversing mid-arc.
            p.orbitDir = if (dx * p.vy - dy * p.vx >= 0f) 1f else -1f
            p.orbitAngle = atan2(dy, dx)
            p.orbitEntryRadius = dist
            p.orbitTravelled = 0f
            p.orbiting = true
            p.armed = false
        }

        // One and a half turns is 3π rad of travel; the loop ends when orbitTravelled reaches it.
        val total = TWO_PI * ORBIT_TURNS
        // Where in the loop we are, 0->1.
        val progress = (p.orbitTravelled / total).coerceIn(0f, 1f)
        // In [0,1] across the fly-in: the radius blend parameter.
        val t = (progress / ORBIT_EASE).coerceIn(0f, 1f)
        // The radius eases out quadratically from the capture distance to ORBIT_RADIUS over the
        // first 30% of the loop, then stays there. For example, entry 70 px at t = 0.5 gives 70 +
        // (28 − 70) × 0.75 = 38.5 px. The 8 px floor keeps speed / radius bounded.
        val radius = (p.orbitEntryRadius + (ORBIT_RADIUS - p.orbitEntryRadius) * (1f - (1f - t) * (1f - t))).coerceAtLeast(8f)
        // 0 at the start and end of the loop, easing up to 1 across its middle, with
        // zero slope where it meets either end.
        val fast = min(smooth01(progress / ORBIT_EASE), smooth01((1f - progress) / ORBIT_EASE))
        val cruise = particleSpeed()
        // maxOf keeps the orbit from ever running slower than the cruise setting when that setting
        // exceeds ORBIT_LINEAR_SPEED.
        val speed = cruise + (maxOf(ORBIT_LINEAR_SPEED, cruise) - cruise) * fast

        // This is the angular step (speed / radius × step). At 550 px/s, a 28 px radius and 0.008
        // s it is about 0.157 rad. It is capped at the remaining angle so the loop ends exactly at
        // total.
        val dAngle = min(speed / radius * stepS, total - p.orbitTravelled)
        p.orbitAngle += p.orbitDir * dAngle
        p.orbitTravelled += dAngle

        // The orbit is computed for the particle's center, so half is subtracted to get back to
        // its top-left corner.
        p.x = cursorX + cos(p.orbitAngle) * radius - half
        p.y = cursorY + sin(p.orbitAngle) * radius - half

        if (p.orbitTravelled >= total) {
            // Release at CRUISE speed: TRANSITION the orbit's motion into free drift
            // at the normal particleSpeed() - on the exact tangent, moving with the
            // orbit - so it doesn't inherit the fast fly-in/out sweep.
            p.vx = -sin(p.orbitAngle) * p.orbitDir * cruise
            p.vy = cos(p.orbitAngle) * p.orbitDir * cruise
            p.orbiting = false
        }
        // The release step also returns true, so that step does not run a second, free-drift move.
        return true
    }

    private fun updateParticles(cursorX: Float, cursorY: Float) {
        val now = System.nanoTime()
        // The first frame after start gets a step of 0, and any gap is capped at 50 ms, so
        // reopening the menu after a long pause moves particles at most 50 ms worth (six 8 ms
        // steps) instead of jumping.
        val dtMs = if (particleLastNs == 0L) 0.0 else ((now - particleLastNs) / 1_000_000.0).coerceAtMost(PARTICLE_MAX_DT_MS)
        particleLastNs = now
        particleAccumMs += dtMs
        // These are clamped to 0 so a screen narrower than one particle still gives a valid range
        // for coerceIn.
        val maxX = (width - particleSize()).coerceAtLeast(0).toFloat()
        val maxY = (height - particleSize()).coerceAtLeast(0).toFloat()
        val stepS = (PARTICLE_STEP_MS / 1000.0).toFloat()
        val speed = particleSpeed()
        // Orbit toggle - when off, no new captures; an orbit already under way finishes.
        val orbit = ClickGuiModule.instance?.cursorOrbit?.value != false
        // This is a fixed-step loop: leftover time stays in particleAccumMs for the next frame, so
        // travel distance depends only on elapsed time, not on frame rate.
        while (particleAccumMs >= PARTICLE_STEP_MS) {
            particleAccumMs -= PARTICLE_STEP_MS
            for (p in particles) {
                // Record a trail point periodically so the trail is tight and the
                // buffer spans several frames (a constant px spacing keeps the
                // rendered length the same at any fps).
                p.pushTrailIfFar(TRAIL_SPACING)
                // Orbit the cursor (fly in -> loop -> fly out -> resume drift) while
                // the toggle is on or an orbit is still under way; otherwise drift.
                if (!((orbit || p.orbiting) && orbitCursor(p, cursorX, cursorY, stepS))) {
                    // Normalize every step so live speed changes take effect.
                    val v = sqrt(p.vx * p.vx + p.vy * p.vy)
                    // A zero velocity cannot be rescaled, so that particle stays still. The 0.5
                    // px/s tolerance avoids rescaling on rounding noise.
                    if (v > 0f && abs(v - speed) > 0.5f) {
                        p.vx *= speed / v
                        p.vy *= speed / v
                    }
                    p.x += p.vx * stepS
                    p.y += p.vy * stepS
                    // Bounce off the screen edges by reflecting.
                    if (p.x < 0f) {
                        // Reflecting mirrors the overshoot back inside; for example, with maxX =
                        // 100, x = 103 becomes 97.
                        p.x = -p.x
                        p.vx = abs(p.vx)
                    } else if (p.x > maxX) {
                        p.x = 2f * maxX - p.x
                        p.vx = -abs(p.vx)
                    }
                    if (p.y < 0f) {
                        p.y = -p.y
                        p.vy = abs(p.vy)
                    } else if (p.y > maxY) {
                        p.y = 2f * maxY - p.y
                        p.vy = -abs(p.vy)
                    }
                }
                // Hard clamp inside the screen bounds.
                p.x = p.x.coerceIn(0f, maxX)
                p.y = p.y.coerceIn(0f, maxY)
            }
        }
    }

}
