/*
 * Expands {key} tokens in HUD text into live game values. expand finds each token with a regex,
 * looks up its key in an ordered table of providers, and calls that provider on every match, so
 * values are read fresh on each call. A provider returns null when the player, level or data it
 * needs is absent, and expand shows that as "-"; unknown keys are left as typed. keyList lists
 * every key in table order, and coordinates are read from HudPositionOffset rather than from the
 * player directly.
 */
package dev.delicate.hud

import dev.delicate.DelicateMod
import dev.delicate.util.TpsTracker
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

object HudPlaceholders {

    /**
     * Only lowercase letters and underscores match, so tokens such as {FPS} or {x1} stay as
     * literal text.
     */
    private val placeholderPattern = Regex("\\{([a-z_]+)}")
    private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * Coordinate providers return this when a player exists but HudPositionOffset gives no
     * position, which keeps it distinct from the "-" shown for null.
     */
    private const val UNKNOWN = "?"
    private const val NETHER_SCALE = 8.0
    private const val TICKS_PER_SECOND = 20.0
    private const val DAY_LENGTH = 24000L

    private val mc get() = DelicateMod.mc

    /**
     * linkedMapOf keeps insertion order, which fixes the order of keys in keyList.
     */
    private val placeholders: Map<String, () -> String?> = linkedMapOf(
        "name" to HudPlaceholders::getPlayerName,
        "fps" to HudPlaceholders::fps,
        "ping" to HudPlaceholders::ping,
        "tps" to HudPlaceholders::tps,
        "server" to HudPlaceholders::serverAddress,
        "players" to HudPlaceholders::playerCount,
        "x" to HudPlaceholders::posX,
        "y" to HudPlaceholders::posY,
        "z" to HudPlaceholders::posZ,
        "nx" to HudPlaceholders::netherX,
        "nz" to HudPlaceholders::netherZ,
        "dimension" to HudPlaceholders::dimension,
        "biome" to HudPlaceholders::biome,
        "speed" to HudPlaceholders::speed,
        "health" to HudPlaceholders::health,
        "food" to HudPlaceholders::hunger,
        "totems" to HudPlaceholders::totems,
        "crystals" to HudPlaceholders::endCrystals,
        "gapples" to HudPlaceholders::goldenApples,
        "obsidian" to HudPlaceholders::obsidian,
        "xp" to HudPlaceholders::xpBottles,
        "time" to HudPlaceholders::clockTime,
        "day" to HudPlaceholders::day,
    )

    /**
     * For example, the first two entries produce the prefix "{name} {fps}".
     */
    val keyList: String = placeholders.keys.joinToString(" ") { "{" + it + "}" }

    fun expand(text: String): String {
        // Text without any brace skips the regex pass entirely.
        if ('{' !in text) return text
        return placeholderPattern.replace(text) { match ->
            val provider = placeholders[match.groupValues[1]] ?: return@replace match.value
            provider() ?: "-"
        }
    }

    private fun fps() = mc.fps.toString()

    private fun ping() = getPingMillis()?.toString()

    /**
     * Stays null until TpsTracker has samples, so the HUD shows "-" instead of a made-up rate;
     * "%.1f" uses the default locale, so the decimal separator can vary.
     */
    private fun tps() = if (TpsTracker.hasTpsSamples()) "%.1f".format(TpsTracker.getTps()) else null

    private fun serverAddress(): String {
        val entry = mc.currentServer
        // A missing server entry is reported as "singleplayer", not null.
        return entry?.ip ?: "singleplayer"
    }

    private fun playerCount() = mc.connection?.onlinePlayers?.size?.toString()

    private fun posX() = formatCoord { it.x }

    private fun posY() = formatCoord { it.y }

    private fun posZ() = formatCoord { it.z }

    private fun netherX() = formatScaledCoord { it.x }

    private fun netherZ() = formatScaledCoord { it.z }

    private fun dimension() = getDimensionName()

    private fun biome() = getBiomeName()

    private fun speed() = getSpeed()

    private fun health(): String? {
        val player = mc.player ?: return null
        // Absorption is counted as well: 14.0 health plus 4.0 absorption rounds to "18".
        return (player.health + player.absorptionAmount).roundToInt().toString()
    }

    private fun hunger() = mc.player?.foodData?.foodLevel?.toString()

    private fun totems() = countItem(Items.TOTEM_OF_UNDYING)

    private fun endCrystals() = countItem(Items.END_CRYSTAL)

    private fun goldenApples() = countItem(Items.ENCHANTED_GOLDEN_APPLE)

    private fun obsidian() = countItem(Items.OBSIDIAN)

    private fun xpBottles() = countItem(Items.EXPERIENCE_BOTTLE)

    private fun clockTime(): String = LocalTime.now().format(timeFormat)

    /**
     * Integer division gives whole days elapsed: a clock time of 50000 divided by 24000 gives "2".
     */
    private fun day(): String? = mc.level?.let { it.overworldClockTime / DAY_LENGTH }?.toString()

    private fun getPlayerName(): String? = mc.player?.name?.getString()

    private fun getPingMillis(): Int? {
        val localPlayer = mc.player ?: return null
        val connection = mc.connection ?: return null
        return connection.getPlayerInfo(localPlayer.uuid)?.latency
    }

    private fun formatCoord(valueExtractor: (Vec3) -> Double): String? {
        if (mc.player == null) return null
        val spoofed = HudPositionOffset.getSpoofedPosition() ?: return UNKNOWN
        // Applying floor before toInt gives -1 for -0.5, as block coordinates do; toInt alone
        // would truncate to 0.
        return floor(valueExtractor(spoofed)).toInt().toString()
    }

    // Converts the coordinate to the other dimension's scale (nether <-> overworld)
    private fun formatScaledCoord(valueExtractor: (Vec3) -> Double): String? {
        if (mc.player == null) return null
        val level = mc.level ?: return null
        val spoofed = HudPositionOffset.getSpoofedPosition() ?: return UNKNOWN
        val raw = valueExtractor(spoofed)
        return when (level.dimension()) {
            // No floor is applied here, so toInt truncates toward zero: an overworld 12 becomes
            // 1.5 and shows "1", and a nether -12.5 becomes "-100"; other dimensions yield null.
            Level.NETHER -> (raw * NETHER_SCALE).toInt().toString()
            Level.OVERWORLD -> (raw / NETHER_SCALE).toInt().toString()
            else -> null
        }
    }

    private fun getDimensionName(): String? {
        val dim = mc.level?.dimension()
        // Dimensions other than the three named ones fall back to their identifier's path.
        return when {
            dim == null -> null
            dim == Level.OVERWORLD -> "Overworld"
            dim == Level.NETHER -> "Nether"
            dim == Level.END -> "End"
            else -> mc.level?.dimension()?.identifier()?.path
        }
    }

    private fun getBiomeName(): String? {
        val player = mc.player ?: return null
        val level = mc.level ?: return null
        // A biome without a registry key yields null; otherwise its path is prettified, so
        // "dark_forest" shows as "Dark Forest".
        return level.getBiome(player.blockPosition()).unwrapKey()
            .map(::prettifyPath)
            .orElse(null)
    }

    private fun getSpeed(): String? {
        val player = mc.player ?: return null
        val dx = player.x - player.xo
        val dz = player.z - player.zo
        // Uses only horizontal distance since the previous tick (xo, zo), scaled by 20 ticks per
        // second: 0.2 blocks per tick shows "4.0".
        val speed = sqrt(dx * dx + dz * dz) * TICKS_PER_SECOND
        return "%.1f".format(speed)
    }

    private fun countItem(item: Item): String? {
        val player = mc.player ?: return null
        var count = 0
        // Sums matching stacks in the non-equipment slots, then the offhand stack is added
        // separately below.
        for (stack in player.inventory.nonEquipmentItems) {
            if (stack.`is`(item)) {
                count += stack.count
            }
        }
        if (player.offhandItem.`is`(item)) {
            count += player.offhandItem.count
        }
        return count.toString()
    }

    private fun prettifyPath(key: ResourceKey<*>): String {
        // Each underscore-separated word is capitalised with Locale.ROOT, so "soul_sand_valley"
        // becomes "Soul Sand Valley".
        return key.identifier().path
            .split('_')
            .joinToString(" ") { segment ->
                segment.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }
            }
    }
}
