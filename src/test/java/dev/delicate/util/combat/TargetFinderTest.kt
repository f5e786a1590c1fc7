package dev.delicate.util.combat

import com.mojang.authlib.GameProfile
import dev.delicate.friend.FriendRegistry
import java.util.UUID
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** Choosing among the players around the local player. */
class TargetFinderTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!

    private fun player(name: String, health: Float): AbstractClientPlayer {
        val player = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), name))
        player.setPos(2.5, 64.0, 0.5)
        player.health = health
        level.addEntity(player)
        return player
    }

    @Test
    fun `by health the current target stays until beaten by more than the stickiness, friends never count`() {
        val current = player("Current", 10f)
        val weaker = player("Weaker", 9f)
        val friend = player("Friend", 1f)
        FriendRegistry.addFriend(friend.uuid, "Friend")
        try {
            val filter = TargetFinder.TargetFilter(range = 4f, sort = TargetFinder.SortMode.HEALTH)
            assertSame(weaker, TargetFinder.findTarget(filter))
            assertSame(current, TargetFinder.findTarget(filter, current, hysteresis = 2f))
            assertSame(weaker, TargetFinder.findTarget(filter, current, hysteresis = 0.5f))
        } finally {
            FriendRegistry.removeFriend(friend.uuid)
            listOf(current, weaker, friend).forEach { level.removeEntity(it.id) }
        }
    }

    @Test
    fun `by distance the nearest in range is picked, the out-of-range, the too young and the naked left out`() {
        val naked = player("Naked", 20f).apply { setPos(1.5, 64.0, 0.5) }
        val young = player("Young", 20f).apply { setPos(1.5, 64.0, 1.5); tickCount = 5 }
        val armoured = player("Armoured", 20f).apply { setPos(3.5, 64.0, 0.5); tickCount = 100 }
        armoured.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.OBSIDIAN))
        val far = player("Far", 20f).apply { setPos(9.5, 64.0, 0.5); tickCount = 100 }
        far.setItemSlot(EquipmentSlot.HEAD, ItemStack(Items.OBSIDIAN))
        try {
            val out = ArrayList<net.minecraft.world.entity.LivingEntity>()
            TargetFinder.collectTargets(TargetFinder.TargetFilter(range = 6f), out)
            assertEquals(listOf(naked, young, armoured), out)
            val strict = TargetFinder.TargetFilter(range = 6f, ignoreNaked = true, minAgeTicks = 20)
            assertSame(armoured, TargetFinder.findTarget(strict))
        } finally {
            listOf(naked, young, armoured, far).forEach { level.removeEntity(it.id) }
        }
    }
}
