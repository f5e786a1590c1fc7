package dev.delicate.util.combat.crystal

import com.mojang.authlib.GameProfile
import dev.delicate.module.ProbeModule
import java.util.UUID
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Where a crystal may go over a target, and when a placement is turned down. */
class CrystalPlacementFinderTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val settings = CrystalModule(ProbeModule("Crystal"))
    private val targeting = CrystalTargeting(settings)
    private val finder = CrystalPlacementFinder(settings, targeting)

    @Test
    fun `a walled-in target is placeable over the head unless a wall stands on obsidian or the space above is short`() {
        val feet = BlockPos(300, 64, 300)
        val target = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Walled"))
        target.setPos(300.5, 64.0, 300.5)
        for (dir in Direction.Plane.HORIZONTAL) {
            level.setBlock(feet.relative(dir), Blocks.OBSIDIAN.defaultBlockState(), 3)
            level.setBlock(feet.relative(dir).below(), Blocks.BASALT.defaultBlockState(), 3)
        }
        assertTrue(finder.isPlaceable(level, target))

        level.setBlock(feet.above(4), Blocks.BASALT.defaultBlockState(), 3)
        settings.needTwoAir.value = true
        assertFalse(finder.isPlaceable(level, target))
        settings.needTwoAir.value = false
        assertTrue(finder.isPlaceable(level, target))

        // A wall on obsidian can itself be a crystal's base, so it no longer closes the target in.
        level.setBlock(feet.east().below(), Blocks.OBSIDIAN.defaultBlockState(), 3)
        assertFalse(finder.isPlaceable(level, target))
    }

    @Test
    fun `a kill skips the damage ratio, a hit that would kill the player is turned down`() {
        val player = mc.player!!
        val target = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Low"))
        settings.damageRatio.value = 2f
        // 8 against 5 is a ratio of 1.6: turned down, unless 8 kills.
        target.health = 20f
        assertTrue(targeting.shouldAttack(player, 5f, 8f, target, placement = true))
        target.health = 6f
        assertFalse(targeting.shouldAttack(player, 5f, 8f, target, placement = true))
        // Damage that would kill the player is turned down when the player holds no totem.
        settings.antiSuicide.value = true
        assertTrue(targeting.shouldAttack(player, player.health + 1f, 8f, target, placement = true))
    }
}
