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

/** Moving a totem from the inventory into the off hand, as ClientEvents' start tick drives it. */
class OffhandTotemSwapperTest {
    private val mc = Main.startForTests()
    private val player = mc.player!!

    @AfterEach
    fun reset() = OffhandTotemSwapper.onEvent(GameEventType.DISCONNECT)

    @Test
    fun `a totem in the main rows is found and swapped into the off hand`() {
        player.inventory.setItem(20, ItemStack(Items.TOTEM_OF_UNDYING))
        OffhandTotemSwapper.register(this, OffhandTotemSwapper.Thresholds.HIGH, Items.TOTEM_OF_UNDYING)
        assertEquals(20, OffhandTotemSwapper.findSlot(arrayOf(Items.TOTEM_OF_UNDYING)))
        // Standing still (the sprint state read through LocalPlayerAccessor), the totem is clicked into the off hand.
        repeat(3) {
            OffhandTotemSwapper.register(this, OffhandTotemSwapper.Thresholds.HIGH, Items.TOTEM_OF_UNDYING)
            mc.tick()
        }
        assertTrue(OffhandTotemSwapper.isTarget(this))
        assertTrue(mc.connection!!.sentPackets.any { it is ServerboundContainerClickPacket })
        assertEquals(Items.TOTEM_OF_UNDYING, player.offhandItem.item)
    }
}
