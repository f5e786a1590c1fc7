/*
 * Produces a disguised player position for the HUD, or null when it should be hidden.
 * getSpoofedPosition picks the feet position or the freecam camera position. It hides the result
 * while a range-limit window is open and the position is outside a radius. Otherwise it may shift
 * X and Z by random offsets. onTick and trackPlayerAndLevel share the last player, level and
 * position, reopening the window after a jump or a new player or level. setup must run first, or
 * the raw position comes back unchanged.
 */
package dev.delicate.hud

import dev.delicate.DelicateMod
import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.FreecamModule
import dev.delicate.module.setting.BooleanSetting
import dev.delicate.module.setting.IntSetting
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.random.Random

object HudPositionOffset {
    private val renderModule: FreecamModule? by lazy {
        ModuleRegistry.findModuleByClass(FreecamModule::class.java)
    }

    private var settings: PositionSettings? = null
    private var lastPlayer: LocalPlayer? = null
    private var lastLevel: ClientLevel? = null
    private var lastPosition: Vec3? = null
    private var offsetExpiry = 0L
    private var offsetX = 0
    private var offsetZ = 0
    private var offsetInitialized = false

    private const val RESET_DISTANCE = 100.0
    private const val NETHER_DISTANCE_SCALE = 8.0
    private const val MILLIS_PER_SECOND_D = 1000.0
    private const val MILLIS_PER_SECOND = 1000L
    private const val MIN_OFFSET = 100_000
    private const val MAX_OFFSET = 1_000_000
    private const val OFFSET_MULTIPLIER = 8
    private const val WRAP_LIMIT = 29_999_984.0

    private class PositionSettings(
        val limitRange: BooleanSetting,
        val expiryDelay: IntSetting,
        val rangeRadius: IntSetting,
        val applyOffset: BooleanSetting,
        val useRenderPosition: BooleanSetting,
    )

    fun setup(
        limitRange: BooleanSetting,
        expiryDelay: IntSetting,
        rangeRadius: IntSetting,
        applyOffset: BooleanSetting,
        useRenderPosition: BooleanSetting,
    ) {
        settings = PositionSettings(
            limitRange = limitRange,
            expiryDelay = expiryDelay,
            rangeRadius = rangeRadius,
            applyOffset = applyOffset,
            useRenderPosition = useRenderPosition,
        )
        /**
         * Clearing the flag makes the next getSpoofedPosition call draw fresh offsets after the
         * apply setting changes.
         */
        applyOffset.addListener(::resetInitialized)
        EventBus.register<MinecraftTickEvent>(priority = 0) { onTick() }
    }

    fun getSpoofedPosition(): Vec3? {
        val player = DelicateMod.mc.player ?: return null
        val level = DelicateMod.mc.level ?: return null

        trackPlayerAndLevel(player, level)

        val settings = settings ?: return player.position()
        val basePosition = if (settings.useRenderPosition.value) getRenderOffset(player) ?: player.position() else player.position()

        // For expiryDelay seconds after each resetExpiry, positions outside the radius give null.
        // After that the range check is skipped.
        if (settings.limitRange.value && System.currentTimeMillis() < offsetExpiry) {
            if (!isWithinRadius(basePosition, level, settings)) {
                return null
            }
        }

        if (!settings.applyOffset.value) return basePosition

        if (!offsetInitialized) {
            randomizeOffsets()
        }

        // Offsets are multiples of 8, so the Nether share is a whole number. For example, 800000
        // becomes 100000, matching the 8:1 Nether scale.
        val scale = if (level.dimension() == Level.NETHER) 0.125 else 1.0
        val x = wrapCoordinate(basePosition.x, offsetX * scale)
        val z = wrapCoordinate(basePosition.z, offsetZ * scale)
        return Vec3(x, basePosition.y, z)
    }

    /**
     * Runs every client tick once setup has registered it. Clearing the tracked state when there
     * is no world makes the next world count as new.
     */
    private fun onTick() {
        val player = DelicateMod.mc.player
        val level = DelicateMod.mc.level
        if (player == null || level == null) {
            lastPlayer = null
            lastLevel = null
            lastPosition = null
            return
        }

        trackPlayerAndLevel(player, level)

        val currentPosition = player.position()
        val lastPos = lastPosition
        // A move of at least 100 blocks in one tick reopens the window, as after a teleport.
        // Squared lengths avoid a square root.
        if (lastPos != null && lastPos.distanceToSqr(currentPosition) >= RESET_DISTANCE * RESET_DISTANCE) {
            resetExpiry()
        }
        lastPosition = currentPosition
    }

    private fun trackPlayerAndLevel(player: LocalPlayer, level: ClientLevel) {
        // Uses reference identity, so a new player or level object reopens the window even at the
        // same spot.
        if (player !== lastPlayer || level !== lastLevel) {
            lastPlayer = player
            lastLevel = level
            lastPosition = player.position()
            resetExpiry()
        }
    }

    private fun resetExpiry() {
        val settings = settings ?: return
        offsetExpiry = System.currentTimeMillis() + settings.expiryDelay.value * MILLIS_PER_SECOND
    }

    private fun isWithinRadius(vec: Vec3, level: Level, settings: PositionSettings): Boolean {
        // The radius setting is in thousands of blocks, so 5 means 5000. Zero or below always
        // counts as outside.
        val radius = settings.rangeRadius.value * MILLIS_PER_SECOND_D
        if (radius <= 0) return false

        // Nether coordinates are scaled to Overworld distance. For example, x = 700 counts as
        // 5600, which is outside a radius of 5000.
        val factor = if (level.dimension() == Level.NETHER) NETHER_DISTANCE_SCALE else 1.0
        val x = vec.x * factor
        val z = vec.z * factor
        val dist = x * x + z * z
        return dist <= radius * radius
    }

    /**
     * Returns null unless freecam is on and active. Otherwise it uses the camera position at
     * partial tick 1, with eye height taken off the camera Y to match feet height.
     */
    private fun getRenderOffset(player: LocalPlayer): Vec3? {
        val freecam = renderModule ?: return null
        if (!freecam.isEnabled || !freecam.isActive) return null

        val x = freecam.interpolatedX(1f)
        val y = freecam.interpolatedEyeY(1f) - player.eyeHeight
        val z = freecam.interpolatedZ(1f)
        return Vec3(x, y, z)
    }

    private fun randomizeOffsets() {
        offsetX = randomOffset()
        offsetZ = randomOffset()
        offsetInitialized = true
    }

    // Random offset that is a multiple of 8, with a random sign.
    private fun randomOffset(): Int {
        // nextInt(12500, 125001) * 8 gives a value from 100000 to 1000000 in steps of 8.
        val magnitude = Random.nextInt(MIN_OFFSET / 8, MAX_OFFSET / 8 + 1) * OFFSET_MULTIPLIER
        return if (Random.nextBoolean()) magnitude else -magnitude
    }

    // Subtracts the offset instead when adding it would pass the coordinate limit.
    private fun wrapCoordinate(base: Double, offset: Double): Double {
        // For example, base 29,900,000 with offset 200,000 would exceed the limit, so this yields
        // 29,700,000.
        return if (abs(base + offset) > WRAP_LIMIT) {
            base - offset
        } else {
            base + offset
        }
    }

    private fun resetInitialized() {
        offsetInitialized = false
    }
}
