/*
 * Keeps at most one skybox texture, cached by file name and modification time, so repeated
 * loadSkybox calls for an unchanged file return the same instance. listSkyboxNames supplies the
 * names that loadSkybox accepts. loadSkybox closes the previous texture through clearSkybox before
 * it reads a new one. isWide reflects the last image that decoded successfully.
 */
package dev.delicate.util

import com.mojang.blaze3d.platform.NativeImage
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.textures.FilterMode
import dev.delicate.DelicateMod
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.client.renderer.texture.DynamicTexture
import java.io.File
import java.io.FileFilter

/**
 * Reads optional user-provided skybox textures from `config/delicate/skybox/<name>.png`.
 * The image is read into a [NativeImage] and uploaded as a linear-repeating texture.
 */
object SkyboxManager {
    const val NONE_OPTION = "None"

    private const val PNG_EXTENSION = ".png"

    private val skyboxDirectory: File =
        FabricLoader.getInstance().configDir.resolve("delicate").resolve("skybox").toFile()
    private var currentName: String? = null
    private var currentLastModified = 0L
    private var currentTexture: SkyboxTexture? = null
    private var currentIsWide = false

    val isWide: Boolean get() = currentIsWide

    fun getSkyboxDirectory(): File = skyboxDirectory

    fun listSkyboxNames(): List<String> {
        if (!skyboxDirectory.isDirectory) skyboxDirectory.mkdirs()
        val names = skyboxDirectory.listFiles(FileFilter(::isPngFile))
            ?.map { it.name.dropLast(PNG_EXTENSION.length) }
            ?.sorted()
            ?: emptyList()
        // If there are no PNG files, or listFiles returns null, the list holds only NONE_OPTION,
        // so a selector always has at least one entry.
        return names.ifEmpty { listOf(NONE_OPTION) }
    }

    fun loadSkybox(name: String): DynamicTexture? {
        if (name == NONE_OPTION) return clearSkybox()

        val file = File(skyboxDirectory, name + PNG_EXTENSION)
        val lastModified = file.lastModified()
        // A missing file reports lastModified 0, so asking again for the same missing name hits
        // this cache and returns the null stored by the earlier miss.
        if (name == currentName && lastModified == currentLastModified) return currentTexture

        // The old texture is closed before the read, so a failed read leaves no skybox rather than
        // the previous one.
        clearSkybox()
        currentName = name
        // These are recorded before the read, so a file that fails to decode is not retried until
        // its modification time changes.
        currentLastModified = lastModified
        if (!file.isFile) return null

        val image = runCatching { file.inputStream().use(NativeImage::read) }
            .onFailure { DelicateMod.logger.warn("[Skybox] Could not read ${file.name}", it) }
            .getOrNull() ?: return null

        // Wide when the aspect ratio is at least 1.9:1
        val isWide = image.width * 10 >= image.height * 19
        // Integer math, e.g. 2048x1024 gives 20480 >= 19456 (wide), while 1024x1024 gives 10240 <
        // 19456 (not wide).
        currentIsWide = isWide
        val texture = SkyboxTexture(name, image)
        currentTexture = texture
        return texture
    }

    /**
     * Returns null so that loadSkybox can return this result directly. Clearing currentName is
     * enough to prevent a cache hit, so currentLastModified is left as it is.
     */
    fun clearSkybox(): DynamicTexture? {
        currentTexture?.close()
        currentTexture = null
        currentName = null
        currentIsWide = false
        return null
    }

    private fun isPngFile(file: File): Boolean =
        file.isFile && file.name.endsWith(PNG_EXTENSION, ignoreCase = true)

    private class SkyboxTexture(name: String, image: NativeImage) :
        DynamicTexture({ "delicate skybox $name" }, image) {
        init {
            sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR)
        }
    }
}
