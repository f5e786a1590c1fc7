/*
 * Saves and loads named JSON configs in a "delicate" folder under the Fabric config directory.
 * save builds one JSON tree from modules, friends, global settings, macros, HUD elements, panels
 * and windows on the caller's thread. It then hands the text to a single daemon thread, which
 * backs up the old file and replaces it through a temp file. load reads a file through
 * SettingsBackup and pushes each section back to its owner while isLoading is set, so those
 * changes do not mark the config dirty. An unreadable file is copied aside and the latest backup
 * is used instead.
 */
package dev.delicate.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import dev.delicate.DelicateMod
import dev.delicate.command.CommandManager
import dev.delicate.command.MacroManager
import dev.delicate.friend.FriendRegistry
import dev.delicate.gui.Animator
import dev.delicate.gui.HudEditor
import dev.delicate.gui.HudEditor.HorizontalAlign
import dev.delicate.gui.HudEditor.VerticalAlign
import dev.delicate.gui.windows.WindowLayouts
import dev.delicate.module.FaultHandler
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SearchModule
import dev.delicate.module.modules.render.XRayModule
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.RegistryFilterSetting
import dev.delicate.module.setting.Setting
import net.fabricmc.loader.api.FabricLoader
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object ConfigManager {

    /**
     * Written into every saved file as "version"; applyConfig never reads it back.
     */
    private const val CONFIG_VERSION = 1
    /**
     * Saved as "keys". On load, a file whose "keys" equals this value gives tokensAreKept = true,
     * which is passed to KeyBinds.normalize, MacroManager and the setting codec.
     */
    private const val keyScheme = "sdl"

    private val configDir = FabricLoader.getInstance().configDir.resolve("delicate").toFile()
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    /**
     * saveIfDirty and autoSave write to this name. Every successful save and load changes it, and
     * so does recovery, even when no backup was applied.
     */
    private var currentConfigName = "default"

    /**
     * A single thread runs writes in the order they were submitted. It is a daemon, so it never
     * keeps the JVM alive; shutdown waits a bounded time for queued writes.
     */
    private val saveExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Delicate-Config").apply { isDaemon = true }
    }
    /**
     * Volatile because writeFile sets it back to true on the save thread, while other threads read
     * and clear it.
     */
    @Volatile
    private var dirty = false
    private var lastSaveTime = System.currentTimeMillis()
    private const val AUTOSAVE_INTERVAL_MS = 30_000L

    /**
     * True only while applyConfig(root) runs, so onSettingChanged ignores the setting changes that
     * loading itself causes.
     */
    var isLoading = false
        private set

    /**
     * Matched in lowercase, so "Friends" is reserved too; these names are never loaded, saved or
     * listed as configs.
     */
    private val reservedNames = setOf("accounts", "proxies", "friends", "enemies", "kits")

    /** A config that should never be written, because its damaged file could not be kept aside. */
    private var damagedConfigName: String? = null

    init {
        // Registered the first time the object is touched; from then on every setting change
        // reaches onSettingChanged.
        Setting.globalChangeListener = { onSettingChanged(it) }
    }

    fun isReserved(name: String) = name.lowercase() in reservedNames

    fun getCurrentConfig(): String = currentConfigName

    fun markDirty() { dirty = true }

    fun saveIfDirty() {
        if (!dirty) return
        save(currentConfigName)
    }

    /**
     * The final save is queued before the executor shuts down, and shutdown still lets queued
     * tasks finish. The wait is capped at three seconds, and runCatching swallows an interruption.
     */
    fun shutdown() {
        saveIfDirty()
        saveExecutor.shutdown()
        runCatching { saveExecutor.awaitTermination(3, TimeUnit.SECONDS) }
    }

    fun autoSave() {
        if (!dirty) return
        val now = System.currentTimeMillis()
        // Throttles writes: after a save at t=0s, a change at t=10s is written only by the first
        // call at or after t=30s.
        if (now - lastSaveTime < AUTOSAVE_INTERVAL_MS) return
        lastSaveTime = now
        save(currentConfigName)
    }

    /**
     * Lists only regular .json files directly in the folder, without extension, minus reserved
     * names, sorted. Gives an empty list when the folder is missing or listFiles returns null.
     */
    fun listConfigs(): List<String> {
        if (!configDir.exists()) return emptyList()
        return configDir.listFiles { file -> file.isJsonFile }
            ?.map { it.nameWithoutExtension }?.filterNot(::isReserved)?.sorted() ?: emptyList()
    }

    /** Reads the friends section of every config; null where a config has none or cannot be read. */
    fun loadAllFriends(): List<JsonElement?> =
        listConfigs().map { SettingsBackup.readJsonObject(configFile(it))?.get("friends") }

    fun hudToJson(): JsonObject {
        val hud = JsonObject()
        for (el in HudEditor.elements) {
            val entry = JsonObject().apply {
                // align is stored as anchorH and anchor as anchorV, the same pairing applyHud
                // reads back.
                addProperty("anchorH", el.align.name)
                addProperty("anchorV", el.anchor.name)
                addProperty("offsetX", el.offsetX)
                addProperty("offsetY", el.offsetY)
                addProperty("scale", el.scale)
            }
            hud.add(el.key, entry)
        }
        return hud
    }

    /**
     * Serializes the current state and writes it asynchronously.
     *
     * Returns false without writing for a reserved name, or for a damaged config whose copy could not be kept.
     */
    fun save(name: String = "default"): Boolean {
        if (isReserved(name) || name == damagedConfigName) {
            DelicateMod.logger.warn(
                "[ConfigManager] Not saving config '$name': " +
                    "${if (isReserved(name)) "the name is Delicate's own file" else "its damaged copy could not be kept"}"
            )
            // Clearing dirty stops autoSave from retrying a refused save every interval.
            dirty = false
            return false
        }
        val json = JsonObject().apply {
            addProperty("version", CONFIG_VERSION)
            addProperty("keys", keyScheme)

            val modulesObj = JsonObject()
            for (module in ModuleRegistry.modules) {
                val moduleObj = JsonObject().apply {
                    addProperty("enabled", module.isEnabled)
                    addProperty("key", module.keyCode)
                    // "drawn" is written only when hideSetting differs from its default;
                    // applyModule resets the setting when the key is absent.
                    if (!module.hideSetting.isDefault()) addProperty("drawn", module.isVisibleInHud)

                    val settingsObj = JsonObject()
                    for (setting in module.settings) SettingsJsonCodec.writeSetting(settingsObj, setting)
                    add("settings", settingsObj)
                }
                modulesObj.add(module.name, moduleObj)
            }
            add("modules", modulesObj)
            add("friends", FriendRegistry.toJson())
            add("globalSettings", GlobalSettings.toJson())
            add("macros", MacroManager.toJson())
            add("hud", hudToJson())

            val panelsObj = JsonObject()
            for (panel in Animator.getPanels()) {
                // Panels with scrollX equal to Int.MIN_VALUE are not written, so loading leaves
                // them as they are.
                if (panel.scrollX == Int.MIN_VALUE) continue
                val po = JsonObject().apply {
                    addProperty("x", panel.scrollX)
                    addProperty("y", panel.scrollY)
                    // Only a true value is written; applyConfig treats an absent "collapsed" as
                    // false.
                    if (panel.isListening) addProperty("collapsed", true)
                    panel.startValue?.let { addProperty("w", it) }
                    panel.endValue?.let { addProperty("h", it) }
                }
                panelsObj.add(panel.module.name, po)
            }
            // The layout size is only written when it differs from the default.
            val layout = Animator.layoutSize
            if (layout != null && layout != Animator.defaultLayoutSize) {
                panelsObj.addProperty("layoutScale", layout.first)
                panelsObj.addProperty("layoutWidth", layout.second)
            }
            // Written only when non-null; loading sets layoutTop to null when the key is absent.
            Animator.layoutTop?.let { panelsObj.addProperty("layoutTop", it) }
            add("panels", panelsObj)

            add("windows", WindowLayouts.toJson())
        }

        val file = configFile(name)
        // Serializing here captures the state at the moment of the call; only the finished string
        // crosses to the save thread.
        val tokenJson = gson.toJson(json)
        currentConfigName = name
        // State is updated before the write finishes; if writeFile fails, it sets dirty again so a
        // later save retries.
        dirty = false
        lastSaveTime = System.currentTimeMillis()
        val write = Runnable { writeFile(file, tokenJson, name) }
        // If the executor rejects the task, for example after shutdown, the write runs on the
        // calling thread instead.
        runCatching { saveExecutor.execute(write) }.onFailure { write.run() }
        return true
    }

    /**
     * Returns false for a reserved name or a missing file without touching state. An unreadable
     * file goes to recoverDamaged, whose result says whether a backup was applied.
     */
    fun load(name: String = "default"): Boolean {
        if (isReserved(name)) return false

        val file = configFile(name)
        if (!file.exists()) return false
        val root = SettingsBackup.readJsonObject(file)
            ?: return recoverDamaged(name, file)
        applyConfig(name, root)
        return true
    }

    private fun configFile(name: String): File = configDir.resolve("$name.json")

    /**
     * The finally clears isLoading even when applying throws. Name, dirty flag and save time
     * change only when applying completed.
     */
    private fun applyConfig(name: String, root: JsonObject) {
        isLoading = true
        try {
            applyConfig(root)
        } finally {
            isLoading = false
        }
        currentConfigName = name
        dirty = false
        lastSaveTime = System.currentTimeMillis()
    }

    /**
     * A config that cannot be read is copied aside; if that copy fails, saving under its name is refused.
     * The latest backup is loaded when there is one. Returns whether a backup was loaded.
     */
    private fun recoverDamaged(name: String, file: File): Boolean {
        val copy = runCatching { SettingsBackup.copyAsDamaged(file) }
            .onFailure { DelicateMod.logger.error("[ConfigManager] Could not copy damaged config '$name'", it) }
            .getOrNull()
        // When the copy throws, the name is blocked from saving, so the unreadable file stays on
        // disk. Nothing in this object clears damagedConfigName afterwards.
        if (copy == null) damagedConfigName = name

        val backup = SettingsBackup.loadLatestBackup(configDir, name)
        // With no backup, the name still becomes current and dirty is cleared, so the in-memory
        // defaults are not written over the file straight away.
        if (backup != null) applyConfig(name, backup) else {
            currentConfigName = name
            dirty = false
            lastSaveTime = System.currentTimeMillis()
        }

        val kept = if (copy != null) "A copy is kept as ${copy.name}" else "It could not be copied, so it will not be saved over"
        val restored = if (backup != null) "the backup from an earlier session is loaded instead" else
            "there is no backup yet, so settings are at their defaults"
        showWarning("Config $name could not be read", "$kept; $restored.")

        return backup != null
    }

    private fun showWarning(title: String, message: String) {
        DelicateMod.logger.warn("[ConfigManager] $title. $message")
        val mc = DelicateMod.mc
        // Runs on the client thread. The warning goes to chat while a player exists and to a
        // system toast otherwise.
        mc.execute {
            if (mc.player != null) {
                CommandManager.sendChatMessage("§c$title.§7 $message")
            } else {
                net.minecraft.client.gui.components.toasts.SystemToast.add(
                    mc.gui.toastManager(), toastId,
                    net.minecraft.network.chat.Component.literal(title),
                    net.minecraft.network.chat.Component.literal(message)
                )
            }
        }
    }

    /**
     * The same toast id is passed for every warning this object shows.
     */
    private val toastId = net.minecraft.client.gui.components.toasts.SystemToast.SystemToastId(10_000L)

    private fun applyConfig(root: JsonObject) {
        // runCatching covers a "keys" value that is not a string. A missing, different or
        // non-string value gives false.
        val tokensAreKept = runCatching { root.get("keys")?.asString }.getOrNull() == keyScheme

        root.getAsJsonObject("modules")?.let { modulesObj ->
            for (module in ModuleRegistry.modules) {
                val moduleObj = modulesObj.getAsJsonObject(module.name) ?: continue
                // A failure in one module entry goes to FaultHandler, and the remaining modules
                // and sections still load.
                runCatching { applyModule(module, moduleObj, tokensAreKept) }
                    .onFailure { FaultHandler.handle(module, it) }
            }
        }

        GlobalSettings.load(root.get("globalSettings"))
        MacroManager.fromJson(root.get("macros"), tokensAreKept)
        applyBlockSettings(root)
        root.getAsJsonObject("hud")?.let(::applyHud)

        root.getAsJsonObject("panels")?.let { panelsObj ->
            for (panel in Animator.getPanels()) {
                val po = panelsObj.getAsJsonObject(panel.module.name) ?: continue
                po.get("x")?.let { panel.scrollX = it.asInt }
                po.get("y")?.let { panel.scrollY = it.asInt }
                // Position keys are kept when absent; collapsed defaults to false. "w" is clamped
                // to 80..260, so 300 becomes 260, and "h" is clamped to at least 0. Absent "w" or
                // "h" becomes null.
                panel.isListening = po.get("collapsed")?.asBoolean ?: false
                panel.startValue = po.get("w")?.asInt?.coerceIn(80, 260)
                panel.endValue = po.get("h")?.asInt?.coerceAtLeast(0)
                // Collapsed panels get scale 0 and open panels get 1.
                panel.scale = if (panel.isListening) 0f else 1f
            }
            val layoutScale = panelsObj.get("layoutScale")?.asFloat
            val layoutWidth = panelsObj.get("layoutWidth")?.asInt
            // Both keys are needed: a file with only layoutScale falls back to the default size,
            // matching save, which writes both or neither.
            Animator.layoutSize = if (layoutScale != null && layoutWidth != null) layoutScale to layoutWidth
                else Animator.defaultLayoutSize
            Animator.layoutTop = panelsObj.get("layoutTop")?.asInt
        }

        WindowLayouts.fromJson(root.get("windows"))
    }

    private fun applyModule(module: dev.delicate.module.Module, o: JsonObject, tokensAreKept: Boolean) {
        // A missing or non-numeric key leaves the current key code unchanged.
        runCatching { o.get("key")?.asInt }.getOrNull()
            ?.let { module.setKeyCode(KeyBinds.normalize(it, tokensAreKept)) }
        val drawn = runCatching { o.get("drawn")?.asBoolean }.getOrNull()
        // An absent or unreadable "drawn" resets hideSetting, the inverse of save writing it only
        // when non-default.
        if (drawn != null) module.setVisibleInHud(drawn) else module.hideSetting.reset()

        o.getAsJsonObject("settings")?.let { settingsObj ->
            for (setting in module.settings) {
                val elem = SettingsJsonCodec.findElement(settingsObj, setting) ?: continue
                applySetting(module, setting, elem, tokensAreKept)
            }
        }

        // Enabled state is applied after the settings, so enable() sees the loaded values. It
        // toggles only when the state differs, so an unchanged module is neither enabled nor
        // disabled again.
        runCatching { o.get("enabled")?.asBoolean }.getOrNull()?.let { enabled ->
            if (enabled && !module.isEnabled) module.enable()
            else if (!enabled && module.isEnabled) module.disable()
        }
    }

    /**
     * Reads one saved setting value and logs when it no longer fits the setting.
     * Returns whether the value was accepted.
     */
    fun applySetting(module: dev.delicate.module.Module, setting: Setting<*>, element: JsonElement, tokensAreKept: Boolean): Boolean {
        val accepted = SettingsJsonCodec.readSetting(setting, element, tokensAreKept)
        if (!accepted) {
            DelicateMod.logger.warn(
                "[ConfigManager] ${module.name} / ${setting.name}: saved value does not fit this setting any more, using the default"
            )
        }
        return accepted
    }

    fun applyHud(hud: JsonObject) {
        for (el in HudEditor.elements) {
            val entry = hud.getAsJsonObject(el.key) ?: continue
            // let returns Unit, which is never null, so run executes only when "scale" is absent
            // or not a float, resetting the scale to 1.
            runCatching { entry.get("scale")?.asFloat }.getOrNull()?.let { el.scale = it } ?: run { el.scale = 1f }
            val anchorH = entry.get("anchorH")?.asString
            val anchorV = entry.get("anchorV")?.asString
            // Both anchors must be present. An unknown enum name leaves that axis unchanged, while
            // the offsets are still applied.
            if (anchorH != null && anchorV != null) {
                HorizontalAlign.entries.find { it.name == anchorH }?.let { el.align = it }
                VerticalAlign.entries.find { it.name == anchorV }?.let { el.anchor = it }
                entry.get("offsetX")?.let { el.offsetX = it.asInt }
                entry.get("offsetY")?.let { el.offsetY = it.asInt }
            } else {
                // Entries without anchors hold an absolute x/y, applied as a left/top offset.
                entry.get("x")?.asInt?.let { el.align = HorizontalAlign.LEFT; el.offsetX = it.coerceAtLeast(0) }
                // Negative values are raised to zero: x = -5 gives LEFT with offsetX 0.
                entry.get("y")?.asInt?.let { el.anchor = VerticalAlign.TOP; el.offsetY = it.coerceAtLeast(0) }
            }
        }
    }

    /**
     * Applies the top-level "searchBlocks" and "xrayBlocks" lists to the block settings of
     * [SearchModule] and [XRayModule], unless the module's saved settings already hold that setting.
     */
    fun applyBlockSettings(root: JsonObject) {
        ModuleRegistry.findModuleByClass(SearchModule::class.java)
            ?.let { applyStringList(root, "searchBlocks", it, it.blocksSetting) }
        ModuleRegistry.findModuleByClass(XRayModule::class.java)
            ?.let { applyStringList(root, "xrayBlocks", it, it.blocks) }
    }

    private fun applyStringList(root: JsonObject, key: String, module: dev.delicate.module.Module, filter: RegistryFilterSetting) {
        // A missing top-level list leaves the filter untouched. A filter already present in the
        // module's own saved settings also wins over the list.
        val array = root.getAsJsonArray(key) ?: return
        val modulesObj = root.getAsJsonObject("modules")
        val moduleObj = modulesObj?.getAsJsonObject(module.name)
        val hasFilter = moduleObj?.getAsJsonObject("settings")
            ?.let { SettingsJsonCodec.findElement(it, filter) } != null
        if (hasFilter) return
        // Each entry is read as a string. LinkedHashSet keeps first-seen order and drops repeats,
        // so ["a","b","a"] becomes {a, b}.
        filter.value = LinkedHashSet<String>().apply { array.forEach { add(it.asString) } }
    }

    private fun onSettingChanged(setting: Setting<*>) {
        if (!isLoading) markDirty()
    }

    /**
     * Backs up the old config, then writes to a temp file and moves it over the target,
     * so a crash leaves the old config intact.
     */
    private fun writeFile(file: File, content: String, name: String) {
        // Any failure inside is logged and sets dirty again, so the next saveIfDirty or autoSave
        // retries the write.
        runCatching {
            file.parentFile?.mkdirs()
            runCatching {
                SettingsBackup.rotateBackups(configDir, name, file)
            }.onFailure { DelicateMod.logger.warn("[ConfigManager] Could not back up config '$name'", it) }
            // The temp file sits beside the target, which ATOMIC_MOVE needs to stay on one file
            // system. If the move cannot be atomic, Files.move throws and the outer failure
            // handler runs.
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeText(content)
            Files.move(
                tmp.toPath(), file.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE
            )
        }.onFailure {
            DelicateMod.logger.error("[ConfigManager] Failed to save config '$name'", it)
            dirty = true
        }
    }

    private val File.isJsonFile get() = isFile && extension == "json"
}
