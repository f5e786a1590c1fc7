package dev.delicate.util.player

import dev.delicate.event.GameEventType
import net.minecraft.client.main.Main
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Moving a totem from the inventory into the off hand, as ClientEvents' start tick drives it. */
class OffhandTotemSwapperTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    @AfterEach
    fun reset() = OffhandTotemSwapper.onEvent(GameEventType.DISCONNECT)

    @Test
    fun `a totem in the main rows is found for the off hand, and the swap stops at the player accessor cast`() {
        player.inventory.setItem(20, ItemStack(Items.TOTEM_OF_UNDYING))
        OffhandTotemSwapper.register(this, OffhandTotemSwapper.Thresholds.HIGH, Items.TOTEM_OF_UNDYING)
        assertEquals(20, OffhandTotemSwapper.findSlot(arrayOf(Items.TOTEM_OF_UNDYING)))
        // Before clicking, HotbarSwitcher.isStandingStill reads the sprint state through
        // LocalPlayerAccessor, which only the mixin gives the player.
        val failure = assertThrows<ClassCastException> { OffhandTotemSwapper.tick() }
        assertTrue(failure.message!!.contains("LocalPlayerAccessor"))
        assertTrue(OffhandTotemSwapper.isTarget(this))
        assertTrue(mc.connection!!.sentPackets.none { it is ServerboundContainerClickPacket })
    }
}
