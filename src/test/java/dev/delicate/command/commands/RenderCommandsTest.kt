/*
 * Runs the xray, search and peek commands through CommandManager.dispatch and checks the XRay and
 * Search block lists and the screen peek opens. Replies are read as the newest chat line with
 * colour codes removed, and block names typed without a namespace come back with minecraft: in
 * front. Peek is run with TooltipModule enabled and its work is finished by running all pending
 * tasks before each check; screen, hand and module are put back in a finally block.
 */
package dev.delicate.command.commands

import dev.delicate.command.CommandManager
import dev.delicate.gui.ShulkerBoxPreviewScreen
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SearchModule
import dev.delicate.module.modules.render.TooltipModule
import dev.delicate.module.modules.render.XRayModule
import net.minecraft.client.main.Main
import net.minecraft.core.component.DataComponents
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.ItemContainerContents
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** xray, search and peek, the render modules' commands. */
class RenderCommandsTest {
    private val mc = Main.startForTests()

    private fun run(line: String): String {
        CommandManager.dispatch(line)
        return mc.gui.hud.chat.shownLines.first().replace(Regex("§."), "")
    }

    @Test
    fun `xray adds a known block and refuses an unknown one`() {
        val blocks = ModuleRegistry.findModuleByClass(XRayModule::class.java)!!.blocks
        assertTrue("Added minecraft:stone to xray list" in run("xray add stone"))
        assertTrue(blocks.isSelected("minecraft:stone"))
        assertTrue("Unknown block nosuchblock" in run("xray add nosuchblock"))
        // reset clears the xray list, so stone does not stay selected for later tests.
        run("xray reset")
        assertFalse(blocks.isSelected("minecraft:stone"))
    }

    @Test
    fun `search adds and removes a block and names an unknown action`() {
        val blocks = ModuleRegistry.findModuleByClass(SearchModule::class.java)!!.blocksSetting
        assertTrue("Added minecraft:chest to search list" in run("search add chest"))
        // blocksearch gets the same command's answer, and removing takes chest off the list again.
        assertTrue("Removed minecraft:chest from search list" in run("blocksearch remove chest"))
        assertFalse(blocks.isSelected("minecraft:chest"))
        // A word that is not a known action is named in the reply.
        assertTrue("Unknown action frobnicate" in run("search frobnicate"))
    }

    @Test
    fun `peek opens a held shulker and says so when nothing can be peeked`() {
        ModuleRegistry.findModuleByClass(TooltipModule::class.java)!!.enable()
        val player = mc.player!!
        try {
            // With nothing held the reply asks for a shulker box; it is read unstripped after the
            // pending tasks run.
            run("peek"); mc.runAllTasks()
            assertTrue("Hold a shulker box" in mc.gui.hud.chat.shownLines.first())
            // A shulker box whose container component holds one netherite ingot.
            val shulker = ItemStack(Items.SHULKER_BOX).apply { set(DataComponents.CONTAINER, ItemContainerContents(listOf(ItemStack(Items.NETHERITE_INGOT)))) }
            player.setItemInHand(InteractionHand.MAIN_HAND, shulker)
            CommandManager.dispatch("peek"); mc.runAllTasks()
            // Once the queued tasks have run, the preview screen is open.
            assertTrue(mc.gui.screen() is ShulkerBoxPreviewScreen)
        } finally {
            mc.gui.setScreen(null)
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
            ModuleRegistry.findModuleByClass(TooltipModule::class.java)!!.disable()
        }
    }
}
