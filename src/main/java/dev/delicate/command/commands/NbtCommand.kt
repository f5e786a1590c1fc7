/*
 * Encodes the main-hand item stack to NBT with the item stack codec, then copies the full text to
 * the clipboard or prints it to chat. Outside a world nothing happens, and an empty hand or a
 * failed encode ends with an error.
 */
package dev.delicate.command.commands

import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.nbt.NbtOps
import net.minecraft.world.item.ItemStack

/**
 * Shows the held item's data as NBT, or copies it to the clipboard.
 */
class NbtCommand : Command(
    name = "nbt",
    description = "Show the held item's data, or copy it",
    usage = ".nbt [copy]",
    aliases = arrayOf("components")
) {
    override fun execute(args: List<String>) {
        val mc = DelicateMod.mc
        val player = mc.player ?: return
        val stack = player.mainHandItem
        if (stack.isEmpty) {
            sendError("Hold an item first")
            return
        }

        // Encoded with the player's registry access so registry-backed components can be written.
        val encoded = ItemStack.CODEC
            .encodeStart(player.registryAccess().createSerializationContext(NbtOps.INSTANCE), stack)
            .result()
            .orElse(null)
        if (encoded == null) {
            sendError("This item could not be written out")
            return
        }

        val text = encoded.toString()
        // Only the first argument counts, compared in lower case, so COPY works too and any other
        // word falls through to printing.
        if (args.firstOrNull()?.lowercase() == "copy") {
            mc.keyboardHandler.setClipboard(text)
            sendMessage("§aCopied §f${text.length} §acharacters of item data")
            return
        }

        // Chat output keeps the first 240 characters; a 1000-character encoding shows 240
        // characters, then a note giving 1000 as the full length.
        sendMessage("§f" + if (text.length > 240) {
            text.take(240) + "§7... (${text.length} long, §f.nbt copy§7 for all of it)"
        } else {
            text
        })
    }
}
