package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.module.setting.visibleIfSetting
import dev.delicate.render.RenderPhase
import dev.delicate.render.effect.CapsuleRenderer
import dev.delicate.render.effect.GlowSprite
import dev.delicate.util.SkyboxManager
import net.minecraft.client.renderer.state.LightmapRenderState
import org.joml.Quaternionf
import org.joml.Vector3f
import org.joml.Vector3fc
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/** Recolours the sky, the horizon, the fog and the clouds, or paints a sky of its own. */
class SkyboxModule : Module("Skybox", "Recolours the sky, the horizon, the fog and the clouds, or paints a sky of its own", ModuleCategory.RENDER, 0) {

    val group = pageSetting(SKY_GROUP, AMBIENCE_GROUP, WORLD_GROUP)

    // --- the sky colour ---

    /** A flat colour overhead. Ignored while one of the painted skies is on. */
    val skyEnabled = boolSetting("Sky", "Recolour the sky itself", default = true).visibleIfSetting(group, SKY_GROUP) { !hasPainterSky() }
    val skyColor = colorSetting("Sky Color", default = ModColor(120, 60, 200, 255)).visibleIfSetting(group, SKY_GROUP) { skyEnabled.value && !hasPainterSky() }

    /** Which sky to draw; 0 leaves the dimension's own. */
    val skybox = enumSetting("Skybox", skyboxNames, 0,
        "Leave the dimension's own sky, or wear another one. End works anywhere and is the only " +
            "one that brings its own texture; None leaves a void; Synthwave is a painted retro sky; " +
            "Gradient blends three colours with stars and aurora; Nebula is glowing gas over stars; " +
            "Image wraps a PNG from config/delicate/skybox around you"
    ).visibleIfSetting(group, SKY_GROUP)
    val topColor = colorSetting("Top", "The colour overhead", default = ModColor(10, 14, 48, 255)).visibleIfSetting(group, SKY_GROUP) { isGradient() }
    val horizonTint = colorSetting("Horizon Tint", "The colour where the sky meets the ground", default = ModColor(58, 96, 210, 255)).visibleIfSetting(group, SKY_GROUP) { isGradient() }
    val bottomColor = colorSetting("Bottom", "The colour below the horizon", default = ModColor(6, 8, 26, 255)).visibleIfSetting(group, SKY_GROUP) { isGradient() }
    val starfield = floatSetting("Starfield", "How many stars twinkle, and how bright", 0.6f, 0f, 1f).visibleIfSetting(group, SKY_GROUP) { isGradient() }
    val aurora = floatSetting("Aurora", "Curtains of light drifting above the horizon", 0.5f, 0f, 1f).visibleIfSetting(group, SKY_GROUP) { isGradient() }
    val sun = floatSetting("Sun", "How bright the striped sun burns", 1.0f, 0f, 2.5f).visibleIfSetting(group, SKY_GROUP) { isSynthwave() }
    val horizonGlow = floatSetting("Horizon Glow", "How strong the neon horizon line is", 0.55f, 0f, 1.5f).visibleIfSetting(group, SKY_GROUP) { isSynthwave() }
    /** Overall exposure of the synthwave and gradient skies. */
    val brightness = floatSetting("Brightness", "Overall exposure of the sky", 1.6f, 0.4f, 4f).visibleIfSetting(group, SKY_GROUP) { isSynthwave() || isGradient() }
    /** How fast each one moves: the grid and sun bars, or the aurora's drift. */
    val speed = floatSetting("Speed", "How fast the sky moves: the grid and sun bars, or the aurora's drift; 0 holds it still", 1.0f, 0f, 10f).visibleIfSetting(group, SKY_GROUP) { isSynthwave() || isGradient() }
    /** Which painting the nebula wears. */
    val style = enumSetting("Style", styles.map { it.name }, 0, "Each style is a different sky").visibleIfSetting(group, SKY_GROUP) { isNebula() }
    /** Which PNG to wear, re-scanned on enable and every couple of seconds while the image sky is on. */
    val image = enumSetting("Image", SkyboxManager.listSkyboxNames(), 0,
        "Which PNG in config/delicate/skybox to wear. A 2:1 panorama works best"
    ).visibleIfSetting(group, SKY_GROUP) { isImage() }
    /** How the nebula animates. */
    val animation = enumSetting("Animation", animationNames, 1, "Still freezes the sky; Warp morphs the gas aggressively").visibleIfSetting(group, SKY_GROUP) { isNebula() }
    val skySpeed = floatSetting("Sky Speed", "How fast the sky animates", 0.25f, 0f, 2f).visibleIfSetting(group, SKY_GROUP) { isNebula() && animation.value != 0 }
    /** Nebula detail, or how often the image repeats. */
    val scale = floatSetting("Scale", "Nebula detail, or how often the image repeats", 1.0f, 0.25f, 4f).visibleIfSetting(group, SKY_GROUP) { isNebula() || isImage() }
    val skyBrightness = floatSetting("Sky Brightness", "Sky brightness without changing world lighting", 1.0f, 0.1f, 3f).visibleIfSetting(group, SKY_GROUP) { isNebula() || isImage() }
    /** The vanilla clouds, switched off rather than recoloured. */
    val hideClouds = boolSetting("Hide Clouds", "Removes the vanilla clouds", default = false).visibleIfSetting(group, SKY_GROUP)

    /** Keep painting this sky over an active shader pack's own sky and clouds. */
    val overShaders = boolSetting("Over Shaders",
        "With an Iris shader pack on, paint this sky over the pack's own sky and its clouds",
        default = true
    ).visibleIfSetting(group, SKY_GROUP)

    // --- ambience: the colour the light takes on ---

    /** Lean the world's light onto the ambience colour - see tintLightmap. */
    val worldTint = boolSetting("World Tint", "Bathes the world's light in the ambience colour", default = true).visibleIfSetting(group, AMBIENCE_GROUP)
    val tintStrength = floatSetting("Tint Strength", "How far the light leans toward the colour", 0.5f, 0.05f, 1.0f).visibleIfSetting(group, AMBIENCE_GROUP) { worldTint.value }

    /** Cubes or orbs of light drifting through the air around the player. */
    val motes = boolSetting("Motes",
        "Glass cubes or soft orbs of light drifting through the air around you", default = true
    ).visibleIfSetting(group, AMBIENCE_GROUP)
    /** Glass cubes that turn as they drift, or soft orbs. */
    val moteShape = enumSetting("Mote Shape", listOf(MOTE_SHAPE_CUBES, MOTE_SHAPE_ORBS), 0,
        "Cubes: slowly turning glass with lit edges. Orbs: soft points of light"
    ).visibleIfSetting(group, AMBIENCE_GROUP) { motes.value }
    val moteCount = intSetting("Mote Count", "How many hang in the air at once", 60, 5, 300).visibleIfSetting(group, AMBIENCE_GROUP) { motes.value }
    val moteRange = floatSetting("Mote Range", "How far out from you they drift", 14f, 4f, 40f).visibleIfSetting(group, AMBIENCE_GROUP) { motes.value }
    val moteSize = floatSetting("Mote Size", "How large each one is, in blocks", 0.10f, 0.02f, 0.4f).visibleIfSetting(group, AMBIENCE_GROUP) { motes.value }
    val moteSpeed = floatSetting("Mote Speed", "How quickly they rise, wander and turn", 1.0f, 0f, 4f).visibleIfSetting(group, AMBIENCE_GROUP) { motes.value }

    /**
     * The colour the ambience takes on, shared by the motes above and the light tint here.
     * Sky follows the gradient's horizon.
     */
    val ambienceColor = enumSetting("Ambience Color", listOf(AMBIENCE_SKY, AMBIENCE_CUSTOM), 0,
        "Sky takes the gradient's horizon when Gradient is on"
    ).visibleIfSetting(group, AMBIENCE_GROUP) { motes.value || worldTint.value }
    /**
     * This is shown only while Custom is chosen; otherwise the colour follows the sky.
     */
    val ambienceTint = colorSetting("Ambience Tint", default = ModColor(90, 150, 255, 220)).visibleIfSetting(group, AMBIENCE_GROUP) { (motes.value || worldTint.value) && ambienceColor.selected == AMBIENCE_CUSTOM }

    /** The distance fog takes the gradient's horizon, so the world fades into the sky. */
    val matchFog = boolSetting("Match Fog",
        "With Gradient on, the distance fog takes its horizon colour so the world fades into the sky",
        default = true
    ).visibleIfSetting(group, AMBIENCE_GROUP)

    // --- the rest of the world ---
    /** Sunset and sunrise. */
    val horizon = boolSetting("Horizon", "Recolour sunrise and sunset", default = false).visibleIfSetting(group, WORLD_GROUP)
    val horizonColor = colorSetting("Horizon Color", default = ModColor(255, 120, 40, 255)).visibleIfSetting(group, WORLD_GROUP) { horizon.value }

    /** Whether the stars follow daylight, stay lit through it, or never show. */
    val stars = enumSetting("Stars", starModes, 0,
        "Daylight normally fades the stars out entirely. Always keeps them lit through it"
    ).visibleIfSetting(group, WORLD_GROUP)
    val starStrength = floatSetting("Star Strength", "How bright the forced stars burn", 0.6f, 0.05f, 1f).visibleIfSetting(group, WORLD_GROUP) { stars.value == STARS_ALWAYS }

    val fog = boolSetting("Fog", "Recolour the distance fog", default = false).visibleIfSetting(group, WORLD_GROUP)
    val fogColor = colorSetting("Fog Color", default = ModColor(60, 30, 120, 255)).visibleIfSetting(group, WORLD_GROUP) { fog.value }
    val clouds = boolSetting("Clouds", "Recolour the clouds", default = false).visibleIfSetting(group, WORLD_GROUP)
    val cloudColor = colorSetting("Cloud Color", default = ModColor(255, 255, 255, 255)).visibleIfSetting(group, WORLD_GROUP) { clouds.value }

    /** Keep the dark disc vanilla draws under the world; off lets the sky colour run all the way down. */
    val voidDisc = boolSetting("Void Disc",
        "Keep the dark disc vanilla draws under the world. Off lets the sky colour run all the way down",
        default = true
    ).visibleIfSetting(group, WORLD_GROUP)

    /** When the image list was last re-scanned. */
    private var lastResetMillis: Long = 0

    /** Re-scans the skybox folder for images. */
    private fun resetSkyState() {
        lastResetMillis = System.currentTimeMillis()
        image.setOptions(SkyboxManager.listSkyboxNames())
    }

    private val moteSystem = MoteSystem()
    private val orbs = GlowSprite()
    private val cubes = CapsuleRenderer()
    // Scratch quaternion reused for every cube's rotation.
    private val rotation = Quaternionf()

    override fun onEnable() {
        // Each enable starts with an empty field, refilled on the next update.
        moteSystem.clear()
        resetSkyState()
        EventBus.register<MinecraftStopEvent>(this) { event ->
            // Re-scan the image folder every couple of seconds while the image sky is on.
            if (isImage() && System.currentTimeMillis() - lastResetMillis > IMAGE_RESET_DELAY_MS) {
                resetSkyState()
            }

            // With no player, nothing moves and the existing motes are kept.
            val player = event.client.player ?: return@register
            if (!motes.value) {
                // Clearing here means turning motes back on starts a fresh fill with random ages.
                moteSystem.clear()
                return@register
            }
            moteSystem.update(
                player.x, player.y, player.z,
                moteCount.value,
                moteRange.value.toDouble(),
                moteSpeed.value.toDouble(),
            )
        }
        EventBus.register<WorldRenderEvent>(this) { event ->
            if (event.pipeline !== RenderPhase.END_MAIN || !motes.value || moteSystem.isEmpty) return@register
            val useCubes = moteShape.selected == MOTE_SHAPE_CUBES
            if (useCubes) { if (!CapsuleRenderer.isAvailable()) return@register } else if (!GlowSprite.isSupported) return@register

            val camera = event.context.gameRenderer().mainCamera().position()
            val delta = mc.deltaTracker.getGameTimeDeltaPartialTick(false).toDouble()
            if (useCubes) cubes.beginCapsules(camera.x, camera.y, camera.z) else orbs.beginSprites(camera.x, camera.y, camera.z)

            val tint = ambienceTintColor()
            moteSystem.forEachMote(delta) { index, x, y, z, opacity, variation ->
                val alpha = (tint.alpha * opacity).toInt().coerceIn(0, 255)
                // Motes with alpha of 1 or less are skipped rather than drawn invisibly.
                if (alpha <= 1) return@forEachMote
                // lightenColor returns RGB only, so the alpha is placed in the top byte here.
                val color = (alpha shl 24) or lightenColor(tint, variation)
                // Size varies per mote with its variation.
                val size = moteSize.value * (0.7f + 0.6f * variation)
                if (useCubes) {
                    moteSystem.rotateMote(index, delta, moteSpeed.value, rotation)
                    cubes.addCapsule(x, y, z, size, rotation, color)
                } else {
                    orbs.addPoint(x, y, z, size, color)
                }
            }
            val nodes = event.context.submitNodeCollector()
            val stack = event.context.poseStack()
            if (useCubes) cubes.submit(nodes, stack, true) else orbs.submit(nodes, stack, true)
        }
    }

    override fun onDisable() {
        // Disabling drops the motes and clears the loaded skybox image.
        moteSystem.clear()
        SkyboxManager.clearSkybox()
    }

    /**
     * Leans the lightmap's sky light, block light and ambient colours toward the ambience colour,
     * keeping the brightness of each.
     */
    fun tintLightmap(state: LightmapRenderState) {
        if (!worldTint.value) return
        val tint = ambienceTintColor()
        val strength = tintStrength.value
        state.skyLightColor = tintVector(state.skyLightColor, tint, strength)
        state.blockLightTint = tintVector(state.blockLightTint, tint, strength)
        state.ambientColor = tintVector(state.ambientColor, tint, strength)
    }

    /** Scales the tint to the colour's brightest component, then blends toward it by strength. */
    private fun tintVector(color: Vector3fc, tint: ModColor, strength: Float): Vector3f {
        // The target's brightest channel equals this peak, so at strength 1 the brightness is kept
        // and only the hue changes.
        val peak = maxOf(color.x(), maxOf(color.y(), color.z()))
        // The divisor is the tint's brightest channel as a fraction, floored at 1/255 so a black
        // tint cannot divide by zero. With color (0.8, 0.6, 0.4) and tint (90, 150, 255): peak 0.8
        // and scale 0.8, so the target is (0.282, 0.471, 0.8). At strength 0.5 the result is
        // (0.541, 0.535, 0.6).
        val scale = peak / (maxOf(tint.red, tint.green, tint.blue, 1) / 255.0f)
        return Vector3f(
            color.x() + (tint.red / 255.0f * scale - color.x()) * strength,
            color.y() + (tint.green / 255.0f * scale - color.y()) * strength,
            color.z() + (tint.blue / 255.0f * scale - color.z()) * strength,
        )
    }

    /**
     * Any painted sky overrides the flat colour; null leaves vanilla's own.
     */
    fun getSkyColorArgb(): Int? =
        if (skyEnabled.value && !hasPainterSky()) skyColor.computeColor().argb else null

    fun getHorizonColorArgb(): Int? =
        if (horizon.value) horizonColor.computeColor().argb else null

    /**
     * An explicit fog colour wins over matching the gradient's horizon.
     */
    fun getFogColorArgb(): Int? =
        when {
            fog.value -> fogColor.computeColor().argb
            // With the gradient sky, the fog can take its horizon colour.
            isGradient() && matchFog.value -> horizonTint.computeColor().argb
            else -> null
        }

    fun getCloudColorArgb(): Int? =
        if (clouds.value) cloudColor.computeColor().argb else null

    /** null leaves vanilla's star fading alone. */
    fun getStarAlpha(): Float? =
        when (stars.value) {
            // Always returns the chosen strength, Never forces 0, and Default returns null.
            STARS_ALWAYS -> starStrength.value
            STARS_NEVER -> 0f
            else -> null
        }

    /**
     * Index 0 maps to null, which leaves the dimension's own sky.
     */
    fun getSkyboxId(): Int? = skybox.value.takeIf { it != 0 }
    fun isSynthwave(): Boolean = skybox.value == SKYBOX_SYNTHWAVE
    fun isGradient(): Boolean = skybox.value == SKYBOX_GRADIENT
    fun isNebula(): Boolean = skybox.value == SKYBOX_NEBULA
    fun isImage(): Boolean = skybox.value == SKYBOX_IMAGE
    /** Whether the nebula or image sky is active. */
    fun isTexturedSky(): Boolean = isEnabled && (isNebula() || isImage())
    /** Whether the image sky is both chosen and the module on. */
    fun isImageSkyActive(): Boolean = isEnabled && isImage()
    /**
     * The index is clamped so an out-of-range stored value still picks a style.
     */
    fun getSelectedStyle(): SkyStyle = styles[style.value.coerceIn(0, styles.lastIndex)]

    fun isHideCloudsActive(): Boolean = isEnabled && hideClouds.value
    /** See the Over Shaders setting. */
    val isOverShadersActive: Boolean get() = isEnabled && overShaders.value
    fun isSynthwaveActive(): Boolean = isEnabled && isSynthwave()
    fun isGradientActive(): Boolean = isEnabled && isGradient()

    /** Any sky the module paints itself. They are mutually exclusive: the dropdown picks one, and
     *  the flat colour is only ever reached by choosing none of them. */
    private fun hasPainterSky(): Boolean = isSynthwave() || isGradient() || isNebula() || isImage()

    /**
     * The colour the ambience takes on. Follows the gradient's horizon, with the custom tint's
     * alpha, unless Custom is chosen or the gradient is off.
     */
    private fun ambienceTintColor(): ModColor =
        if (ambienceColor.selected == AMBIENCE_CUSTOM || !isGradient()) {
            ambienceTint.computeColor()
        } else {
            val sky = horizonTint.computeColor()
            // The horizon supplies the RGB, but alpha still comes from Ambience Tint, so mote
            // opacity keeps following that setting.
            ModColor(sky.red, sky.green, sky.blue, ambienceTint.computeColor().alpha)
        }

    /** Lifts the colour towards white, more for a higher variation; returns RGB without alpha. */
    private fun lightenColor(tint: ModColor, variation: Float): Int {
        // Lift runs from 0.05 to 0.35, and no channel can pass 255. Red 90 at variation 1 becomes
        // 90 + 165 × 0.35 = 147.
        val lift = 0.05f + 0.3f * variation
        val red = (tint.red + (255 - tint.red) * lift).toInt()
        val green = (tint.green + (255 - tint.green) * lift).toInt()
        val blue = (tint.blue + (255 - tint.blue) * lift).toInt()
        return (red shl 16) or (green shl 8) or blue
    }

    /**
     * The live motes, kept in parallel arrays: they rise, wander, fade in and out, and respawn
     * around the player when their life ends or they stray too far.
     */
    private class MoteSystem {
        private var count = 0
        private var posX = DoubleArray(0)
        private var posY = DoubleArray(0)
        private var posZ = DoubleArray(0)
        private var prevX = DoubleArray(0)
        private var prevY = DoubleArray(0)
        private var prevZ = DoubleArray(0)
        private var speed = DoubleArray(0)
        private var phase = DoubleArray(0)
        private var age = IntArray(0)
        private var lifetime = IntArray(0)
        private val random = Random(System.nanoTime())

        val isEmpty: Boolean get() = count == 0

        fun clear() { count = 0 }

        fun update(playerX: Double, playerY: Double, playerZ: Double, maxCount: Int, range: Double, motionScale: Double) {
            // The arrays only grow. Lowering the count just ignores the tail, and raising it again
            // respawns those slots.
            ensureCapacity(maxCount)
            if (count < maxCount) {
                // New slots get random ages so the fill does not fade in all at once.
                for (i in count until maxCount) spawnMote(i, playerX, playerY, playerZ, range, randomAge = true)
                count = maxCount
            }
            count = maxCount
            for (i in 0 until count) {
                // The previous position is saved before moving, so forEachMote interpolates
                // between the last tick and this one.
                prevX[i] = posX[i]
                prevY[i] = posY[i]
                prevZ[i] = posZ[i]
                // A sine per horizontal axis at different rates and offsets, so it wanders
                // rather than circling.
                val angle = age[i] * 0.05 + phase[i]
                // At 0.05 rad per tick, x repeats about every 126 ticks. Z runs at 0.73 of that
                // rate with a 1.7 offset, so the two never line up into a circle.
                posX[i] += sin(angle) * WANDER_AMPLITUDE * motionScale
                posZ[i] += sin(angle * 0.73 + 1.7) * WANDER_AMPLITUDE * motionScale
                // Rise is 0.004 to 0.016 blocks per tick at Mote Speed 1, so roughly 0.56 to 5.7
                // blocks over a lifetime.
                posY[i] += speed[i] * motionScale
                age[i]++

                // Respawned when it has lived its life, or has drifted too far from the player.
                val dx = posX[i] - playerX
                val dz = posZ[i] - playerZ
                // The horizontal limit is range² × 1.7, a radius of about 1.30 × range (about
                // 18.25 blocks at range 14). A spawn near a corner of the square, up to about 1.41
                // × range out, lies past it and is re-rolled on its next update. Vertically, only
                // rising more than range above the player is checked.
                if (age[i] >= lifetime[i] || dx * dx + dz * dz > range * range * 1.7 || posY[i] - playerY > range) {
                    spawnMote(i, playerX, playerY, playerZ, range, randomAge = false)
                }
            }
        }

        /** Hands each mote's interpolated position, opacity and a fixed per-mote variation to action. */
        fun forEachMote(delta: Double, action: (Int, Double, Double, Double, Float, Float) -> Unit) {
            for (i in 0 until count) {
                // Age is an Int divided by a Float, so this is real division. With lifetime 200
                // and age 185, fadeOut is 15 / 30 = 0.5; fadeIn reaches 1 after 30 ticks.
                val fadeIn = (age[i] / FADE_TICKS).coerceAtMost(1.0f)
                val fadeOut = ((lifetime[i] - age[i]) / FADE_TICKS).coerceIn(0.0f, 1.0f)
                // Twinkle swings between 0.5 and 1.0.
                val twinkle = 0.75f + 0.25f * sin(age[i] * 0.21 + phase[i] * 3.0).toFloat()
                // Phase is drawn from [0, 2π), so variation lies in [0, 1). It stays fixed for a
                // mote's whole life because phase only changes on respawn.
                val variation = ((phase[i] / (2 * Math.PI)) % 1.0).toFloat()
                action(i,
                    prevX[i] + (posX[i] - prevX[i]) * delta,
                    prevY[i] + (posY[i] - prevY[i]) * delta,
                    prevZ[i] + (posZ[i] - prevZ[i]) * delta,
                    fadeIn * fadeOut * twinkle,
                    variation,
                )
            }
        }

        /** Turns one mote, between ticks. Each gets its own axis drawn from its phase, so none spin in step. */
        fun rotateMote(index: Int, delta: Double, speed: Float, into: Quaternionf) {
            val phase = phase[index]
            // The axis's middle component stays between 0.2 and 1.0, so the axis is never
            // zero-length. At speed 1 a full turn takes about 2π / 0.035 ≈ 180 ticks.
            into.rotationAxis(
                (((age[index] + delta) * SPIN_RATE * speed) + phase).toFloat(),
                sin(phase * 1.7).toFloat(),
                (0.6 + 0.4 * cos(phase * 2.3)).toFloat(),
                sin(phase * 3.1 + 1.0).toFloat(),
            )
        }

        private fun spawnMote(index: Int, playerX: Double, playerY: Double, playerZ: Double, range: Double, randomAge: Boolean) {
            // Scattered around the player horizontally, starting from a little below them.
            posX[index] = playerX + (random.nextDouble() * 2 - 1) * range
            posZ[index] = playerZ + (random.nextDouble() * 2 - 1) * range
            // Height starts 1.5 below the player and goes up to 0.6 × range above that, e.g. up to
            // +6.9 at range 14.
            posY[index] = playerY - 1.5 + random.nextDouble() * range * 0.6
            // Previous equals current on spawn, so interpolation does not slide the mote from
            // where it used to be.
            prevX[index] = posX[index]
            prevY[index] = posY[index]
            prevZ[index] = posZ[index]
            speed[index] = 0.004 + random.nextDouble() * 0.012
            phase[index] = random.nextDouble() * 2 * Math.PI
            // Lifetime is 140 to 359 ticks.
            lifetime[index] = 140 + random.nextInt(220)
            // Freshly filled motes get a random age so they don't all fade in step.
            age[index] = if (randomAge) random.nextInt(lifetime[index]) else 0
        }

        private fun ensureCapacity(needed: Int) {
            // copyOf pads new slots with zeros, but each is filled by spawnMote before count
            // covers it.
            if (posX.size >= needed) return
            posX = posX.copyOf(needed)
            posY = posY.copyOf(needed)
            posZ = posZ.copyOf(needed)
            prevX = prevX.copyOf(needed)
            prevY = prevY.copyOf(needed)
            prevZ = prevZ.copyOf(needed)
            speed = speed.copyOf(needed)
            phase = phase.copyOf(needed)
            age = age.copyOf(needed)
            lifetime = lifetime.copyOf(needed)
        }

        private companion object {
            /** Horizontal drift per tick, in blocks at full sway. */
            const val WANDER_AMPLITUDE = 0.012
            /** How long fading in and out takes, in ticks. */
            const val FADE_TICKS = 30f
            /** Radians of spin per tick at speed 1. */
            const val SPIN_RATE = 0.035
        }
    }

    /** A style the nebula sky can wear. */
    class SkyStyle(val name: String, val red: Float, val green: Float, val blue: Float, val pulseRate: Float, val driftSpeed: Float, val spinSpeed: Float, val index: Int, val intensity: Float)

    private companion object {
        /** How often, in milliseconds, the image list is re-scanned while the image sky is on. */
        const val IMAGE_RESET_DELAY_MS = 2000L

        const val SKY_GROUP = "Sky"
        const val AMBIENCE_GROUP = "Ambience"
        const val WORLD_GROUP = "World"

        /**
         * These must match positions in skyboxNames: Synthwave 4, Gradient 5, Nebula 6, Image 7.
         */
        const val SKYBOX_DEFAULT = 0
        const val SKYBOX_SYNTHWAVE = 4
        const val SKYBOX_GRADIENT = 5
        const val SKYBOX_NEBULA = 6
        const val SKYBOX_IMAGE = 7

        /**
         * Mote shape and ambience choices are compared by name through allowNamed, so these
         * strings must match the option lists.
         */
        const val MOTE_SHAPE_CUBES = "Cubes"
        const val MOTE_SHAPE_ORBS = "Orbs"
        const val AMBIENCE_SKY = "Sky"
        const val AMBIENCE_CUSTOM = "Custom"

        /**
         * These must match positions in starModes.
         */
        const val STARS_ALWAYS = 1
        const val STARS_NEVER = 2

        /**
         * Style is chosen by list position, and each index field equals its position here.
         */
        val styles: List<SkyStyle> = listOf(
            SkyStyle("Nebula", 0.051f, 0.651f, 0.902f, 0.010f, 0.025f, 0.060f, 0, 1.00f),
            SkyStyle("Abyss", 0.25f, 0.62f, 1.00f, 0.004f, 0.020f, 0.070f, 1, 1.20f),
            SkyStyle("Blossom", 1.00f, 0.72f, 0.87f, 0.100f, 0.045f, 0.075f, 2, 0.30f),
            SkyStyle("Toxic", 0.00f, 1.00f, 0.55f, 0.000f, 0.045f, 0.028f, 3, 0.80f),
            SkyStyle("Inferno", 1.00f, 0.42f, 0.10f, 0.060f, 0.012f, 0.003f, 4, 0.40f),
            SkyStyle("Violet", 0.66f, 0.38f, 1.00f, 0.030f, 0.012f, 0.065f, 5, 1.00f),
            SkyStyle("Gilded", 1.00f, 0.76f, 0.28f, 0.050f, 0.028f, 0.005f, 6, 0.60f),
            SkyStyle("Frost", 0.78f, 0.90f, 1.00f, 0.020f, 0.050f, 0.090f, 7, 1.30f),
            SkyStyle("Void", 0.45f, 0.20f, 0.68f, 0.006f, 0.003f, 0.014f, 8, 1.50f),
        )
        /**
         * Index 0, Still, hides Sky Speed.
         */
        val animationNames: List<String> = listOf("Still", "Drift", "Spin", "Pulse", "Warp")
        val skyboxNames: List<String> = listOf("Default", "Overworld", "End", "None", "Synthwave", "Gradient", "Nebula", "Image")
        val starModes: List<String> = listOf("Default", "Always", "Never")
    }
}
