/*
 * Opens the delicate subfolder of the Fabric config directory with Blaze3D.openPath, creating the
 * folder first so the path exists.
 */
package dev.delicate.command.commands

import com.mojang.blaze3d.Blaze3D
import dev.delicate.command.Command
import net.fabricmc.loader.api.FabricLoader

class FolderCommand : Command("folder", "Open Delicate's config folder", ".folder", aliases = arrayOf("openfolder")) {
    override fun execute(args: List<String>) {
        val path =
            FabricLoader
                .getInstance()
                .configDir
                .resolve("delicate")
        path.toFile().mkdirs()
        Blaze3D.openPath(path)
    }
}
