/*
 * Holds UUID-to-name entries in memory and mirrors changes to one JSON file under the config's
 * delicate folder. Nothing is read from disk until load runs. Put, clear and any successful remove
 * write the whole list back through save, which serialises via toJson. List reads build a new list
 * sorted by lowercase name, so insertion order matters only among names that are equal apart from
 * case.
 */
package dev.delicate.friend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.delicate.DelicateMod
import dev.delicate.config.SettingsBackup
import net.fabricmc.loader.api.FabricLoader
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.LinkedHashMap
import java.util.UUID

class JsonEntryStore(
    fileName: String,
    private val displayName: String
) {
    private val entries = LinkedHashMap<UUID, String>()
    private val file = FabricLoader.getInstance().configDir.resolve("delicate").resolve(fileName).toFile()
    private val gson = GsonBuilder().setPrettyPrinting().create()

    fun getSortedEntries(): List<FriendEntry> {
        return entries.entries
            .map { FriendEntry(it.key, it.value) }
            .sortedWith(compareBy { it.lastName.lowercase() })
    }

    /**
     * Returns true only for a new UUID; an existing one just gets its name replaced, and the file
     * is saved either way.
     */
    fun put(uuid: UUID, lastName: String): Boolean {
        val added = !entries.containsKey(uuid)
        entries[uuid] = lastName
        save()
        return added
    }

    /**
     * Saves only when something was actually removed.
     */
    fun remove(uuid: UUID): Boolean {
        val removed = entries.remove(uuid) != null
        if (removed) save()
        return removed
    }

    /**
     * Scans the sorted list, so among matches such as "Alex" and "alex" the one added earlier
     * wins.
     */
    fun findByName(lastName: String): FriendEntry? {
        return getSortedEntries().firstOrNull { it.lastName.equals(lastName, ignoreCase = true) }
    }

    fun containsKey(uuid: UUID): Boolean = entries.containsKey(uuid)

    fun clear() {
        entries.clear()
        save()
    }

    /**
     * A file that parses returns at once without saving, even when it held no usable rows; a
     * missing or unparseable file falls back to legacySource, whose rows are then saved to disk.
     */
    fun load(legacySource: () -> List<JsonElement> = { emptyList() }) {
        entries.clear()
        if (file.exists()) {
            val json = runCatching { JsonParser.parseString(file.readText()) }.getOrNull()
            if (json != null) {
                loadEntries(json)
                return
            }

            // An unreadable file is copied aside, then entries are rebuilt from the given source.
            runCatching { SettingsBackup.copyAsDamaged(file) }
                .onFailure { error ->
                    DelicateMod.logger.error("[$displayName] Could not copy the damaged ${file.name}", error)
                }
            DelicateMod.logger.warn("[$displayName] ${file.name} would not read; starting again from what the config profiles held")
        }

        // Earlier elements win on duplicate UUIDs, since loadEntries only adds absent keys.
        legacySource().forEach(::loadEntries)

        save()
    }

    private fun loadEntries(json: JsonElement) {
        // Malformed rows are skipped; rows without a last name are ignored.
        val array = runCatching { json.asJsonArray }.getOrNull() ?: return
        array.forEach { element ->
            val obj = runCatching { element.asJsonObject }.getOrNull() ?: return@forEach
            val uuid = runCatching { obj.get("uuid")?.asString }.getOrNull() ?: return@forEach
            val uuidValue = runCatching { UUID.fromString(uuid) }.getOrNull() ?: return@forEach
            // Names are trimmed, so " Bob " is stored as "Bob"; an all-space name counts as
            // missing.
            val lastName = obj.get("lastName")?.asString?.trim().orEmpty()
            if (lastName.isNotEmpty()) {
                entries.putIfAbsent(uuidValue, lastName)
            }
        }
    }

    fun toJson(): JsonArray {
        val output = JsonArray()
        getSortedEntries().forEach { entry ->
            val obj = JsonObject()
            obj.addProperty("uuid", entry.uuid.toString())
            obj.addProperty("lastName", entry.lastName)
            output.add(obj)
        }
        return output
    }

    /**
     * Failures are logged, not thrown, so the in-memory entries stay changed even when the file is
     * not.
     */
    private fun save() {
        // Temp-file rename keeps the existing file intact if the filesystem cannot complete the new write.
        runCatching {
            file.parentFile.mkdirs()
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(gson.toJson(toJson()))
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { error ->
            DelicateMod.logger.error("[$displayName] Could not save ${file.name}", error)
        }
    }
}
