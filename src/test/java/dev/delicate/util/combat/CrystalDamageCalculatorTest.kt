package dev.delicate.util.combat

import com.mojang.authlib.GameProfile
import dev.delicate.event.EventBus
import dev.delicate.event.events.BlockStateChangeEvent
import java.util.UUID
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The worst blast a crystal placed near the local player could deal to it. */
class CrystalDamageCalculatorTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!

    private fun set(pos: BlockPos, state: BlockState) {
        level.setBlock(pos, state, 3)
        EventBus.post(BlockStateChangeEvent(pos, state))
    }

    /** A fresh tick, so the per-tick cache is recomputed. */
    private fun bestPlacement(): Float {
        player.tickCount++
        return CrystalDamageCalculator.getBestPlacementDamage()
    }

    @Test
    fun `a base near the player counts only with an enemy near, and a wall between shields it`() {
        set(BlockPos(2, 63, 0), Blocks.OBSIDIAN.defaultBlockState())
        assertEquals(0f, bestPlacement())

        val enemy = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Enemy"))
        enemy.setPos(8.5, 64.0, 0.5)
        level.addEntity(enemy)
        assertTrue(bestPlacement() > 10f)

        // A base with no air above it takes no crystal.
        set(BlockPos(2, 64, 0), Blocks.BASALT.defaultBlockState())
        assertEquals(0f, bestPlacement())
        set(BlockPos(2, 64, 0), Blocks.AIR.defaultBlockState())

        // Fully hidden, a blast in reach still deals its floor of 1.
        for (pos in BlockPos.betweenClosed(BlockPos(1, 63, -2), BlockPos(1, 68, 2))) set(pos.immutable(), Blocks.BASALT.defaultBlockState())
        assertEquals(1f, bestPlacement())
    }
}
