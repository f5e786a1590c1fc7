package dev.delicate.hud

import dev.delicate.DelicateMod
import dev.delicate.util.ServerStats
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt
import net.minecraft.resources.ResourceKey
import net.minecraft.world.item.Item
import net.minecraft.world.item.Items
import net.minecraft.world.level.Level
import net.minecraft.world.level.biome.Biome
import net.minecraft.world.phys.Vec3

/**
 * Text placeholders for HUD text.
 *
 * Placeholders are {@code {name}} tokens defined once here. A placeholder whose source is
 * unavailable right now expands to {@code -} rather than leaking the raw token into the output.
 */
object Placeholders {

    /** {@code {name}} tokens; anything else passes through untouched so plain text is safe. */
    private val pattern = Regex("""\{([a-z_]+)}""")

    /**
     * This is a 24-hour clock with leading zeros, for example 09:05.
     */
    private val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /** Expands every known placeholder in {@code text}; unknown {@code {tokens}} are left as typed. */
    fun expand(text: String): String =
        if ('{' !in text) text
        else pattern.replace(text) { match -> values[match.groupValues[1]]?.let { it() ?: "-" } ?: match.value }

    private fun ping(): Int? {
        val mc = DelicateMod.mc
        val player = mc.player ?: return null
        // This is null before the player's tab-list entry arrives, so the placeholder shows "-".
        return mc.connection?.getPlayerInfo(player.uuid)?.latency
    }

    /**
     * The coordinate a player would travel to in the other dimension, using vanilla's 8:1
     * overworld-to-nether scale, truncated.
     */
    private fun otherDimension(axis: (Vec3) -> Double): String? {
        val mc = DelicateMod.mc
        val player = mc.player ?: return null
        val level = mc.level ?: return null
        val here = axis(player.position())
        return when (level.dimension()) {
            // Nether coordinates map to the overworld at 8x, so nether x 125 shows 1000. toInt
            // truncates toward zero, so nether x -0.5 becomes -4.
            Level.NETHER -> (here * NETHER_SCALE).toInt().toString()
            // An overworld x of 1000 shows 125, and -7 shows 0 because of truncation toward zero.
            Level.OVERWORLD -> (here / NETHER_SCALE).toInt().toString()
            else -> null  // no nether counterpart in the end
        }
    }

    private fun dimension(): String? =
        when (val dim = DelicateMod.mc.level?.dimension()) {
            null -> null
            Level.OVERWORLD -> "Overworld"
            Level.NETHER -> "Nether"
            Level.END -> "End"
            else -> dim.identifier().path   // any other dimension: show the raw path
        }

    private fun biome(): String? {
        val mc = DelicateMod.mc
        val player = mc.player ?: return null
        val level = mc.level ?: return null
        // A biome holder with no key yields null, which expands to "-".
        return level.getBiome(player.blockPosition()).unwrapKey()
            .map { biomeName(it) }
            .orElse(null)
    }

    /** {@code snowy_plains} → {@code Snowy Plains}; datapack biomes show the same way vanilla ones do. */
    private fun biomeName(key: ResourceKey<Biome>): String =
        key.identifier().path.split('_').joinToString(" ") { word ->
            word.replaceFirstChar { it.uppercase(Locale.ROOT) }
        }

    /** Horizontal blocks/second. */
    private fun speed(): String? {
        val player = DelicateMod.mc.player ?: return null
        val dx = player.x - player.xo
        val dz = player.z - player.zo
        // xo and zo hold the previous tick's position, so this is blocks per tick times 20. For
        // example, 0.28 blocks per tick shows as 5.6. Vertical motion is ignored.
        return "%.1f".format(sqrt(dx * dx + dz * dz) * TICKS_PER_SECOND)
    }

    /** Total across the inventory and the offhand. */
    private fun count(item: Item): String? {
        val player = DelicateMod.mc.player ?: return null
        // A total of zero still prints "0" rather than null, so an empty count never falls back to
        // "-".
        val total = player.inventory.nonEquipmentItems.sumOf { stack ->
            if (stack.`is`(item)) stack.count else 0
        } + if (player.offhandItem.`is`(item)) player.offhandItem.count else 0
        return total.toString()
    }

    /** Insertion-ordered so {@link names} lists placeholders in declaration order. */
    private val values: Map<String, () -> String?> = linkedMapOf(
        "name" to { DelicateMod.mc.player?.name?.string },
        "fps" to { DelicateMod.mc.fps.toString() },
        "ping" to { ping()?.toString() },
        "tps" to { if (ServerStats.hasData) "%.1f".format(ServerStats.tps) else null },
        "server" to { DelicateMod.mc.currentServer?.ip ?: "singleplayer" },
        "players" to { DelicateMod.mc.connection?.onlinePlayers?.size?.toString() },
        "x" to { DelicateMod.mc.player?.blockX?.toString() },
        "y" to { DelicateMod.mc.player?.blockY?.toString() },
        "z" to { DelicateMod.mc.player?.blockZ?.toString() },
        "nx" to { otherDimension { it.x } },
        "nz" to { otherDimension { it.z } },
        "dimension" to { dimension() },
        "biome" to { biome() },
        "speed" to { speed() },
        "health" to {
            // Absorption hearts count toward the total. For example, 19.5 health plus 4 absorption
            // rounds to 24.
            DelicateMod.mc.player?.let { (it.health + it.absorptionAmount).roundToInt().toString() }
        },
        "food" to { DelicateMod.mc.player?.foodData?.foodLevel?.toString() },
        "totems" to { count(Items.TOTEM_OF_UNDYING) },
        "crystals" to { count(Items.END_CRYSTAL) },
        "gapples" to { count(Items.ENCHANTED_GOLDEN_APPLE) },
        "obsidian" to { count(Items.OBSIDIAN) },
        "xp" to { count(Items.EXPERIENCE_BOTTLE) },
        "time" to { LocalTime.now().format(clock) },
        // Day number from the overworld clock, 24000 ticks per day.
        "day" to { DelicateMod.mc.level?.overworldClockTime?.div(TICKS_PER_DAY)?.toString() },
    )

    /** Every supported placeholder. */
    val names: String = values.keys.joinToString(" ") { "{$it}" }

    private const val NETHER_SCALE = 8.0
    private const val TICKS_PER_SECOND = 20.0
    /**
     * Integer division makes the day start at 0, so a clock time of 50000 gives day 2.
     */
    private const val TICKS_PER_DAY = 24_000L
}
