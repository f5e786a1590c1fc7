package dev.delicate.util.combat

import com.mojang.authlib.GameProfile
import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.BlockStateChangeEvent
import java.util.UUID
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Holder
import net.minecraft.core.registries.Registries
import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.enchantment.Enchantment
import net.minecraft.world.item.enchantment.Enchantments
import net.minecraft.world.item.enchantment.ItemEnchantments
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Blast exposure through the block grid, and the armour and enchantment reductions. */
class ExplosionCalculatorTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!

    @Test
    fun `an obsidian wall blocks every ray, even through breakable blocks`() {
        val blast = Vec3(200.5, 64.0, 0.5)
        val target = AABB(202.2, 64.0, 0.2, 202.8, 65.8, 0.8)
        assertEquals(1f, ExplosionCalculator.getExposureInAabb(blast, target))

        val wall = BlockPos.betweenClosed(BlockPos(201, 62, -2), BlockPos(201, 68, 2)).toList()
        try {
            for (pos in wall) {
                level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3)
                EventBus.post(BlockStateChangeEvent(pos, Blocks.OBSIDIAN.defaultBlockState()))
            }
            assertEquals(0f, ExplosionCalculator.getExposureInAabb(blast, target, throughBreakable = true))
            // The wall's own blocks never occlude once they are listed as blocked.
            ExplosionCalculator.setBlockedPositions(wall)
            assertEquals(1f, ExplosionCalculator.getExposureInAabb(blast, target))
        } finally {
            ExplosionCalculator.setBlockedPositions(emptyList())
            for (pos in wall) level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3)
            ExplosionCalculator.bumpGeneration()
        }
    }

    @Test
    fun `armour, toughness and blast protection reduce damage`() {
        val target = Player(level, GameProfile(UUID.randomUUID(), "Target"))
        target.setAttributeBaseValue(Attributes.ARMOR, 20.0)
        target.setAttributeBaseValue(Attributes.ARMOR_TOUGHNESS, 8.0)
        // max(20 / 5, 20 - 20 / 4) = 15 points: 1 - 15 / 25 leaves 40% of 20.
        assertEquals(8f, ExplosionCalculator.getReducedDamage(target, 20f), 1e-4f)

        val registry = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
        registry.register(Enchantments.BLAST_PROTECTION.identifier(), Enchantment())
        val blastProtection = registry.get(Enchantments.BLAST_PROTECTION).get()
        val chest = ItemStack(Items.OBSIDIAN)
        chest.set(DataComponents.ENCHANTMENTS, ItemEnchantments(mapOf<Holder<Enchantment>, Int>(blastProtection to 4)))
        target.setItemSlot(EquipmentSlot.CHEST, chest)
        ExplosionCalculator.onEvent(GameEventType.WORLD_CHANGE)
        // Blast Protection IV counts 8 points, 4% each: 8 * (1 - 0.32).
        assertEquals(5.44f, ExplosionCalculator.getReducedDamage(target, 20f), 1e-4f)
    }
}
