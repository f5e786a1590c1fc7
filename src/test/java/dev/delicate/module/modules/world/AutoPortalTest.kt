package dev.delicate.module.modules.world

import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** AutoPortal in a stand-in level: it plans a frame in front of the player and places it from the hotbar. */
class AutoPortalTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!

    private fun Module.set(name: String, value: Any) {
        @Suppress("UNCHECKED_CAST")
        (settings.first { it.name == name } as Setting<Any>).value = value
    }

    @Test
    fun `AutoPortal plans a frame ahead and places it with the obsidian in the hotbar`() {
        // The client's first tick tells the modules the world is new, which ends a build.
        mc.tick()
        // A 9 × 9 basalt floor at y 63 keeps the player and the frame on solid ground.
        val floor = BlockPos.betweenClosed(BlockPos(-4, 63, -2), BlockPos(4, 63, 6)).map { it.immutable() }
        floor.forEach { level.setBlock(it, Blocks.BASALT.defaultBlockState(), 3) }
        player.setPos(0.5, 64.0, 0.5)
        player.yRot = 0f
        // 14 obsidian is exactly the frame: a 4 × 5 ring with corners is 4 · 2 + 3 · 2 = 14
        // blocks.
        player.inventory.setItem(1, ItemStack(Items.OBSIDIAN, 14))
        val portal = ModuleRegistry.findModuleByClass(AutoPortalModule::class.java)!!
        // Facing south (+z): a 2 x 3 frame with corners, 2 blocks ahead, spanning x -2..1 at z 2.
        val frame = (-2..1).flatMap { x -> (64..68).map { y -> BlockPos(x, y, 2) } }.filter { it.x == -2 || it.x == 1 || it.y == 64 || it.y == 68 }
        try {
            portal.apply { set("Corners", true); set("Find Spot", false); set("Light", false) }.enable()
            // 1, 64, 2 is one corner of the frame's bottom row.
            assertTrue(mc.gui.hud.chat.shownLines.any { "Building a 2×3 portal at 1, 64, 2 with 14 obsidian" in it })
            // The server's part: each block the client places goes into the level.
            var seen = mc.connection!!.sentPackets.size
            // 400 ticks caps the wait, and the loop stops early once the whole frame is obsidian.
            repeat(400) {
                if (frame.all { level.getBlockState(it).`is`(Blocks.OBSIDIAN) }) return@repeat
                mc.tick()
                val sent = mc.connection!!.sentPackets
                sent.drop(seen).filterIsInstance<ServerboundUseItemOnPacket>().forEach {
                    level.setBlock(it.hitResult().blockPos.relative(it.hitResult().direction), Blocks.OBSIDIAN.defaultBlockState(), 3)
                }
                seen = sent.size
            }
            assertEquals(frame.size, frame.count { level.getBlockState(it).`is`(Blocks.OBSIDIAN) })
        } finally {
            // The finally block undoes the floor, frame and hotbar even if an assertion failed.
            if (portal.isEnabled) portal.disable()
            portal.resetSettings()
            (floor + frame).forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
            player.inventory.setItem(1, ItemStack.EMPTY)
        }
    }
}
