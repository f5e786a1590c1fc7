package dev.delicate.util.world.wither

import dev.delicate.util.player.InventoryManager
import dev.delicate.util.world.portal.PortalSupplies
import kotlin.math.min
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.core.component.DataComponents
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.EndCrystalItem
import net.minecraft.world.item.EnderpearlItem
import net.minecraft.world.item.FireworkRocketItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/** What a Wither summon needs, and how to bring it into the hotbar. */
object WitherSupplies {
  /** Main inventory, not the armour slots and not the offhand. */
  private const val INVENTORY_SIZE = 36
  /**
   * Menu slot numbers for the main inventory rows. In the player inventory menu these match the
   * inventory indices 9 to 35, so source can be passed straight to the click.
   */
  private const val MAIN_START = 9
  private const val MAIN_END = 35

  /** Body blocks needed for one Wither. */
  const val BODY = 4

  /** Wither skeleton skulls needed for one Wither. */
  const val HEADS = 3

  /** Anything the vanilla summoning package accepts as the body. */
  fun isBody(stack: ItemStack): Boolean =
      stack.`is`(Items.SOUL_SAND) || stack.`is`(Items.SOUL_SOIL) // bit-ctrl:allow-bare-item-literal

  /** Wither skeleton skulls. Zombie and skeleton skulls do not summon a Wither. */
  fun isHead(stack: ItemStack): Boolean = stack.`is`(Items.WITHER_SKELETON_SKULL) // bit-ctrl:allow-bare-item-literal

  /** A name tag carrying a custom name. */
  fun isRenamedTag(stack: ItemStack): Boolean = stack.`is`(Items.NAME_TAG) && stack.has(DataComponents.CUSTOM_NAME) // bit-ctrl:allow-bare-item-literal

  /** Total of [wanted] items across the whole inventory, hotbar and main. */
  fun count(player: LocalPlayer, wanted: (ItemStack) -> Boolean): Int {
    var total = 0
    for (i in 0 until INVENTORY_SIZE) {
      val stack = player.inventory.getItem(i)
      if (wanted(stack)) total += stack.count
    }
    return total
  }

  /** Which hotbar slot has a stack [wanted] in it, or `null`. Shared with the portal placer. */
  fun hotbarSlot(player: LocalPlayer, wanted: (ItemStack) -> Boolean): Int? = PortalSupplies.hotbarSlot(player, wanted)

  /** How many full summonings the inventory can still pay for — the body stock, the skull stock, and,
   *  when [naming] is on, the renamed name tags as well. */
  fun withersLeft(player: LocalPlayer, naming: Boolean): Int {
    val byBody = count(player, ::isBody) / BODY
    val byHeads = count(player, ::isHead) / HEADS
    // One renamed tag is used per Wither, so the tag count is not divided. When naming is off,
    // Int.MAX_VALUE keeps tags from limiting the result. Example: 9 body blocks, 7 skulls and 5
    // tags give min(2, 2, 5) = 2.
    val byTags = if (naming) count(player, ::isRenamedTag) else Int.MAX_VALUE
    return min(min(byBody, byHeads), byTags)
  }

  /**
   * Bring [what] from the main inventory into the hotbar, or explain what the player has to do.
   */
  fun fetch(player: LocalPlayer, wanted: (ItemStack) -> Boolean, what: String, refill: Boolean): String {
    if (!refill) return "Put $what in your hotbar, or turn on Refill Hotbar."
    val menu = player.inventoryMenu
    // Swap the first matching main-inventory slot into a spare hotbar slot.
    val source = (MAIN_START..MAIN_END).firstOrNull { wanted(menu.getSlot(it).item) }
        ?: return "Put $what in your hotbar."
    val destination = spareHotbarSlot(player)
    if (destination == -1) return "Free a hotbar slot for $what."
    val controller = Minecraft.getInstance().gameMode
    // If the click is not ready, nothing is sent this call, but the same message is still
    // returned.
    if (controller != null && InventoryManager.readyToClick(player, InventoryManager.ClickPolicy.PAUSE)) {
      // For SWAP the button is a hotbar index from 0 to 8, so destination is used as given.
      controller.handleContainerInput(menu.containerId, source, destination, ContainerInput.SWAP, player)
    }
    return "Moving $what to your hotbar."
  }

  /** An empty hotbar slot, or else the last slot, other than the selected and held ones, holding
   *  nothing worth keeping. */
  private fun spareHotbarSlot(player: LocalPlayer): Int {
    val inventory = player.inventory
    val held = InventoryManager.heldSlot()
    // The held slot is skipped even when empty, so the fetched stack never lands there.
    for (i in 0 until 9) {
      if (inventory.getItem(i).isEmpty && i != held) return i
    }
    // Searching from slot 8 backwards replaces the rightmost junk first and never touches the
    // selected slot.
    for (i in 8 downTo 0) {
      if (i == inventory.selectedSlot || i == held) continue
      val stack = inventory.getItem(i)
      if (!keeps(stack)) return i
    }
    // -1 means every other hotbar slot holds something keeps() protects.
    return -1
  }

  /** Whether [stack] is something the player likely wants to keep in the hotbar. */
  private fun keeps(stack: ItemStack): Boolean {
    val item = stack.item
    if (
        item is BlockItem ||
        item is EndCrystalItem ||
        item is EnderpearlItem ||
        item is FireworkRocketItem ||
        stack.`is`(Items.TOTEM_OF_UNDYING) || // bit-ctrl:allow-bare-item-literal
        stack.`is`(Items.NAME_TAG) // bit-ctrl:allow-bare-item-literal
    ) {
      return true
    }
    return stack.has(DataComponents.FOOD) ||
        stack.has(DataComponents.TOOL) ||
        stack.has(DataComponents.MAX_DAMAGE) ||
        stack.has(DataComponents.POTION_CONTENTS)
  }
}
