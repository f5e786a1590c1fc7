package dev.delicate.module.modules.render

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.BooleanSetting
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Search scans the loaded chunks of the level when it is switched on. */
class SearchModuleTest {
    private val mc = Main.startForTests()

    @Test
    fun `a spawner in the player's chunk is announced after the first tick`() {
        val search = ModuleRegistry.findModuleByClass(SearchModule::class.java)!!
        (search.settings.first { it.name == "Spawners" } as BooleanSetting).value = true
        mc.level!!.setBlock(BlockPos(3, 40, 5), Blocks.SPAWNER.defaultBlockState(), 3)
        search.enable()
        mc.tick()
        search.disable()
        // § formatting codes are stripped before matching, and on failure the assertion prints
        // every shown line.
        assertTrue(mc.gui.hud.chat.shownLines.any { "found spawner at 3 40 5" in it.replace(Regex("§."), "") }) {
            mc.gui.hud.chat.shownLines.toString()
        }
    }
}
