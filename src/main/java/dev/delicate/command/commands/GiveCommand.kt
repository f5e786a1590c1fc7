package dev.delicate.command.commands

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException
import dev.delicate.DelicateMod
import dev.delicate.command.Command
import net.minecraft.commands.arguments.item.ItemParser
import net.minecraft.world.item.ItemStack

// Parses a full item with components and places it into a hotbar slot in creative mode.
class GiveCommand : Command(
  name = "give",
  description = "Creative mode: give yourself any item, with components",
  usage = ".give <item[components]> [count]",
  aliases = arrayOf("i"),
) {
  override fun execute(args: List<String>) {
    val player = DelicateMod.mc.player ?: return
    if (!player.hasInfiniteMaterials()) {
      sendError("Only works in creative mode")
      return
    }

    if (args.isEmpty()) {
      sendError("Usage: $usage")
      return
    }

    val lastCount = args.last().toIntOrNull()
    val itemArgs = if (lastCount != null && args.size > 1) args.dropLast(1) else args
    val itemText = itemArgs.joinToString(" ")

    val stack: ItemStack = try {
      ItemParser(player.registryAccess()).parse(StringReader(itemText)).createItemStack(lastCount ?: 1)
    } catch (e: CommandSyntaxException) {
      sendError(e.message ?: "Could not read §f$itemText")
      return
    }

    // First empty hotbar slot, otherwise the selected one.
    val targetSlot = (0..8).firstOrNull { player.inventory.getItem(it).isEmpty }
      ?: player.inventory.selectedSlot

    CreativeItemSetter.setSlot(targetSlot, stack)
    sendMessage("§aGave §f${stack.count}x ${stack.hoverName.string} §ain slot §f${targetSlot + 1}")
  }
}
