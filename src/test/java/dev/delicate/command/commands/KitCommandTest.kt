/*
 * Saves a kit named pvp from the player's inventory, then enables Regear and checks that it picked
 * that kit and found nothing to fill. Lines are typed through the connection's sendChat, and
 * replies are read from the three newest chat lines with colour codes removed. The kit and the
 * sword are removed after each test so they do not carry over.
 */
package dev.delicate.command.commands

import dev.delicate.kit.KitManager
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.RegearModule
import net.minecraft.client.main.Main
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The kit command, typed in chat, and the kit it leaves picked for Regear. */
class KitCommandTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    private fun type(line: String) = mc.connection!!.sendChat(line)

    private fun lines() = mc.gui.hud.chat.shownLines.take(3).map { it.replace(Regex("§."), "") }

    @AfterEach
    fun cleanUp() {
        KitManager.removeKit("pvp")
        player.inventory.setItem(0, ItemStack.EMPTY)
    }

    @Test
    fun `kit save picks the kit Regear fills up to, and kit alone shows its usage`() {
        player.inventory.setItem(0, ItemStack(Items.DIAMOND_SWORD))
        type(".kit save pvp")
        val regear = ModuleRegistry.findModuleByClass(RegearModule::class.java)!!
        regear.enable()
        // modeInfo names the kit Regear fills up to, the one just saved.
        assertEquals("pvp", regear.modeInfo)
        // The inventory still holds all of it.
        assertTrue(lines().any { "[Regear] pvp is already full" in it }) { lines().toString() }
        type(".kit")
        assertTrue("Usage: .kit <save|del|rename|select|list>" in lines().first()) { lines().toString() }
    }
}
