package dev.delicate.module.modules.combat

import com.mojang.authlib.GameProfile
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

/** PistonCrystal's piston, placed without turning once the look points it at a holed target, and the crystal after it. */
class PistonCrystalClickTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!

    @Test
    fun `the piston goes down along the sent look, the click starts the Delay, and the crystal follows once the server has the piston`() {
        // The target stands in an obsidian hole two blocks east; the piston goes two blocks
        // beyond it, clicked against a block beside its spot, and the power goes under it.
        val hole = BlockPos(2, 64, 0)
        for (pos in listOf(hole.below(), hole.north(), hole.south(), hole.east(), hole.west(), BlockPos(4, 65, 1))) {
            level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3)
        }
        val enemy = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Holed"))
        enemy.setPos(2.5, 64.0, 0.5)
        enemy.setOnGround(true)
        enemy.tickCount = 100
        level.addEntity(enemy)
        listOf(Items.PISTON, Items.REDSTONE_BLOCK, Items.END_CRYSTAL, Items.OBSIDIAN)
            .forEachIndexed { slot, item -> player.inventory.setItem(slot, ItemStack(item, 16)) }
        // Your own blast is left out of the sums.
        player.abilities.invulnerable = true

        val piston = ModuleRegistry.findModuleByClass(PistonCrystal::class.java)!!
        @Suppress("UNCHECKED_CAST")
        fun set(name: String, value: Any) { (piston.settings.first { it.name == name } as Setting<Any>).value = value }
        set("Ignore Nakeds", false)
        set("Delay", 500)
        val sent = mc.connection!!.sentPackets
        sent.clear()
        piston.enable()
        try {
            // The Delay running from the switch-on has passed; the click starts it again.
            Thread.sleep(600)
            repeat(8) { mc.tick() }
            val click = sent.filterIsInstance<ServerboundUseItemOnPacket>().single()
            assertEquals(BlockPos(4, 65, 1), click.hitResult().blockPos)
            // The aimed look went out just before the click, facing the piston back at the target.
            val look = sent.subList(0, sent.indexOf(click)).filterIsInstance<ServerboundMovePlayerPacket>().last()
            assertTrue(look.hasRot && look.yRot < -45f && look.yRot > -135f)
            // Once the server has the piston and the Delay has run again, the crystal goes on the wall in front of it.
            val pistonPos = click.hitResult().blockPos.relative(click.hitResult().direction)
            mc.connection!!.connection.channelRead0(null, ClientboundBlockUpdatePacket(pistonPos, Blocks.PISTON.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.WEST)))
            Thread.sleep(600)
            repeat(8) { mc.tick() }
            val crystal = sent.filterIsInstance<ServerboundUseItemOnPacket>().last()
            assertEquals(BlockPos(3, 64, 0), crystal.hitResult().blockPos)
            assertEquals(Direction.UP, crystal.hitResult().direction)
        } finally {
            piston.disable()
            player.abilities.invulnerable = false
        }
    }
}
