package dev.delicate.module.modules.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.visibleIf
import net.minecraft.client.multiplayer.ClientLevel

/**
 * Overrides the time of day and the weather shown on the client. The time is
 * provided through [adjustTime]; the weather is applied on every client tick.
 */
class TimeChanger : Module(
    "TimeChanger",
    "Choose the time of day and the weather your client shows",
    ModuleCategory.RENDER,
) {

    private val time = intSetting("Time", "Time of day in ticks: 0 sunrise, 6000 noon, 12000 sunset, 18000 midnight", 6000, 0, 23999)
    private val cycle = boolSetting("Cycle", "Let the time run on from Time instead of holding it", false)
    private val speed = floatSetting("Speed", "How fast the cycled time runs, as a multiple of normal", 1.0f, 0.1f, 50.0f)
        .visibleIf { cycle.value }
    private val keepMoon = boolSetting("Keep Moon", "Keep the real day count, so the moon phase stays the server's", true)
    private val weather = enumSetting(
        "Weather",
        listOf("Server", "Clear", "Rain", "Thunder"),
        0,
        "The weather your client shows; the server's carries on underneath",
    )

    override fun onEnable() {
        // The cycle starts running from Time at the moment of enabling.
        lastMillis = System.currentTimeMillis()
        lastTime = time.value
        EventBus.register<MinecraftTickEvent>(this) { onTick(it) }
    }

    override fun onDisable() {
        // With no level loaded, the saved weather is not put back.
        mc.level?.let { restoreWeather(it) }
    }

    /**
     * Rain and thunder levels last written by [applyWeather] (NaN when nothing
     * is overridden), and the levels to put back when the override ends.
     */
    private var appliedRain = Float.NaN
    private var appliedThunder = Float.NaN
    private var savedRain = 0f
    private var savedThunder = 0f
    private fun applyWeather(level: ClientLevel) {
        // Read before this tick's override is written, so a change from outside shows up as a
        // mismatch with the applied level.
        val rain0 = level.getRainLevel(1f)
        val thunder0 = level.getThunderLevel(1f)
        // A level that differs from the one last applied was changed from outside,
        // so it becomes the state restored when weather goes back to server.
        if (rain0 != appliedRain) savedRain = rain0
        if (thunder0 != appliedThunder) savedThunder = thunder0

        val (rain, thunder) = when (weather.value) {
            1 -> 0f to 0f
            2 -> 1f to 0f
            3 -> 1f to 1f
            else -> { // Server
                // restoreWeather returns at once when nothing is applied, so Server costs nothing
                // per tick.
                restoreWeather(level)
                return
            }
        }
        level.setRainLevel(rain)
        level.setThunderLevel(thunder)
        appliedRain = rain
        appliedThunder = thunder
    }

    private fun restoreWeather(level: ClientLevel) {
        if (appliedRain.isNaN()) return
        level.setRainLevel(savedRain)
        level.setThunderLevel(savedThunder)
        appliedRain = Float.NaN
        appliedThunder = Float.NaN
    }

    private var lastMillis = 0L
    private var lastTime = -1

    fun adjustTime(real: Long): Long {
        if (!isEnabled) return real

        // Re-anchor the cycle clock when the wanted time changes so the new value
        // takes effect immediately instead of being skipped past.
        if (lastTime != time.value) {
            lastTime = time.value
            lastMillis = System.currentTimeMillis()
        }

        var t = time.value.toLong()
        if (cycle.value) {
            // Elapsed real time becomes ticks: 1000 ms at Speed 2 gives 1000 * 2 / 50 = 40 ticks,
            // added to Time and wrapped at 24000.
            val ticks = ((System.currentTimeMillis() - lastMillis) * speed.value / MILLIS_PER_TICK).toLong()
            t = (t + ticks) % DAY_LENGTH
        }

        // floorDiv rounds down even for a negative real time. With real 50000 and Time 6000, day
        // is 2 and the result is 54000; without Keep Moon it is 6000.
        val day = if (keepMoon.value) Math.floorDiv(real, DAY_LENGTH) else 0L
        return day * DAY_LENGTH + t
    }

    private fun onTick(event: MinecraftTickEvent) {
        event.client.level?.let { level -> applyWeather(level) }
    }

    companion object {
        private const val DAY_LENGTH = 24000L
        private const val MILLIS_PER_TICK = 50.0f

        @JvmStatic
        @Volatile
        var state: Any? = null
    }
}
