/*
 * Renders the filled map held in either hand into a PNG under the game directory's
 * screenshots/maps folder, optionally enlarged. The command first checks the scale argument. It
 * then finds the map and its saved data, and paints each of the 128x128 color bytes into a
 * NativeImage. Last, it writes the file and reports the result in chat.
 */
package dev.delicate.command.commands

import com.mojang.blaze3d.platform.NativeImage
import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.core.component.DataComponents
import net.minecraft.world.item.Items
import net.minecraft.world.item.MapItem
import net.minecraft.world.level.material.MapColor
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class SaveMapCommand : Command("savemap", "Save the held map as a PNG image", ".savemap [scale 1-8]", *arrayOf("mapsave")) {

    override fun execute(args: List<String>) {
        val mc = DelicateMod.mc
        val player = mc.player ?: return
        val level = mc.level ?: return

        // With no argument the scale is 1. A non-numeric argument ends the command with an error,
        // so "0" parses and is only rejected by the range check below.
        val scale = args.firstOrNull()?.let { input ->
            input.toIntOrNull() ?: return sendError("\u00a7f$input \u00a7cis not a scale")
        } ?: 1
        if (scale !in 1..MAX_SCALE) return sendError("Scale goes from 1 to $MAX_SCALE")

        // The main hand is checked before the offhand, so if both hold maps, the main-hand map is
        // saved.
        val map = listOf(player.mainHandItem, player.offhandItem).firstOrNull { it.`is`(Items.FILLED_MAP) }
            ?: return sendError("Hold a filled map")
        val data = MapItem.getSavedData(map, level) ?: return sendError("This map has not loaded yet")
        // A map without an ID component is named with 0 in the file name and message.
        val id = map.get(DataComponents.MAP_ID)?.id() ?: 0

        NativeImage(MAP_SIZE * scale, MAP_SIZE * scale, true).use { image ->
            // Each map pixel becomes a scale x scale block in the image
            for (z in 0 until MAP_SIZE) for (x in 0 until MAP_SIZE) {
                // colors holds one signed byte per pixel in row-major order (x + z * 128). Masking
                // with 0xFF turns a byte such as -128 into 128, so the packed id is never
                // negative.
                val color = MapColor.getColorFromPackedId(data.colors[x + z * MAP_SIZE].toInt() and BYTE_MASK)
                // For example, at scale 2 map pixel (3, 5) fills image pixels x 6–7 and z 10–11.
                repeat(scale) { dz -> repeat(scale) { dx -> image.setPixel(x * scale + dx, z * scale + dz, color) } }
            }
            val dir = File(mc.gameDirectory, "screenshots/maps").apply { mkdirs() }
            val out = File(dir, "map_${id}_${LocalDateTime.now().format(FILE_TIME_FORMAT)}.png")
            // A write failure is reported in chat instead of thrown, and `use` closes the image in
            // both cases.
            runCatching { image.writeToFile(out) }
                .onSuccess { sendMessage("\u00a7aSaved map \u00a7f#$id \u00a7ato \u00a7f${out.name}") }
                .onFailure { sendError("Could not save the map: ${it.message}") }
        }
    }

    private companion object {
        const val MAP_SIZE = 128
        const val MAX_SCALE = 8
        const val BYTE_MASK = 0xFF
        val FILE_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    }
}
