/*
 * Checks that switching Surround on makes the client send block-use packets at the four horizontal
 * neighbours of the player's foot block, and that it sends no more once those spots are filled.
 * The target of each ServerboundUseItemOnPacket is found by taking the clicked block and moving
 * one step along the clicked face. The module is switched off in finally, so a failed assertion
 * does not leave it running.
 */
package dev.delicate.module.modules.combat

import dev.delicate.module.ModuleRegistry
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Surround, switched on in the stand-in client and run through its ticks. */
class SurroundTest {
    private val mc = Main.startForTests()

    @Test
    fun `Surround places obsidian on the four sides at foot level and stops once all four stand`() {
        val level = mc.level!!
        val player = mc.player!!
        val feet = BlockPos(0, 64, 0)
        // Stone under all nine columns from -1 to 1 on x and z gives each side spot a block
        // beneath it to click against.
        for (x in -1..1) for (z in -1..1) level.setBlock(feet.offset(x, -1, z), Blocks.STONE.defaultBlockState(), 3)
        player.setPos(0.5, 64.0, 0.5)
        player.setOnGround(true)
        player.inventory.setItem(3, ItemStack(Items.OBSIDIAN, 64))
        val sent = mc.connection!!.sentPackets
        val surround = ModuleRegistry.findModuleByClass(Surround::class.java)!!
        surround.enable()
        try {
            var from = sent.size
            mc.tick()
            // Only packets sent after from count. For example, clicking the UP face of (0, 63, -1)
            // gives (0, 64, -1), which is feet.north().
            val placed = sent.drop(from).filterIsInstance<ServerboundUseItemOnPacket>()
                .map { it.hitResult.blockPos.relative(it.hitResult.direction) }
            assertEquals(setOf(feet.north(), feet.south(), feet.east(), feet.west()), placed.toSet())
            // The server puts the blocks in.
            placed.forEach { level.setBlock(it, Blocks.OBSIDIAN.defaultBlockState(), 3) }
            // The three ticks after this mark run with all four spots filled, so any new use-item
            // packet would mean the module kept placing.
            from = sent.size
            repeat(3) { mc.tick() }
            assertTrue(sent.drop(from).none { it is ServerboundUseItemOnPacket })
        } finally {
            surround.disable()
        }
    }
}
