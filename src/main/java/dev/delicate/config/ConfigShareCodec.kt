package dev.delicate.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.delicate.DelicateMod
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.KeyBinds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import net.fabricmc.loader.api.FabricLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Turns modules, their changed settings and the HUD into one copyable share code and back.
 * A code is [PREFIX] followed by a versioned JSON document, gzipped and base64url encoded without
 * padding. Key codes are tagged with `"keys": "sdl"` so the importer can normalize them.
 *
 * Imports save the live config first, so the previous setup stays on disk.
 */
object ConfigShareCodec {

    const val PREFIX = "DLC1:"
    /** The reader refuses codes with a newer format. */
    const val FORMAT_VERSION = 1

    /** Longest code text accepted before decoding. */
    private const val MAX_CODE_LENGTH = 1_000_000
    /** Hard cap on the decompressed JSON, against a code built to expand without bound. */
    private const val MAX_DECOMPRESSED_SIZE = 4 * 1024 * 1024

    /** Modules an import never changes; they are reported as left as they were. */
    private val REMOVED_MODULES = setOf(
        "Announcer", "AntiAFK", "AutoChatGames", "AutoEZ", "AutoReply", "Spam", "AutoLog",
    )

    /** What an export captures. */
    class ExportOptions(
        /** null exports every module and the HUD. */
        val modules: Collection<Module>? = null,
        /** Whether key binds are written into the code. */
        val includeKeys: Boolean = false,
    )

    class ExportResult(val code: String, val moduleCount: Int, val settingCount: Int)

    class ImportResult(
        val name: String,
        val moduleCount: Int,
        val settingCount: Int,
        val unknownModules: List<String>,
        /** Settings in the code that could not be applied. */
        val unfitSettings: Int,
        /** Modules in the code that the import left as they were. */
        val untouchedModules: List<String>,
    )

    // --- Export ---------------------------------------------------------------------------

    fun exportConfig(options: ExportOptions = ExportOptions()): ExportResult {
        val root = JsonObject()
        root.addProperty("format", FORMAT_VERSION)
        root.addProperty("client", "Delicate")
        root.addProperty("keys", "sdl")
        val full = options.modules == null
        root.addProperty("scope", if (full) "full" else "partial")

        val exported = options.modules ?: ModuleRegistry.modules
        val modulesObject = JsonObject()
        var settingCount = 0

        for (module in exported) {
            val moduleJson = JsonObject()
            moduleJson.addProperty("enabled", module.isEnabled)
            // The importer uses the presence of "key" to decide whether to touch this module's key
            // binds.
            if (options.includeKeys) moduleJson.addProperty("key", module.keyCode)

            val settingsJson = JsonObject()
            for (setting in module.settings) {
                if (!shouldSerialize(setting, options.includeKeys)) continue
                // Skipped settings are restored to their defaults on import by the reset there.
                if (setting.isDefault()) continue // only settings changed from their defaults are shared
                SettingsJsonCodec.writeSetting(settingsJson, setting)
                settingCount++
            }
            // A module with no changed settings is written without a "settings" object.
            if (settingsJson.size() > 0) moduleJson.add("settings", settingsJson)
            modulesObject.add(module.name, moduleJson)
        }
        root.add("modules", modulesObject)

        // A partial export still carries the HUD layout when the HUD module is among the exported
        // modules.
        val shipsHud = full || exported.any { it.name == "HUD" }
        if (shipsHud) root.add("hud", ConfigManager.hudToJson())

        val code = PREFIX + compress(root.toString())
        return ExportResult(code, exported.size, settingCount)
    }

    /**
     * Exports, copies the code to the clipboard and returns the chat message. When [fileName] is
     * given, the same code is also written to `config/delicate/shared/<name>.txt`.
     */
    fun exportAndCopy(options: ExportOptions = ExportOptions(), fileName: String? = null): String {
        val result = exportConfig(options)
        DelicateMod.mc.keyboardHandler.clipboard = result.code
        val summary = "${result.moduleCount} module${if (result.moduleCount == 1) "" else "s"}, " +
            "${result.settingCount} changed setting${if (result.settingCount == 1) "" else "s"}"
        if (fileName == null) {
            return "§5Share code§r copied: $summary, ${result.code.length} characters. " +
                "Paste it anywhere; import with §f.config import"
        }
        // Example: "my config!" becomes "myconfig.txt". A name with no allowed characters becomes
        // "config.txt".
        val safeName = fileName.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "config" }
        val dir = sharedDir()
        dir.mkdirs()
        val file = File(dir, "$safeName.txt")
        file.writeText(result.code)
        return "§5Exported§r $summary to §fshared/${file.name}§r (also copied)"
    }

    // --- Import ---------------------------------------------------------------------------

    fun importCode(code: String, fileName: String? = null): ImportResult {
        val root = decodeCode(code)
        val format = root.get("format")?.asInt
            ?: throw IllegalArgumentException("not a Delicate config")
        if (root.get("client")?.asString != "Delicate")
            throw IllegalArgumentException("not a Delicate config")
        // Older formats are accepted; only a newer format is refused.
        if (format > FORMAT_VERSION)
            throw IllegalArgumentException("made by a newer Delicate (format $format); update to import it")
        // Codes without the tag pass false, so their key codes are normalized as untagged.
        val sdl = root.get("keys")?.asString == "sdl"
        val modulesJson = root.getAsJsonObject("modules")
            ?: throw IllegalArgumentException("the code has no modules in it")

        // Save the live config first, so the setup before the import stays on disk.
        ConfigManager.save(ConfigManager.getCurrentConfig())

        var moduleCount = 0
        var settingCount = 0
        var unfitSettings = 0
        val unknown = mutableListOf<String>()
        val untouched = mutableListOf<String>()
        for ((name, element) in modulesJson.entrySet()) {
            val module = ModuleRegistry.modules.find { it.name == name }
            if (module == null) {
                unknown.add(name)
                continue
            }
            // The registry lookup runs first, so a listed module this build lacks is reported as
            // unknown, not untouched.
            if (name in REMOVED_MODULES) {
                untouched.add(name)
                continue
            }
            // A non-object entry is skipped without being counted or reported.
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            val shipsKeys = obj.has("key")

            // Settings the code can carry start from their defaults; key binds only when the code
            // carries keys.
            for (setting in module.settings) {
                // Export writes only non-default values, so every shareable setting is reset first
                // and a missing entry reads as its default. Key binds are reset only when this
                // module's entry has a "key", so a code without keys leaves binds alone.
                if (shouldSerialize(setting, shipsKeys)) setting.reset()
            }

            val settingsJson = obj.getAsJsonObject("settings")
            if (settingsJson != null) {
                for (setting in module.settings) {
                    val value = SettingsJsonCodec.findElement(settingsJson, setting) ?: continue
                    // A value for a setting that is never shared (a string setting, or a key bind
                    // in a code without keys) counts as unfit rather than being applied.
                    if (!shouldSerialize(setting, shipsKeys) ||
                        !ConfigManager.applySetting(module, setting, value, sdl)
                    ) {
                        unfitSettings++
                        continue
                    }
                    settingCount++
                }
            }

            if (shipsKeys) {
                // A "key" that is not an int leaves the module key code unchanged.
                runCatching { obj.get("key").asInt }.getOrNull()?.let {
                    module.setKeyCode(KeyBinds.normalize(it, sdl))
                }
            }

            // A missing or non-boolean "enabled" keeps the current state. enable() or disable() is
            // called only when the state has to change.
            val wantEnabled = runCatching { obj.get("enabled").asBoolean }.getOrNull()
            if (wantEnabled != null) {
                if (wantEnabled && !module.isEnabled) module.enable()
                else if (!wantEnabled && module.isEnabled) module.disable()
            }
            moduleCount++
        }

        root.getAsJsonObject("hud")?.let { ConfigManager.applyHud(it) }
        // Block settings are read from the root no matter which modules the code lists.
        ConfigManager.applyBlockSettings(root)

        // A null or blank name falls back to "shared". uniqueName keeps the import from
        // overwriting a saved config.
        val saveName = uniqueName(fileName?.takeIf { it.isNotBlank() } ?: "shared")
        ConfigManager.save(saveName)
        return ImportResult(saveName, moduleCount, settingCount, unknown, unfitSettings, untouched)
    }

    /**
     * Reads [name] from `config/delicate/shared/` when it exists there, else the clipboard, and
     * imports it: the receiving end of [exportAndCopy]. Returns the chat message either way.
     * A [name] without an extension reads as `.txt`.
     */
    fun importFromFile(name: String?): String {
        // "a" and "a.txt" both read shared/a.txt. If no such file exists, the clipboard is read
        // instead, and name is still used as the save name.
        val file = name?.let { File(sharedDir(), if (it.endsWith(".txt")) it else "$it.txt") }
            ?.takeIf { it.isFile }
        val code = file?.readText() ?: DelicateMod.mc.keyboardHandler.clipboard
        return try {
            val result = importCode(code, file?.nameWithoutExtension ?: name)
            val notes = buildList {
                if (result.untouchedModules.isNotEmpty())
                    add("left as they were: ${result.untouchedModules.joinToString()}")
                if (result.unknownModules.isNotEmpty())
                    add("not in this build: ${result.unknownModules.joinToString()}")
                if (result.unfitSettings > 0)
                    add("${result.unfitSettings} setting${if (result.unfitSettings == 1) "" else "s"} did not fit")
            }
            "§5Imported§r ${result.moduleCount} modules, ${result.settingCount} settings as §f${result.name}§r" +
                (if (notes.isEmpty()) "" else "§7 (${notes.joinToString("; ")})") +
                "§r. Your previous config is still saved."
        } catch (e: IllegalArgumentException) {
            // Tell the user when the code came from the clipboard.
            val source = if (file == null) "§7 (read from the clipboard)" else ""
            "§cCould not import: ${e.message}$source"
        }
    }

    /** Whether a setting is shared: never string settings, key binds only when keys are included. */
    private fun shouldSerialize(setting: Setting<*>, includeKeys: Boolean): Boolean = when (setting) {
        is StringSetting -> false
        is KeybindSetting -> includeKeys
        else -> true
    }

    /** `config/delicate/shared`, where exported codes are written and imports are read from. */
    fun sharedDir(): File = FabricLoader.getInstance().configDir.resolve("delicate").resolve("shared").toFile()

    /** The sanitized [requested], suffixed with `-2`, `-3`, ... until it collides with no saved config. */
    private fun uniqueName(requested: String): String {
        // Example: "my cfg!" becomes "mycfg". If "mycfg" and "mycfg-2" are both saved, the result
        // is "mycfg-3".
        val clean = requested.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(32).ifEmpty { "shared" }
        val taken = ConfigManager.listConfigs().toSet()
        if (clean !in taken) return clean
        var index = 2
        while ("$clean-$index" in taken) index++
        return "$clean-$index"
    }

    // --- Wire format ------------------------------------------------------------------------

    private fun compress(json: String): String {
        val bytes = ByteArrayOutputStream()
        // use() closes the gzip stream, which writes the trailer before the bytes are read below.
        GZIPOutputStream(bytes).use { it.write(json.toByteArray(Charsets.UTF_8)) }
        // The URL-safe alphabet has no '+' or '/', and dropping '=' padding keeps the code
        // shorter. The getUrlDecoder used in decodeCode also accepts unpadded input.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray())
    }

    private fun decodeCode(code: String): JsonObject {
        val trimmed = code.trim()
        // Oversized text is refused before any base64 or gzip work is done.
        if (trimmed.length > MAX_CODE_LENGTH) throw IllegalArgumentException("too long to be a config")
        // indexOf skips any text before the prefix, such as a chat name pasted along with the
        // code.
        val start = trimmed.indexOf(PREFIX)
        if (start < 0) throw IllegalArgumentException("no config code found (it starts with $PREFIX)")
        val encoded = trimmed.substring(start + PREFIX.length)
            // Whitespace from line wraps in chat is dropped.
            .filterNot { it.isWhitespace() }
        val bytes = runCatching { Base64.getUrlDecoder().decode(encoded) }.getOrNull()
            ?: throw IllegalArgumentException("the code is damaged; copy all of it")

        val decompressed = ByteArrayOutputStream()
        runCatching {
            GZIPInputStream(ByteArrayInputStream(bytes)).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    decompressed.write(buffer, 0, read)
                    if (decompressed.size() > MAX_DECOMPRESSED_SIZE)
                        // This is thrown inside runCatching; its message contains "config", so the
                        // handler below passes it on unchanged. The check runs after each write,
                        // so at most MAX_DECOMPRESSED_SIZE plus one buffer is held.
                        throw IllegalArgumentException("too large to be a config")
                }
            }
        }.getOrElse { e ->
            // Keep the size cap's message; any other failure means the data is not valid gzip.
            throw IllegalArgumentException(e.message?.takeIf { "config" in it } ?: "the code is damaged; copy all of it")
        }

        // Input that parses as an array or a primitive fails asJsonObject and is reported as
        // damaged.
        val root = runCatching { JsonParser.parseString(decompressed.toString(Charsets.UTF_8)).asJsonObject }
            .getOrNull() ?: throw IllegalArgumentException("the code is damaged; copy all of it")
        return root
    }
}
