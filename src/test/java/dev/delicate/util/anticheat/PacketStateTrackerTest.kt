package dev.delicate.util.anticheat

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.util.anticheat.PacketStateTracker.ActionCategory
import it.unimi.dsi.fastutil.ints.Int2ObjectMaps
import net.minecraft.client.main.Main
import net.minecraft.network.HashedStack
import net.minecraft.network.protocol.Packet
import net.minecraft.network.protocol.game.ServerboundAttackPacket
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.world.inventory.ContainerInput
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The packet order kept while an anti-cheat is set, from the packets the client sends. */
class PacketStateTrackerTest {
    private val mc = Main.startForTests()

    @AfterEach
    fun reset() {
        AntiCheatConfig.profile = AntiCheatConfig.CheckProfile.OFF
        PacketStateTracker.onEvent(GameEventType.DISCONNECT)
    }

    /** A packet going out, as the connection's mixin posts it. */
    private fun send(packet: Packet<*>) {
        EventBus.post(PacketReplaceEvent(packet))
    }

    private fun click() = ServerboundContainerClickPacket(
        0, 0, 36.toShort(), 0, ContainerInput.PICKUP, Int2ObjectMaps.emptyMap(), HashedStack.EMPTY,
    )

    @Test
    fun `under Grim an inventory click and world actions never share a tick`() {
        AntiCheatConfig.profile = AntiCheatConfig.CheckProfile.GRIM
        send(click())
        assertFalse(PacketStateTracker.canPerformAction(ActionCategory.ATTACK))
        assertTrue(PacketStateTracker.canPerformAction(ActionCategory.INVENTORY))
        EventBus.post(MinecraftTickEvent(mc))
        send(ServerboundAttackPacket(7))
        assertFalse(PacketStateTracker.canPerformAction(ActionCategory.INVENTORY))
        assertFalse(PacketStateTracker.isSlotAllowed(7))
        assertTrue(PacketStateTracker.isSlotAllowed(8))
    }

    @Test
    fun `one slot change per tick under an anti-cheat, any number without`() {
        send(ServerboundSetCarriedItemPacket(3))
        assertTrue(PacketStateTracker.passesMovementFlags())
        AntiCheatConfig.profile = AntiCheatConfig.CheckProfile.NCP
        assertFalse(PacketStateTracker.passesMovementFlags())
        EventBus.post(MinecraftTickEvent(mc))
        assertTrue(PacketStateTracker.passesMovementFlags())
    }
}
