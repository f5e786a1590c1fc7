package dev.delicate.util.waypoint

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import dev.delicate.DelicateMod

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.core.BlockPos
import net.minecraft.world.level.storage.LevelResource
import net.minecraft.world.phys.Vec3

/**
 * Owns the waypoint list for the current server/world. Persisted as JSON under the
 * delicate config folder, keyed by server address (or singleplayer world folder), so
 * waypoints do not leak between different servers.
 */
object WaypointManager {
    const val OVERWORLD_ID = "minecraft:overworld"
    const val THE_NETHER_ID = "minecraft:the_nether"
    const val THE_END_ID = "minecraft:the_end"

    private const val NETHER_SCALE = 8.0

    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    private val waypointsFile: File =
        FabricLoader.getInstance().configDir
            .resolve("delicate")
            .resolve("waypoints")
            .resolve("waypoints.json")
            .toFile()

    private val waypointsByServer: LinkedHashMap<String, MutableList<Waypoint>> = linkedMapOf()
    private var loaded = false
    // set when the file exists but could not be parsed; no further load is attempted
    private var loadFailed = false
    private val minecraft: Minecraft get() = Minecraft.getInstance()

    fun getServerKey(): String {
        // A blank address falls through to the singleplayer check. Lower-casing makes addresses
        // that differ only in case share one list.
        minecraft.currentServer?.ip?.takeIf { it.isNotBlank() }?.let { ip ->
            return ip.lowercase()
        }

        minecraft.singleplayerServer?.getWorldPath(LevelResource.ROOT)?.normalize()?.fileName?.let { folder ->
            return "sp:$folder"
        }

        // Every session with neither a server address nor a world shares this one key.
        return "unknown"
    }

    /**
     * For multiplayer this returns the lower-cased server address unchanged.
     */
    fun getWorldName(): String = getServerKey().removePrefix("sp:")

    val dimensionId: String get() {
        return minecraft.level?.dimension()?.identifier()?.toString() ?: OVERWORLD_ID
    }

    val waypoints: List<Waypoint> get() {
        // This is a copy, so callers cannot add or remove stored entries. Changing a waypoint's
        // fields still needs save().
        return load()[getServerKey()]?.toList() ?: emptyList()
    }

    fun getWaypointsNear(pos: Vec3): List<Waypoint> {
        return waypoints.sortedWith(WaypointDistanceComparator(pos))
    }

    fun findByName(name: String): Waypoint? {
        return waypoints.firstOrNull { it.name.equals(name, ignoreCase = true) }
    }

    fun addWaypoint(
        name: String,
        pos: BlockPos,
        dimension: String = dimensionId,
        color: Int = Waypoint.DEFAULT_COLOR,
        death: Boolean = false,
    ): Waypoint {
        val waypoint = Waypoint(name, pos.x, pos.y, pos.z, dimension, color, visible = true, death = death)
        val map = load()
        val list = map.getOrPut(getServerKey()) { mutableListOf() }
        // replace any existing waypoint with the same name on this server
        list.removeIf { it.name.equals(name, ignoreCase = true) }
        list += waypoint
        writeFile()
        return waypoint
    }

    fun removeWaypoint(waypoint: Waypoint): Boolean {
        // Data class equality removes the first waypoint whose fields all match, not necessarily
        // the same instance.
        val removed = load()[getServerKey()]?.remove(waypoint) ?: false
        if (removed) writeFile()
        return removed
    }

    fun removeWhere(filter: (Waypoint) -> Boolean): Int {
        val list = load()[getServerKey()] ?: return 0
        val before = list.size
        list.removeIf(filter)
        if (list.size != before) writeFile()
        return before - list.size
    }

    /**
     * Persists changes made directly to waypoint fields, which the manager does not track.
     */
    fun save() {
        writeFile()
    }

    /**
     * Maps a waypoint's position between dimensions accounting for the nether's 8:1
     * coordinate scale. Returns null when the waypoint does not belong to [dimension]
     * and cannot be translated.
     */
    fun translatePosition(waypoint: Waypoint, dimension: String, crossDimensional: Boolean): Vec3? {
        if (waypoint.dimension == dimension) return waypoint.center()
        if (!crossDimensional) return null

        return when {
            // Divides raw block coordinates, not the centre: x=800, z=-160 in the overworld maps
            // to 100.0, -20.0 in the nether. The height is kept as is.
            waypoint.dimension == OVERWORLD_ID && dimension == THE_NETHER_ID ->
                Vec3(waypoint.x / NETHER_SCALE, waypoint.y.toDouble(), waypoint.z / NETHER_SCALE)
            waypoint.dimension == THE_NETHER_ID && dimension == OVERWORLD_ID ->
                Vec3(waypoint.x * NETHER_SCALE, waypoint.y.toDouble(), waypoint.z * NETHER_SCALE)
            else -> null
        }
    }

    fun getDimensionName(id: String): String {
        return when (id) {
            OVERWORLD_ID -> "Overworld"
            THE_NETHER_ID -> "Nether"
            THE_END_ID -> "End"
            else -> id.substringAfter(':').replace('_', ' ')
        }
    }

    private fun load(): LinkedHashMap<String, MutableList<Waypoint>> {
        // the file is read at most once; after a failed read the in-memory map is used as is
        if (loaded || loadFailed) return waypointsByServer
        if (!waypointsFile.exists()) {
            loaded = true
            return waypointsByServer
        }
        runCatching {
            val parsed = linkedMapOf<String, MutableList<Waypoint>>()
            val content = waypointsFile.readText()
            // An empty or blank file counts as a successful load with no waypoints.
            if (content.isNotBlank()) {
                val root = JsonParser.parseString(content)
                check(root.isJsonObject) { "root is not a JSON object" }
                root.asJsonObject.entrySet().forEach { (key, entry) ->
                    val list = mutableListOf<Waypoint>()
                    // A server entry that is not an array throws and fails the whole load. Null
                    // elements are skipped.
                    entry.asJsonArray.forEach { element ->
                        gson.fromJson(element, Waypoint::class.java)?.let { list += it }
                    }
                    parsed[key] = list
                }
            }
            // The live map is replaced only after everything parsed, so a failed parse leaves it
            // untouched.
            waypointsByServer.clear()
            waypointsByServer.putAll(parsed)
            loaded = true
        }.onFailure {
            loadFailed = true
            DelicateMod.logger.error("[Waypoints] could not read ${waypointsFile.name}, waypoints will not be saved until it is fixed or removed", it)
        }
        return waypointsByServer
    }

    private fun writeFile() {
        // never overwrite a file that could not be read: this session's list only
        // reflects what parsed, and would silently discard the rest of the user's
        // waypoints
        if (!loaded) {
            DelicateMod.logger.warn("[Waypoints] not writing ${waypointsFile.name}: it could not be read and would be overwritten")
            return
        }
        runCatching {
            val root = JsonObject()
            waypointsByServer.forEach { (key, list) ->
                if (list.isNotEmpty()) root.add(key, gson.toJsonTree(list))
            }
            waypointsFile.parentFile?.mkdirs()
            // write to a temp file and rename it over the real one, so an interrupted
            // write does not leave the real file half-written
            val tempFile = File(waypointsFile.parentFile, "${waypointsFile.name}.tmp")
            tempFile.writeText(gson.toJson(root))
            Files.move(tempFile.toPath(), waypointsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { DelicateMod.logger.error("[Waypoints] could not write ${waypointsFile.name}", it) }
    }
}
