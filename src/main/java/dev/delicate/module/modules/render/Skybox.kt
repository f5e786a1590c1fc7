/*
 * Holds the settings and state for a module that recolours the sky, fog, clouds, horizon and
 * stars, swaps or paints a sky, tints the world's light, and draws drifting motes. Other render
 * code reads its answers through the public query methods such as skyArgb, fogArgb and
 * nebulaPreset, and passes the light state to tintLight. onEnable subscribes to two events: each
 * tick moves the motes in a MoteField, and the end of the main world pass draws them through
 * GlowCubes or GlowSprites. The field is cleared on enable, on disable and whenever motes are
 * switched off, and lastImageScan paces rescans of the image folder.
 */
package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.RenderWorldEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.on
import dev.delicate.render.RenderPhase
import dev.delicate.render.effect.GlowCubes
import dev.delicate.render.effect.GlowSprites
import dev.delicate.util.SkyboxImages
import kotlin.comparisons.maxOf
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import net.minecraft.client.renderer.state.LightmapRenderState
import org.joml.Quaternionf
import org.joml.Vector3f
import org.joml.Vector3fc

/**
 * Recolours the sky, the horizon, the fog and the clouds, wears another sky or paints one of its
 * own, and fills the air around you with drifting motes of light.
 */
class Skybox : Module("Skybox", "Recolours the sky, the horizon, the fog and the clouds, or paints a sky of its own", Category.RENDER) {

    /**
     * Every setting below is attached with on() to one of these three page names, and most also
     * pass a condition built from other settings' values.
     */
    val page = pages("Sky", "Ambience", "World")

    /**
     * The condition and skyArgb both test painted(), so while a painted sky is chosen this
     * recolour has no effect.
     */
    val sky = bool("Sky", "Recolour the sky itself", true)
        .on(page, "Sky") { !painted() }
    val skyColor = color("Sky Color", value = ModColor(120, 60, 200, 255))
        .on(page, "Sky") { sky.value && !painted() }

    /**
     * The value is an index into SKYBOXES, and the SKYBOX_* constants must match its positions:
     * Default 0, Synthwave 4, Gradient 5, Nebula 6, Image 7. Overworld, End and None have no
     * helper here and only reach other code through skyboxOverride.
     */
    val skyboxType = enum(
        "Skybox",
        SKYBOXES,
        SKYBOX_DEFAULT,
        "Leave the dimension's own sky, or wear another one. End works anywhere and is the only one that brings its own texture; None leaves a void; Synthwave is a painted retro sky; Gradient blends three colours with stars and aurora; Nebula is glowing gas over stars; Image wraps a PNG from config/delicate/skybox around you"
    ).on(page, "Sky")
    val gradientTop = color("Top", "The colour overhead", ModColor(10, 14, 48, 255))
        .on(page, "Sky") { gradient() }
    val gradientHorizon = color("Horizon Tint", "The colour where the sky meets the ground", ModColor(58, 96, 210, 255))
        .on(page, "Sky") { gradient() }
    val gradientBottom = color("Bottom", "The colour below the horizon", ModColor(6, 8, 26, 255))
        .on(page, "Sky") { gradient() }
    val gradientStars = float("Starfield", "How many stars twinkle, and how bright", 0.6f, 0f, 1f)
        .on(page, "Sky") { gradient() }
    val gradientAurora = float("Aurora", "Curtains of light drifting above the horizon", 0.5f, 0f, 1f)
        .on(page, "Sky") { gradient() }
    val synthwaveSun = float("Sun", "How bright the striped sun burns", 1f, 0f, 2.5f)
        .on(page, "Sky") { synthwave() }
    val synthwaveGlow = float("Horizon Glow", "How strong the neon horizon line is", 0.55f, 0f, 1.5f)
        .on(page, "Sky") { synthwave() }
    val skyBrightness = float("Brightness", "Overall exposure of the sky", 1.6f, 0.4f, 4f)
        .on(page, "Sky") { synthwave() || gradient() }
    val skySpeed = float("Speed", "How fast the sky moves: the grid and sun bars, or the aurora's drift; 0 holds it still", 1f, 0f, 10f)
        .on(page, "Sky") { synthwave() || gradient() }
    /**
     * The value indexes NEBULA_PRESETS, and nebulaPreset clamps it into range.
     */
    val nebulaStyle = enum("Style", NEBULA_PRESETS.map { it.name }, 0, "Each style is a different sky")
        .on(page, "Sky") { nebula() }
    /**
     * The choices are read once here and then replaced by refreshImages on enable and during
     * periodic rescans.
     */
    val nebulaImage = enum("Image", SkyboxImages.names(), 0, "Which PNG in config/delicate/skybox to wear. A 2:1 panorama works best")
        .on(page, "Sky") { image() }
    /**
     * The value indexes NEBULA_ANIMATIONS. The default 1 is Drift, and nebulaSpeed is shown only
     * while the value is not 0 (Still).
     */
    val nebulaAnimation = enum("Animation", NEBULA_ANIMATIONS, 1, "Still freezes the sky; Warp morphs the gas aggressively")
        .on(page, "Sky") { nebula() }
    val nebulaSpeed = float("Sky Speed", "How fast the sky animates", 0.25f, 0f, 2f)
        .on(page, "Sky") { nebula() && nebulaAnimation.value != 0 }
    val nebulaScale = float("Scale", "Nebula detail, or how often the image repeats", 1f, 0.25f, 4f)
        .on(page, "Sky") { nebula() || image() }
    val nebulaBrightness = float("Sky Brightness", "Sky brightness without changing world lighting", 1f, 0.1f, 3f)
        .on(page, "Sky") { nebula() || image() }
    val hideClouds = bool("Hide Clouds", "Removes the vanilla clouds", false)
        .on(page, "Sky")

    val worldTint = bool("World Tint", "Bathes the world's light in the ambience colour", true)
        .on(page, "Ambience")
    val tintStrength = float("Tint Strength", "How far the light leans toward the colour", 0.5f, 0.05f, 1f)
        .on(page, "Ambience") { worldTint.value }
    val motes = bool(
        "Motes",
        "Glass cubes or soft orbs of light drifting through the air around you",
        true
    ).on(page, "Ambience")
    val moteShape = enum("Mote Shape", listOf("Cubes", "Orbs"), 0, "Cubes: slowly turning glass with lit edges. Orbs: soft points of light")
        .on(page, "Ambience") { motes.value }
    val moteCount = int("Mote Count", "How many hang in the air at once", 60, 5, 300)
        .on(page, "Ambience") { motes.value }
    val moteRange = float("Mote Range", "How far out from you they drift", 14f, 4f, 40f)
        .on(page, "Ambience") { motes.value }
    val moteSize = float("Mote Size", "How large each one is, in blocks", 0.1f, 0.02f, 0.4f)
        .on(page, "Ambience") { motes.value }
    val moteSpeed = float("Mote Speed", "How quickly they rise, wander and turn", 1f, 0f, 4f)
        .on(page, "Ambience") { motes.value }
    /**
     * Compared by its current text. "Sky" only changes the colour while Gradient is the chosen
     * skybox, and otherwise falls back to ambienceColor.
     */
    val ambienceColorMode = enum(
        "Ambience Color",
        listOf("Sky", "Custom"),
        0,
        "Sky takes the gradient's horizon when Gradient is on"
    ).on(page, "Ambience") { motes.value || worldTint.value }
    /**
     * Its alpha is kept even in Sky mode, because ambienceTint copies only the gradient horizon's
     * RGB.
     */
    val ambienceColor = color("Ambience Tint", value = ModColor(90, 150, 255, 220))
        .on(page, "Ambience") { (motes.value || worldTint.value) && ambienceColorMode.current == "Custom" }
    val matchFog = bool(
        "Match Fog",
        "With Gradient on, the distance fog takes its horizon colour so the world fades into the sky",
        true
    ).on(page, "Ambience")

    val horizon = bool("Horizon", "Recolour sunrise and sunset", false)
        .on(page, "World")
    val horizonColor = color("Horizon Color", value = ModColor(255, 120, 40, 255))
        .on(page, "World") { horizon.value }
    /**
     * The value indexes STAR_MODES: 1 is Always, 2 is Never, and 0 makes starOverride return null.
     */
    val stars = enum(
        "Stars",
        STAR_MODES,
        0,
        "Daylight normally fades the stars out entirely. Always keeps them lit through it"
    ).on(page, "World")
    val starStrength = float("Star Strength", "How bright the forced stars burn", 0.6f, 0.05f, 1f)
        .on(page, "World") { stars.value == STARS_ALWAYS }
    val fog = bool("Fog", "Recolour the distance fog", false)
        .on(page, "World")
    val fogColor = color("Fog Color", value = ModColor(60, 30, 120, 255))
        .on(page, "World") { fog.value }
    val clouds = bool("Clouds", "Recolour the clouds", false)
        .on(page, "World")
    val cloudColor = color("Cloud Color", value = ModColor(255, 255, 255, 255))
        .on(page, "World") { clouds.value }
    val darkDisc = bool(
        "Void Disc",
        "Keep the dark disc vanilla draws under the world. Off lets the sky colour run all the way down",
        true
    ).on(page, "World")

    /**
     * sprites and cubes are per-frame batches that are reset, filled and submitted in each
     * END_MAIN render. spin is a scratch quaternion that each cube overwrites just before use.
     */
    private val sprites = GlowSprites()
    private val cubes = GlowCubes()
    private val spin = Quaternionf()

    private val field = MoteField()

    /**
     * Clearing the field first makes the motes spawn fresh around the player's current position,
     * not where they were left.
     */
    override fun onEnable() {
        field.clear()
        refreshImages()
        // Only move the motes here; they are drawn at the end of the main world pass.
        EventBus.subscribe(this, TickEvent::class, 0) {
            // While Image is chosen, the image folder is rescanned at most once every
            // IMAGE_SCAN_MS (2000 ms). This happens before the player check, so it also runs with
            // no player.
            if (image() && System.currentTimeMillis() - lastImageScan > IMAGE_SCAN_MS) refreshImages()
            // With no player, the motes keep their last state and are not stepped.
            val player = it.mc.player ?: return@subscribe
            // Switching motes off empties the field, so switching them back on scatters a new set.
            if (!motes.value) {
                field.clear()
                return@subscribe
            }
            // Count, range and speed are passed on every tick, so a changed setting takes effect
            // on the next step.
            field.step(
                player.x, player.y, player.z,
                moteCount.value, moteRange.value.toDouble(), moteSpeed.value.toDouble()
            )
        }

        // Drawing happens only in the END_MAIN phase. An empty field or motes switched off skip
        // the whole frame.
        EventBus.subscribe(this, RenderWorldEvent::class, 0) { ev ->
            if (ev.phase != RenderPhase.END_MAIN || !motes.value || field.isEmpty()) return@subscribe
            val cubeShape = moteShape.current == "Cubes"
            // If the renderer for the chosen shape reports it is unavailable, nothing is drawn;
            // there is no fallback to the other shape.
            if (if (cubeShape) !GlowCubes.available else !GlowSprites.available) return@subscribe

            val camPos = ev.ctx.gameRenderer().mainCamera().position()
            // The partial tick is the fraction between the last two steps, which forEach and spin
            // use to interpolate.
            val frame = mc.deltaTracker.getGameTimeDeltaPartialTick(false).toDouble()
            if (cubeShape) cubes.reset(camPos.x, camPos.y, camPos.z)
            else sprites.reset(camPos.x, camPos.y, camPos.z)

            val color = ambienceTint()
            field.forEach(frame) { i, x, y, z, alpha, shade ->
                val a = (color.a * alpha).toInt().coerceIn(0, 255)
                // Motes that are almost invisible are skipped rather than drawn.
                if (a <= 1) return@forEach
                // shadeOf returns RGB with no alpha bits, so the alpha can simply be ORed into the
                // top byte.
                val argb = (a shl 24) or shadeOf(color, shade)
                // Size runs from 0.7× to 1.3× Mote Size across the shade range. With size 0.1 and
                // shade 0.5, the size stays 0.1.
                val size = moteSize.value * (0.7f + 0.6f * shade)
                if (cubeShape) {
                    field.spin(i, frame, moteSpeed.value, spin)
                    cubes.cube(x, y, z, size, spin, argb)
                } else {
                    sprites.add(x, y, z, size, argb)
                }
            }

            // The batch is submitted once, after every mote has been added.
            val nodes = ev.ctx.submitNodeCollector()
            val poseStack = ev.ctx.poseStack()
            if (cubeShape) cubes.submit(nodes, poseStack, true)
            else sprites.submit(nodes, poseStack, true)
        }
    }

    /**
     * Replaces the sky light, block light tint and ambient colour on the given state with versions
     * pulled toward the ambience tint. With World Tint off, the state is left untouched.
     */
    fun tintLight(state: LightmapRenderState) {
        if (!worldTint.value) return

        val color = ambienceTint()
        val amount = tintStrength.value
        state.skyLightColor = leaned(state.skyLightColor, color, amount)
        state.blockLightTint = leaned(state.blockLightTint, color, amount)
        state.ambientColor = leaned(state.ambientColor, color, amount)
    }

    // Keeps each light's own brightness and pulls its colour toward the tint by amount.
    private fun leaned(light: Vector3fc, color: ModColor, amount: Float): Vector3f {
        // Example: light (0.8, 0.6, 0.4) and colour (90, 150, 255) give brightness 0.8, peak 1.0
        // and target (0.282, 0.471, 0.8). With amount 0.5, the result is (0.541, 0.535, 0.6).
        val brightness = maxOf(light.x(), maxOf(light.y(), light.z()))
        // The 1 keeps peak above zero for a black tint, so the division below cannot divide by
        // zero.
        val peak = maxOf(color.r, color.g, color.b, 1) / 255f
        val scale = brightness / peak
        return Vector3f(
            light.x() + (color.r / 255f * scale - light.x()) * amount,
            light.y() + (color.g / 255f * scale - light.y()) * amount,
            light.z() + (color.b / 255f * scale - light.z()) * amount
        )
    }

    /**
     * Empties the motes and releases the loaded skybox images.
     */
    override fun onDisable() {
        field.clear()
        SkyboxImages.release()
    }

    /**
     * The time in milliseconds of the last scan, set by refreshImages and compared against
     * IMAGE_SCAN_MS on each tick.
     */
    private var lastImageScan = 0L

    private fun refreshImages() {
        lastImageScan = System.currentTimeMillis()
        nebulaImage.replaceValues(SkyboxImages.names())
    }

    // The colour the sky is re-dyed to; null when off or while a painted sky is worn.
    fun skyArgb(): Int? = if (sky.value && !painted()) skyColor.value.argb else null

    fun horizonArgb(): Int? = if (horizon.value) horizonColor.value.argb else null
    /**
     * An explicit fog colour wins. Otherwise the gradient's horizon is used when Gradient and
     * Match Fog are both on, and null leaves the fog alone.
     */
    fun fogArgb(): Int? = if (fog.value) fogColor.value.argb
        else if (gradient() && matchFog.value) gradientHorizon.value.argb else null
    fun cloudArgb(): Int? = if (clouds.value) cloudColor.value.argb else null

    // The star brightness to force: the strength with Always, 0 with Never, null otherwise.
    fun starOverride(): Float? = when ((stars.value as Number).toInt()) {
        STARS_ALWAYS -> starStrength.value
        STARS_NEVER -> 0f
        else -> null
    }

    // The skybox to wear in every dimension, or null when each dimension keeps its own.
    fun skyboxOverride(): Int? = (skyboxType.value as Number).toInt().takeIf { it != SKYBOX_DEFAULT }

    /**
     * These four only look at the setting. The *Active variants below also require the module to
     * be enabled.
     */
    fun synthwave(): Boolean = (skyboxType.value as Number).toInt() == SKYBOX_SYNTHWAVE
    fun gradient(): Boolean = (skyboxType.value as Number).toInt() == SKYBOX_GRADIENT
    fun nebula(): Boolean = (skyboxType.value as Number).toInt() == SKYBOX_NEBULA
    fun image(): Boolean = (skyboxType.value as Number).toInt() == SKYBOX_IMAGE
    private fun painted(): Boolean = synthwave() || gradient() || nebula() || image()

    fun nebulaActive(): Boolean = enabled && (nebula() || image())
    fun imageActive(): Boolean = enabled && image()
    /**
     * The clamp keeps a stale or out-of-range index on a valid preset.
     */
    fun nebulaPreset(): NebulaPreset =
        NEBULA_PRESETS[nebulaStyle.value.coerceIn(0, NEBULA_PRESETS.size - 1)]

    fun cloudsHidden(): Boolean = enabled && hideClouds.value
    fun synthwaveActive(): Boolean = enabled && synthwave()
    fun gradientActive(): Boolean = enabled && gradient()

    // What the motes and the world tint wear: the sky's own horizon colour when the gradient is on
    // and the colour is following it.
    private fun ambienceTint(): ModColor =
        if (ambienceColorMode.current == "Custom" || !gradient()) ambienceColor.value
        else ambienceColor.value.let { ModColor(gradientHorizon.value.r, gradientHorizon.value.g, gradientHorizon.value.b, it.a) }

    // A mote's body colour: the tint lifted towards white by its shade.
    private fun shadeOf(color: ModColor, shade: Float): Int {
        // Because shade lies in [0, 1), lift ranges from 0.05 to 0.35. For example, r = 90 with
        // shade 0.5 gives lift 0.2, so 90 + 165 × 0.2 = 123.
        val lift = 0.05f + 0.3f * shade
        val r = (color.r + (255 - color.r) * lift).toInt()
        val g = (color.g + (255 - color.g) * lift).toInt()
        val b = (color.b + (255 - color.b) * lift).toInt()
        return (r shl 16) or (g shl 8) or b
    }

    // The drifting motes, kept in parallel arrays that grow as needed.
    private class MoteField {
        /**
         * count is the number of live motes. The arrays only grow, so their size can be larger
         * than count.
         */
        private var count = 0
        private var x = DoubleArray(0)
        private var y = DoubleArray(0)
        private var z = DoubleArray(0)
        /**
         * Positions from before the latest step, used to interpolate between ticks.
         */
        private var lastX = DoubleArray(0)
        private var lastY = DoubleArray(0)
        private var lastZ = DoubleArray(0)
        /**
         * Upward drift per tick, between 0.004 and 0.016 blocks before speed is applied.
         */
        private var rise = DoubleArray(0)
        /**
         * A random angle in [0, 2π) that sets each mote's wander, shimmer, shade and spin axis.
         */
        private var phase = DoubleArray(0)
        private var age = IntArray(0)
        /**
         * Lifetime in ticks, from 140 to 359.
         */
        private var life = IntArray(0)
        private val random = Random(System.nanoTime())

        fun isEmpty(): Boolean = count == 0
        fun clear() { count = 0 }

        fun step(px: Double, py: Double, pz: Double, wanted: Int, range: Double, speed: Double) {
            resize(wanted)
            // New slots get a random age so that a fresh field does not fade in all at once.
            if (count < wanted) {
                for (i in count until wanted) spawn(i, px, py, pz, range, scatter = true)
                count = wanted
            }
            // When fewer motes are wanted, the extras are dropped; their array slots stay
            // allocated.
            count = wanted
            for (i in 0 until count) {
                // The previous position must be saved before moving, or interpolation would have
                // nothing to blend from.
                lastX[i] = x[i]
                lastY[i] = y[i]
                lastZ[i] = z[i]
                // t advances 0.05 per tick. x and z follow sines at different rates and offsets,
                // so each path loops without repeating in a straight line.
                val t = age[i] * 0.05 + phase[i]
                x[i] += sin(t) * WANDER * speed
                z[i] += sin(t * 0.73 + 1.7) * WANDER * speed
                y[i] += rise[i] * speed
                age[i]++
                val dx = x[i] - px
                val dz = z[i] - pz
                // A mote respawns when its life ends, when it strays horizontally beyond √1.7 ≈
                // 1.30 × range, or when it rises more than range above the player. With range 14,
                // the horizontal limit is about 18.25 blocks.
                if (age[i] >= life[i] || dx * dx + dz * dz > range * range * 1.7 || y[i] - py > range) {
                    // A respawned mote starts at age 0, so it fades in.
                    spawn(i, px, py, pz, range, scatter = false)
                }
            }
        }

        fun forEach(partial: Double, draw: (i: Int, x: Double, y: Double, z: Double, alpha: Float, shade: Float) -> Unit) {
            for (i in 0 until count) {
                // born ramps from 0 to 1 over the first FADE_TICKS (30) ticks, and death falls
                // from 1 to 0 over the last 30. For example, age 15 gives born 0.5.
                val born = (age[i] / FADE_TICKS).coerceAtMost(1f)
                val death = ((life[i] - age[i]) / FADE_TICKS).coerceIn(0f, 1f)
                // Varies brightness between 0.5 and 1.0.
                val shimmer = 0.75f + 0.25f * sin(age[i] * 0.21 + phase[i] * 3.0).toFloat()
                // A fixed per-mote shade taken from its phase.
                val shade = ((phase[i] / (2 * Math.PI)) % 1.0).toFloat()
                // Blends from the last position to the current one by the partial tick.
                draw(
                    i,
                    lastX[i] + (x[i] - lastX[i]) * partial,
                    lastY[i] + (y[i] - lastY[i]) * partial,
                    lastZ[i] + (z[i] - lastZ[i]) * partial,
                    born * death * shimmer,
                    shade
                )
            }
        }

        // Where the spinning cube of particle i is pointing, for this frame, placed from nothing
        // but its own phase and age.
        fun spin(i: Int, partial: Double, speed: Float, out: Quaternionf) {
            val p = phase[i]
            // Using age plus partial keeps the turn smooth between ticks, at TURN × speed radians
            // per tick. The axis's middle component stays between 0.2 and 1.0, so the axis is
            // never the zero vector.
            val angle = ((age[i] + partial) * TURN * speed + p).toFloat()
            out.rotationAxis(angle, sin(p * 1.7).toFloat(), (0.6 + 0.4 * cos(p * 2.3)).toFloat(), sin(p * 3.1 + 1.0).toFloat())
        }

        private fun spawn(i: Int, px: Double, py: Double, pz: Double, range: Double, scatter: Boolean) {
            // x and z land uniformly in a square of ±range around the player. y ranges from 1.5
            // below the player to 0.6 × range − 1.5 above, for example −1.5 to +6.9 with range 14.
            x[i] = px + (random.nextDouble() * 2 - 1) * range
            z[i] = pz + (random.nextDouble() * 2 - 1) * range
            y[i] = py - 1.5 + random.nextDouble() * range * 0.6
            // Setting the last position equal to the new one stops the first interpolated frame
            // from streaking from the old spot.
            lastX[i] = x[i]; lastY[i] = y[i]; lastZ[i] = z[i]
            rise[i] = 0.004 + random.nextDouble() * 0.012
            phase[i] = random.nextDouble() * 2 * Math.PI
            life[i] = 140 + random.nextInt(220)
            // A scattered spawn starts partway through its life; a respawn starts at 0.
            age[i] = if (scatter) random.nextInt(life[i]) else 0
        }

        private fun resize(wanted: Int) {
            // The arrays grow to exactly the wanted size. copyOf pads with zeros, and step spawns
            // into every new slot before count covers it.
            if (x.size >= wanted) return
            x = x.copyOf(wanted); y = y.copyOf(wanted); z = z.copyOf(wanted)
            lastX = lastX.copyOf(wanted); lastY = lastY.copyOf(wanted); lastZ = lastZ.copyOf(wanted)
            rise = rise.copyOf(wanted); phase = phase.copyOf(wanted)
            age = age.copyOf(wanted); life = life.copyOf(wanted)
        }

        private companion object {
            /**
             * WANDER is the sideways drift per tick, FADE_TICKS is the fade-in and fade-out
             * length, and TURN is the spin in radians per tick.
             */
            const val WANDER = 0.012
            const val FADE_TICKS = 30f
            const val TURN = 0.035
        }
    }

    /**
     * One entry of NEBULA_PRESETS, handed out by nebulaPreset. The colour fields are given on a 0
     * to 1 scale.
     */
    class NebulaPreset(
        val name: String,
        val r: Float,
        val g: Float,
        val b: Float,
        val backgroundR: Float,
        val backgroundG: Float,
        val backgroundB: Float,
        val pattern: Int,
        val stars: Float
    )

    private companion object {
        /**
         * List order is the nebulaStyle index, and each preset's pattern number equals its
         * position.
         */
        val NEBULA_PRESETS = listOf(
            NebulaPreset("Nebula", 0.051f, 0.651f, 0.902f, 0.010f, 0.025f, 0.060f, 0, 1.00f),
            NebulaPreset("Abyss", 0.250f, 0.620f, 1.000f, 0.004f, 0.020f, 0.070f, 1, 1.20f),
            NebulaPreset("Blossom", 1.000f, 0.720f, 0.870f, 0.100f, 0.045f, 0.075f, 2, 0.30f),
            NebulaPreset("Toxic", 0.000f, 1.000f, 0.550f, 0.000f, 0.045f, 0.028f, 3, 0.80f),
            NebulaPreset("Inferno", 1.000f, 0.420f, 0.100f, 0.060f, 0.012f, 0.003f, 4, 0.40f),
            NebulaPreset("Violet", 0.660f, 0.380f, 1.000f, 0.030f, 0.012f, 0.065f, 5, 1.00f),
            NebulaPreset("Gilded", 1.000f, 0.760f, 0.280f, 0.050f, 0.028f, 0.005f, 6, 0.60f),
            NebulaPreset("Frost", 0.780f, 0.900f, 1.000f, 0.020f, 0.050f, 0.090f, 7, 1.30f),
            NebulaPreset("Void", 0.450f, 0.200f, 0.680f, 0.006f, 0.003f, 0.014f, 8, 1.50f)
        )
        /**
         * Position 0 is Still, which hides the speed slider.
         */
        val NEBULA_ANIMATIONS = listOf("Still", "Drift", "Spin", "Pulse", "Warp")
        const val IMAGE_SCAN_MS = 2000L
        const val PAGE_SKY = "Sky"
        const val PAGE_AMBIENCE = "Ambience"
        const val PAGE_WORLD = "World"
        /**
         * Must stay aligned with the SKYBOX_* constants below.
         */
        val SKYBOXES = listOf("Default", "Overworld", "End", "None", "Synthwave", "Gradient", "Nebula", "Image")
        const val SKYBOX_DEFAULT = 0
        const val SKYBOX_SYNTHWAVE = 4
        const val SKYBOX_GRADIENT = 5
        const val SKYBOX_NEBULA = 6
        const val SKYBOX_IMAGE = 7
        // What the motes render as: glass cubes with lit edges, or soft point sprites.
        const val SHAPE_CUBES = "Cubes"
        const val SHAPE_ORBS = "Orbs"
        const val COLOR_SKY = "Sky"
        const val COLOR_CUSTOM = "Custom"
        /**
         * Default at 0 leaves the stars alone; STARS_ALWAYS and STARS_NEVER name the other two
         * positions.
         */
        val STAR_MODES = listOf("Default", "Always", "Never")
        const val STARS_ALWAYS = 1
        const val STARS_NEVER = 2
    }
}
