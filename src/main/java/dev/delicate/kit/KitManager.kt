/*
 * Keeps an insertion-ordered map of named kit layouts and an optional current kit, and stores them
 * as JSON in the mod's config folder. Each change (add, remove, rename, select) updates memory and
 * then rewrites the whole file through save. load replaces all in-memory state from disk, dropping
 * invalid names, unusable slots and kits left with no slots. Saving writes a temporary file first
 * and then moves it over kits.json.
 */
package dev.delicate.kit

import com.google.gson.Gson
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

object KitManager {

    // Key is lowercased name for case-insensitive lookups, value is the kit with its original-case name
    private val kits = LinkedHashMap<String, KitLayout>()
    private val kitsFile = FabricLoader.getInstance().configDir.resolve("delicate").resolve("kits.json").toFile()
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()
    /**
     * matches needs the whole string to fit, so names are 1 to 32 ASCII letters, digits,
     * underscores or hyphens; "my kit" fails on the space.
     */
    private val namePattern = Regex("[A-Za-z0-9_-]{1,32}")

    /**
     * Holds a lowercased key or null; the shown methods set it only to a key present in kits, or
     * to null.
     */
    private var currentKey: String? = null

    fun getKits(): List<KitLayout> = kits.values.toList()

    fun getKitNames(): List<String> = kits.values.map { it.name }

    fun getKit(name: String): KitLayout? = kits[name.lowercase()]

    fun getCurrentKit(): KitLayout? = currentKey?.let { kits[it] }

    fun isValidName(name: String): Boolean = namePattern.matches(name)

    fun addKit(kit: KitLayout) {
        // Same lowercased key replaces the old entry in its old position, so adding "PvP" over
        // "pvp" leaves one kit with the new casing, now also current.
        kits[kit.name.lowercase()] = kit
        currentKey = kit.name.lowercase()
        save()
    }

    fun removeKit(name: String): Boolean {
        val key = name.lowercase()
        if (kits.remove(key) == null) return false
        if (currentKey == key) currentKey = null
        save()
        return true
    }

    // Rebuilds the map so the renamed kit keeps its place in the insertion order
    fun renameKit(oldName: String, newName: String): Boolean {
        val oldKey = oldName.lowercase()
        val kit = kits[oldKey] ?: return false
        val newKey = newName.lowercase()
        // Allowing newKey == oldKey permits case-only renames such as "pvp" to "PvP".
        if (newKey != oldKey && newKey in kits) return false
        val wasCurrent = currentKey == oldKey
        // Identity check swaps only this kit object and keeps every other entry and its order.
        val renamed = kits.values.map { if (it === kit) KitLayout(newName, kit.slots) else it }
        kits.clear()
        renamed.forEach { kits[it.name.lowercase()] = it }
        if (wasCurrent) currentKey = newName.lowercase()
        save()
        return true
    }

    fun setCurrentKit(name: String?): Boolean {
        // Passing null clears the selection and still succeeds.
        if (name != null && name.lowercase() !in kits) return false
        currentKey = name?.lowercase()
        save()
        return true
    }

    fun load() {
        kits.clear()
        currentKey = null
        // A missing file simply leaves no kits and no current kit.
        if (!kitsFile.exists()) return
        // Parse one entry at a time so a single bad entry is dropped rather than the whole file
        val root = runCatching { JsonParser.parseString(kitsFile.readText()).asJsonObject }.getOrNull()
        if (root == null) {
            // A failed backup copy is only logged; loading still ends with no kits.
            runCatching { SettingsBackup.copyAsDamaged(kitsFile) }.onFailure { DelicateMod.logger.error("[Kits] Could not copy the damaged kits.json", it) }
            DelicateMod.logger.warn("[Kits] kits.json would not read; starting with no kits")
            return
        }
        runCatching { root.getAsJsonObject("kits") }.getOrNull()?.entrySet()?.forEach { (name, value) ->
            if (!isValidName(name)) return@forEach
            val slots = parseSlots(value)
            if (slots.isNotEmpty()) kits[name.lowercase()] = KitLayout(name, slots)
        }
        // The stored name is matched case-insensitively and dropped if that kit was skipped or
        // absent.
        val current = runCatching { root.get("current")?.asString }.getOrNull()?.lowercase()
        currentKey = current?.takeIf { it in kits }
    }

    private fun parseSlots(element: JsonElement): Map<Int, KitItem> {
        val slots = LinkedHashMap<Int, KitItem>()
        val array = runCatching { element.asJsonArray }.getOrNull() ?: return slots
        for (e in array) {
            val obj = runCatching { e.asJsonObject }.getOrNull() ?: continue
            // A missing "slot" or "item" throws inside runCatching and skips only that entry,
            // while "potion" may be absent.
            val slot = runCatching { obj.get("slot").asInt }.getOrNull() ?: continue
            val item = runCatching { obj.get("item").asString }.getOrNull() ?: continue
            val potion = runCatching { obj.get("potion")?.asString }.getOrNull()
            // When two entries use the same slot number, the later one wins.
            if (slot !in KitLayout.ALL_RANGE || item.isBlank()) continue
            slots[slot] = KitItem(item, potion)
        }
        return slots
    }

    private fun toJsonObject(): JsonObject {
        val root = JsonObject()
        // Going through getCurrentKit writes the kit's original-case name, not the lowercased key.
        getCurrentKit()?.let { root.addProperty("current", it.name) }
        val kitsObj = JsonObject()
        kits.values.forEach { kit ->
            val arr = JsonArray()
            // Sorting by slot gives the same output order for the same kit.
            kit.slots.toSortedMap().forEach { (slot, item) ->
                val obj = JsonObject()
                obj.addProperty("slot", slot)
                obj.addProperty("item", item.id)
                item.potion?.let { obj.addProperty("potion", it) }
                arr.add(obj)
            }
            kitsObj.add(kit.name, arr)
        }
        root.add("kits", kitsObj)
        return root
    }

    private fun save() {
        runCatching {
            kitsFile.parentFile.mkdirs()
            val tmp = File(kitsFile.parentFile, kitsFile.name + ".tmp")
            tmp.writeText(gson.toJson(toJsonObject()))
            // If the write or the move throws, the error is logged and the in-memory kits stay as
            // they are.
            Files.move(tmp.toPath(), kitsFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }.onFailure { DelicateMod.logger.error("[Kits] Could not save kits.json", it) }
    }
}
