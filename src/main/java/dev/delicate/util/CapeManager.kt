package dev.delicate.util

import com.mojang.blaze3d.platform.NativeImage
import dev.delicate.DelicateMod
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.Minecraft
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier
import java.io.File

/**
 * Reads capes from `<config>/delicate/capes/`. Each PNG there is registered as a
 * dynamic texture under `delicate:capes/<name>` the first time it is requested.
 */
object CapeManager {

    /** Cape name meaning no cape. */
    const val NONE_OPTION = "None"

    val capesDir: File = FabricLoader.getInstance().configDir
        .resolve("delicate").resolve("capes").toFile()

    private val textureCache = HashMap<String, ClientAsset.Texture?>()

    /** Names of every `.png` in the capes dir (alphabetical), or just [NONE_OPTION] when there are none. Creates the dir if it is missing. */
    fun listCapeNames(): List<String> {
        if (!capesDir.isDirectory) capesDir.mkdirs()
        // listFiles returns null when the dir can't be read, and orEmpty below covers that.
        val files = capesDir.listFiles { file -> file.isPngFile() }
        // dropLast(4) strips the extension in any case, since the filter ignores case.
        val names = files?.map { it.name.dropLast(4) }?.sorted().orEmpty()
        return if (names.isEmpty()) listOf(NONE_OPTION) else names
    }

    /** Registers [name]'s PNG as a client texture and returns it as a [ClientAsset.Texture], cached. `null` for [NONE_OPTION] or when the file is missing or unreadable. */
    fun getCapeTexture(name: String): ClientAsset.Texture? {
        if (name == NONE_OPTION) return null
        // containsKey keeps a cached null, so a missing or broken file is not re-read until
        // clearTextures.
        return if (textureCache.containsKey(name)) textureCache[name] else loadTexture(name).also { textureCache[name] = it }
    }

    /** Releases every registered cape texture and empties the cache. */
    fun clearTextures() {
        if (textureCache.isEmpty()) return
        val textures = Minecraft.getInstance().textureManager
        // Ids are rebuilt from the cached names. This includes names whose load failed and were
        // never registered.
        for (name in textureCache.keys) textures.release(capeIdentifier(name))
        textureCache.clear()
    }

    private fun loadTexture(name: String): ClientAsset.Texture? {
        val file = capesDir.listFiles { f -> f.isPngFile() && f.name.dropLast(4) == name }?.firstOrNull()
            ?: File(capesDir, "$name.png")
        if (!file.isFile) return null
        val image = try {
            file.inputStream().use { NativeImage.read(it) }
        } catch (t: Throwable) {
            DelicateMod.logger.warn("[Cape] Could not read ${file.name}", t)
            return null
        }
        // A 64x32 image passes this check and 64x64 does not. A failing image is only warned about
        // and still gets loaded.
        if (image.width * 1 != image.height * 2) {
            DelicateMod.logger.warn("[Cape] ${file.name} is ${image.width}x${image.height}; capes are 2:1 (64x32) and this will be stretched")
        }
        val texture = capeIdentifier(name)
        val dynamic = DynamicTexture({ capeLabel(name) }, image)
        Minecraft.getInstance().textureManager.register(texture, dynamic)
        return ClientAsset.ResourceTexture(texture, texture)
    }

    // Texture ids are namespace:path, where the path is limited to [a-z0-9/._-],
    // but file names in the capes dir may contain other characters (e.g. spaces).
    private fun capeIdentifier(name: String): Identifier =
        Identifier.fromNamespaceAndPath("delicate", "capes/" + name.lowercase().map {
            // "My Cape" becomes "capes/my_cape", so distinct file names can map to the same id.
            if (it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' || it == '-') it else '_'
        }.joinToString(""))

    private fun File.isPngFile(): Boolean = isFile && name.endsWith(".png", ignoreCase = true)

    private fun capeLabel(name: String): String = "delicate cape $name"
}
