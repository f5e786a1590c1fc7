/*
 * Builds a small chest menu by hand and checks that QuickMoveHelper picks one click at a time to
 * carry kit items into their slots. Each findMoveTarget call looks at the menu as it stands and
 * returns one ClickAction (menu slot, button, click type), or null when nothing is left to move.
 * The test performs that click through the game mode, which changes the menu before the next call,
 * so calls must alternate with clicks.
 */
package dev.delicate.kit

import net.minecraft.client.main.Main
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.world.Container
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerInput
import net.minecraft.world.inventory.Slot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Regearing from an open container into the slots a kit names, as RegearModule clicks it. */
class QuickMoveHelperTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!
    /**
     * A plain four-slot container; setItem only stores the stack and notifies nothing.
     */
    private val chest = object : Container {
        val items = Array(4) { ItemStack.EMPTY }
        override fun getContainerSize() = items.size
        override fun getItem(slot: Int): ItemStack = items[slot]
        override fun setItem(slot: Int, stack: ItemStack) {
            items[slot] = stack
        }
    }

    /** A four-slot container above the player's main rows and hotbar. */
    private val menu = object : AbstractContainerMenu(7) {
        // Menu indices follow the order slots are added: 0-3 are the chest, 4-30 are inventory
        // slots 9-35, and 31-39 are hotbar slots 0-8.
        init {
            for (i in 0 until 4) addSlot(Slot(chest, i))
            for (i in 9 until 36) addSlot(Slot(player.inventory, i))
            for (i in 0 until 9) addSlot(Slot(player.inventory, i))
        }
    }

    /**
     * Sends the chosen click the way the game does, and that is what sends the click packet.
     */
    private fun click(action: ClickAction) =
        mc.gameMode!!.handleContainerInput(menu.containerId, action.slot, action.button, action.clickType, player)

    @Test
    fun `a kit's items move from the container into their slots, one click packet each`() {
        // This menu must be the open one for the game mode's clicks to act on it.
        player.containerMenu = menu
        chest.setItem(0, ItemStack(Items.OBSIDIAN, 64))
        chest.setItem(1, ItemStack(Items.END_CRYSTAL, 64))
        chest.setItem(2, ItemStack(Items.TOTEM_OF_UNDYING, 1))
        // Kit slot 2 is a hotbar slot and slot 40 is the offhand; the kit names no slot for the
        // obsidian.
        val kit = KitLayout("Pvp", mapOf(2 to KitItem("minecraft:end_crystal"), 40 to KitItem("minecraft:totem_of_undying")))
        val helper = QuickMoveHelper(kit)

        // Every call passes 4, the number of chest slots at the front of this menu.
        val toHotbar = helper.findMoveTarget(player, menu, 4)!!
        // A SWAP with button 2 exchanges menu slot 1, the crystals, with hotbar slot 2 in one
        // click.
        assertEquals(listOf(1, 2, ContainerInput.SWAP), listOf(toHotbar.slot, toHotbar.button, toHotbar.clickType))
        click(toHotbar)
        assertTrue(player.inventory.getItem(2).`is`(Items.END_CRYSTAL))

        val toOffhand = helper.findMoveTarget(player, menu, 4)!!
        // Button 40 is the swap-with-offhand button, used here for kit slot 40.
        assertEquals(listOf(2, 40, ContainerInput.SWAP), listOf(toOffhand.slot, toOffhand.button, toOffhand.clickType))
        click(toOffhand)
        assertTrue(player.offhandItem.`is`(Items.TOTEM_OF_UNDYING))

        // The obsidian has no slot in the kit.
        assertNull(helper.findMoveTarget(player, menu, 4))
        val clicks = mc.connection!!.sentPackets.filterIsInstance<ServerboundContainerClickPacket>()
        // Exactly two container clicks were sent, one for each click call.
        assertEquals(2, clicks.size)
    }

    @Test
    fun `a kit's main-row item is taken while an armor slot is empty`() {
        player.containerMenu = menu
        chest.setItem(3, ItemStack(Items.COBWEB, 64))
        // Kit slot 9 is in the main rows, which a SWAP button cannot reach, so this move takes two
        // clicks.
        val helper = QuickMoveHelper(KitLayout("Webs", mapOf(9 to KitItem("minecraft:cobweb"))))
        val take = helper.findMoveTarget(player, menu, 4)!!
        // A PICKUP with button 0 lifts the whole cobweb stack from chest slot 3 onto the cursor.
        assertEquals(listOf(3, 0, ContainerInput.PICKUP), listOf(take.slot, take.button, take.clickType))
        click(take)
        // The next target is the click that puts the carried stack down.
        click(helper.findMoveTarget(player, menu, 4)!!)
        // Only checks that the webs landed somewhere in the player's 36 slots, not in slot 9
        // itself.
        assertTrue((0..35).any { player.inventory.getItem(it).`is`(Items.COBWEB) })
    }
}
