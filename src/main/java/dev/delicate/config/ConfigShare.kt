/*
 * Turns module state into a text code and back. export walks the chosen modules, writes each one's
 * enabled flag, optional key and its non-default shareable settings into a JSON tree through
 * SettingCodec, and adds the HUD layout when it applies. It then gzips that tree and
 * base64-encodes it behind PREFIX. import runs decode, checks the header and saves the active
 * profile. It then resets and reapplies each known, unguarded module and saves the result under a
 * free name from uniqueName. shareToClipboard and importFrom wrap these for the clipboard and the
 * shared folder, turning counts and IllegalArgumentException messages into chat text with § colour
 * codes.
 */
package dev.delicate.config

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import dev.delicate.DelicateMod
import dev.delicate.module.Module
import dev.delicate.module.ModuleManager
import dev.delicate.module.setting.Binds
import dev.delicate.module.setting.KeybindSetting
import dev.delicate.module.setting.Setting
import dev.delicate.module.setting.StringSetting
import net.fabricmc.loader.api.FabricLoader
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Portable configuration codes. [PREFIX] plus gzipped JSON in URL-safe base64. */
object ConfigShare {

    const val PREFIX = "DLC1:"
    /**
     * Every export carries this number, and import rejects any code whose format is higher.
     */
    const val FORMAT = 1
    /**
     * decode checks the trimmed text length against this limit before any decoding is done.
     */
    private const val MAX_CODE_CHARS = 1_000_000
    /**
     * decode checks the inflated output against this limit while it streams, so a short code that
     * expands hugely stops at about 4 MiB.
     */
    private const val MAX_JSON_BYTES = 4 * 1024 * 1024

    /** Modules an import never changes. */
    private val GUARDED = setOf("Announcer", "AntiAFK", "AutoEZ", "AutoReply", "Spam", "AutoLog")

    /**
     * settings counts only the shareable settings that differ from their defaults, summed over the
     * exported modules.
     */
    class Exported(val code: String, val modules: Int, val settings: Int)

    /**
     * skippedSettings counts values found in the code that were not shareable here or that
     * ConfigManager.readSetting refused.
     */
    class Imported(
        val profile: String,
        val modules: Int,
        val settings: Int,
        val unknownModules: List<String>,
        val skippedSettings: Int,
        val guarded: List<String>,
    )

    /**
     * [Options.modules] `null` exports everything and also stores the HUD layout;
     * [Options.binds] also exports keybinds.
     */
    fun export(options: Options = Options()): Exported {
        val modules = options.modules
        val binds = options.binds
        val root = JsonObject().apply {
            addProperty("format", FORMAT)
            addProperty("client", "Delicate")
            addProperty("keys", "sdl")
            addProperty("scope", if (modules == null) "full" else "partial")
        }

        // A null selection means every module in ModuleManager.
        val selected = modules ?: ModuleManager.modules
        val modulesJson = JsonObject()
        var settingCount = 0
        for (module in selected) {
            val moduleJson = JsonObject().apply {
                addProperty("enabled", module.enabled)
                // import treats the presence of "key" as the signal to apply the module key and
                // its KeybindSettings.
                if (binds) addProperty("key", module.key)
            }
            val settingsJson = JsonObject()
            for (setting in module.settings) {
                // Only shareable settings that differ from their defaults.
                if (!shareable(setting, binds) || setting.isDefault()) continue
                SettingCodec.write(settingsJson, setting)
                settingCount++
            }
            // A module with no changed settings still gets an entry, so import can set its on/off
            // state.
            if (settingsJson.size() > 0) moduleJson.add("settings", settingsJson)
            modulesJson.add(module.name, moduleJson)
        }
        root.add("modules", modulesJson)

        // The HUD layout comes along with full exports and with selections that include the HUD module.
        if (modules == null || selected.any { it.name == "HUD" }) {
            root.add("hud", ConfigManager.hudJson())
        }

        // For example, Options(listOf(hudModule)) gives scope "partial", includes the HUD layout
        // and returns modules = 1.
        return Exported(PREFIX + encode(root.toString()), selected.size, settingCount)
    }

    /** Import [code] under [profile] (or "shared") and save it. Throws IllegalArgumentException with a user-facing reason. */
    fun import(code: String, profile: String? = null): Imported {
        // decode reports every failure it detects as IllegalArgumentException, which importFrom
        // turns into a chat message.
        val root = decode(code)
        val format = root.get("format")?.asInt
        if (root.get("client")?.asString != "Delicate" || format == null) {
            throw IllegalArgumentException("not a Delicate config")
        }
        if (format > FORMAT) {
            throw IllegalArgumentException("made by a newer Delicate (format $format); update to import it")
        }
        // Only the exact string "sdl" sets this flag, which is then passed to readSetting and
        // Binds.load.
        val sdl = root.get("keys")?.asString == "sdl"
        val modulesJson = root.getAsJsonObject("modules")
            ?: throw IllegalArgumentException("the code has no modules in it")

        // Save the current profile before changing anything.
        ConfigManager.save(ConfigManager.activeName())

        val unknown = mutableListOf<String>()
        val guarded = mutableListOf<String>()
        var modulesApplied = 0
        var settingsApplied = 0
        var skipped = 0

        // Entries are handled in the code's order, and each name counts toward at most one of the
        // result lists or modulesApplied.
        for ((name, element) in modulesJson.entrySet()) {
            val module = ModuleManager.modules.firstOrNull { it.name == name }
            if (module == null) {
                unknown.add(name)
                continue
            }
            // A guarded module keeps its enabled state, key and settings, even though the code
            // lists it.
            if (name in GUARDED) {
                guarded.add(name)
                continue
            }

            // An entry that is not an object is skipped without being counted anywhere.
            val moduleJson = element.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val binds = moduleJson.has("key")
            // Settings the code does not mention go back to their defaults.
            for (setting in module.settings) if (shareable(setting, binds)) setting.reset()
            val settingsJson = moduleJson.getAsJsonObject("settings")
            if (settingsJson != null) {
                for (setting in module.settings) {
                    val value = SettingCodec.find(settingsJson, setting) ?: continue
                    if (!shareable(setting, binds)) { skipped++; continue }
                    // readSetting's boolean decides whether a found value counts as applied or
                    // skipped.
                    if (ConfigManager.readSetting(module, setting, value, sdl)) settingsApplied++ else skipped++
                }
            }
            // Keys only when the code carries them; otherwise this client's own binds stand.
            if (binds) runCatching { moduleJson.get("key").asInt }.getOrNull()?.let {
                module.key = Binds.load(it, sdl)
            }
            val enabled = runCatching { moduleJson.get("enabled").asBoolean }.getOrNull()
            if (enabled != null) {
                // enable and disable are called only when the state actually changes.
                if (enabled && !module.enabled) module.enable()
                else if (!enabled && module.enabled) module.disable()
            }
            // The module counts as applied even if the code left it unchanged.
            modulesApplied++
        }

        root.getAsJsonObject("hud")?.let(ConfigManager::applyHud)
        ConfigManager.readBlockLists(root)

        // A blank or missing profile falls back to "shared". If "shared" and "shared-2" already
        // exist, the result is "shared-3".
        val target = uniqueName(profile?.ifBlank { null } ?: "shared")
        // The new profile captures the imported state, while the profile saved before the changes
        // keeps the old one.
        ConfigManager.save(target)

        return Imported(target, modulesApplied, settingsApplied, unknown, skipped, guarded)
    }

    /** `delicate/shared` under the config dir. */
    val sharedDir: File get() = FabricLoader.getInstance().configDir.resolve("delicate").resolve("shared").toFile()

    /**
     * Copy a code to the clipboard, and also write it to `shared/<name>.txt` when
     * [file] is given.
     */
    fun shareToClipboard(options: Options = Options(), file: String? = null): String {
        val exported = export(options)
        DelicateMod.mc.keyboardHandler.setClipboard(exported.code)
        val count = "${exported.modules} module${if (exported.modules == 1) "" else "s"}, ${exported.settings} changed setting${if (exported.settings == 1) "" else "s"}"
        if (file == null) {
            return "§5Share code§r copied: $count, ${exported.code.length} characters. Paste it anywhere; import with §f.config import"
        }
        // For example, "my cfg!" becomes "mycfg", and a name with nothing left becomes "config".
        // An existing file with that name is overwritten.
        val name = file.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.ifEmpty { "config" }
        sharedDir.mkdirs()
        val out = File(sharedDir, "$name.txt")
        out.writeText(exported.code)
        return "§5Exported§r $count to §fshared/${out.name}§r (also copied)"
    }

    /**
     * Import from `shared/<name>` when [fileOrProfile] names an existing file, otherwise the clipboard.
     * The profile is named after the file.
     */
    fun importFrom(fileOrProfile: String?): String {
        // Both "pvp" and "pvp.txt" resolve to shared/pvp.txt, which is used only if it exists as a
        // file. Otherwise the clipboard is read, and the raw argument becomes the profile name.
        val source = fileOrProfile?.let { name -> File(sharedDir, if (name.endsWith(".txt")) name else "$name.txt").takeIf { it.isFile } }
        val code = source?.readText() ?: DelicateMod.mc.keyboardHandler.clipboard
        val imported = try {
            import(code, source?.nameWithoutExtension ?: fileOrProfile)
        } catch (e: IllegalArgumentException) {
            // A failed import changes nothing after decode, but the active profile may already
            // have been saved.
            return "§cCould not import: ${e.message}" + if (source == null) "§7 (read from the clipboard)" else ""
        }
        val notes = buildList {
            if (imported.guarded.isNotEmpty()) add("left as they were: ${imported.guarded.joinToString()}")
            if (imported.unknownModules.isNotEmpty()) add("not in this build: ${imported.unknownModules.joinToString()}")
            if (imported.skippedSettings > 0) add("${imported.skippedSettings} setting${if (imported.skippedSettings == 1) "" else "s"} did not fit")
        }
        return "§5Imported§r ${imported.modules} modules, ${imported.settings} settings as §f${imported.profile}§r" +
            (if (notes.isNotEmpty()) "§7 (${notes.joinToString("; ")})" else "") + "§r. Your previous config is still saved."
    }

    class Options(val modules: Collection<Module>? = null, val binds: Boolean = false)

    /**
     * Used on both sides, so export and import agree on what moves. StringSettings never do, and
     * KeybindSettings only when keys are included.
     */
    private fun shareable(setting: Setting<*>, binds: Boolean): Boolean = when (setting) {
        is StringSetting -> false
        is KeybindSetting -> binds
        else -> true
    }

    /** A free profile name from [base]: cleaned, at most 32 characters, numbered when taken. */
    private fun uniqueName(base: String): String {
        // For example, "My Config!!" becomes "MyConfig", and text with no allowed characters falls
        // back to "shared".
        val safe = base.filter { it.isLetterOrDigit() || it == '-' || it == '_' }.take(32).ifEmpty { "shared" }
        val taken = ConfigManager.list().toSet()
        if (safe !in taken) return safe
        var n = 2
        // Numbering starts at 2 and takes the first free suffix.
        while ("$safe-$n" in taken) n++
        return "$safe-$n"
    }

    private fun encode(json: String): String {
        val bytes = ByteArrayOutputStream()
        // use closes the gzip stream so its trailer is written before the bytes are read.
        GZIPOutputStream(bytes).use { it.write(json.toByteArray()) }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray())
    }

    private fun decode(code: String): JsonObject {
        val text = code.trim()
        if (text.length > MAX_CODE_CHARS) throw IllegalArgumentException("too long to be a config")
        // Text before the first PREFIX is ignored, so a code pasted inside a chat message still
        // decodes.
        val start = text.indexOf(PREFIX)
        if (start < 0) throw IllegalArgumentException("no config code found (it starts with $PREFIX)")

        // The code may sit inside other text and be broken across lines.
        val body = text.substring(start + PREFIX.length).filterNot(Char::isWhitespace)
        val packed = runCatching { Base64.getUrlDecoder().decode(body) }.getOrElse {
            throw IllegalArgumentException("the code is damaged; copy all of it")
        }
        val json = ByteArrayOutputStream()
        runCatching {
            GZIPInputStream(packed.inputStream()).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    json.write(buffer, 0, read)
                    // The size check runs after each write, so the output can pass the limit by up
                    // to one buffer before the read stops.
                    if (json.size() > MAX_JSON_BYTES) throw IllegalArgumentException("too large to be a config")
                }
            }
        }.onFailure {
            // The size message contains "config" and survives, while any gzip error becomes the
            // generic damaged message.
            throw IllegalArgumentException(it.message?.takeIf { m -> m.contains("config") } ?: "the code is damaged; copy all of it")
        }
        // Valid JSON that is not an object, such as an array, also fails here as damaged.
        return runCatching { JsonParser.parseString(json.toString(Charsets.UTF_8)).asJsonObject }
            .getOrElse { throw IllegalArgumentException("the code is damaged; copy all of it") }
    }
}
