/*
 * Drives world and player modules through real client ticks, renders and mouse input in the test
 * client's level. The helpers enable a module after setting its settings by name, place blocks
 * that are remembered for clearing, and hold the attack key on a block for a given number of
 * ticks. Assertions then read the sent-packet log, the inventory or the level. cleanUp undoes what
 * the tests touch, so every test starts on hotbar slot 0 with an empty hotbar, no dig in progress,
 * no destroy delay and an empty packet log.
 */
package dev.delicate.mixin

import com.mojang.authlib.GameProfile
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.mixin.accessor.MultiPlayerGameModeAccessor
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.player.AutoToolModule
import dev.delicate.module.modules.player.NoEntityTraceModule
import dev.delicate.module.modules.player.RotationLockModule
import dev.delicate.module.modules.world.AutoWither
import dev.delicate.module.modules.world.SpeedMineModule
import dev.delicate.module.modules.world.VeinMiner
import dev.delicate.module.setting.Setting
import dev.delicate.render.levelContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.minecraft.client.main.Main
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ClientboundBlockChangedAckPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.EntityHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.math.abs

/** The gameplay hooks reached from the game's own paths: the attack key held on a block, a mouse turn, a packet. */
class GameplayHooksTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    private val onBefore = ModuleRegistry.modules.filter { it.isEnabled }.toSet()
    private val placed = mutableListOf<BlockPos>()

    /**
     * Finds each setting by its display name and assigns the value unchecked; an unknown name
     * throws from first, and a value of the wrong type fails only when the setting is used.
     */
    private inline fun <reified T : Module> module(vararg values: Pair<String, Any>): T {
        val module = ModuleRegistry.findModuleByClass(T::class.java)!!
        @Suppress("UNCHECKED_CAST")
        for ((name, value) in values) (module.settings.first { it.name == name } as Setting<Any>).value = value
        module.enable()
        return module
    }

    private fun block(pos: BlockPos, block: Block) {
        level.setBlock(pos, block.defaultBlockState(), 3)
        // Recorded so that cleanUp can put air back in each spot.
        placed += pos
    }

    /**
     * The log of packets the client sent; cleanUp clears it, so each test sees only its own
     * packets.
     */
    private fun sent() = mc.connection!!.sentPackets

    private fun actions(action: Action) = sent().filterIsInstance<ServerboundPlayerActionPacket>().filter { it.action == action }

    /** Holds the attack key on [pos] for [ticks] ticks, as a player digging it does. */
    private fun dig(pos: BlockPos, ticks: Int) {
        // The crosshair target is set directly to the block's top face, so ticks can dig it
        // without a render.
        mc.hitResult = BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)
        mc.options.keyAttack.isDown = true
        // The key is released in finally, so a failing tick does not leave it held for later
        // tests.
        try { repeat(ticks) { mc.tick() } } finally { mc.options.keyAttack.isDown = false }
    }

    @AfterEach
    fun cleanUp() {
        // Only modules turned on during the test are disabled and reset; modules that were already
        // on keep their state.
        ModuleRegistry.modules.filter { it.isEnabled && it !in onBefore }.forEach { it.disable(); it.resetSettings() }
        mc.hitResult = null
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        for (slot in 0..8) player.inventory.setItem(slot, ItemStack.EMPTY)
        player.inventory.selectedSlot = 0
        // Ends any dig left in progress and, through the accessor, zeroes the delay the game keeps
        // between breaks, so the next test's first click starts a fresh dig at once.
        mc.gameMode!!.stopDestroyBlock()
        (mc.gameMode as MultiPlayerGameModeAccessor).delicateSetDestroyDelay(0)
        sent().clear()
    }

    @Test
    fun `AutoTool switches to the pickaxe when a stone block is started`() {
        block(BlockPos(1, 64, 0), Blocks.STONE)
        player.inventory.setItem(3, ItemStack(Items.NETHERITE_PICKAXE))
        // Return is off, so the pickaxe stays selected after the dig starts.
        module<AutoToolModule>("Return" to false)
        // One tick is enough for the start of the break to trigger the switch.
        dig(BlockPos(1, 64, 0), 1)
        assertEquals(3, player.inventory.selectedSlot)
    }

    @Test
    fun `RotationLock with Hard holds the yaw against a mouse turn`() {
        player.yRot = 0f
        player.xRot = 0f
        module<RotationLockModule>("Hard" to true)
        mc.mouseHandler.accumulatedDX = 300.0
        // Here 100 units of vertical mouse movement come out as 15 degrees of pitch.
        mc.mouseHandler.accumulatedDY = 100.0
        // Applies the stored movement as one mouse turn.
        mc.mouseHandler.turnPlayer(0.0)
        // The pitch is not locked, so the same turn moves it.
        assertEquals(0f, player.yRot)
        assertEquals(15f, player.xRot, 1e-4f)
        player.xRot = 0f
    }

    @Test
    fun `NoEntityTrace has the crosshair pick the block behind a player while a pickaxe is held`() {
        block(BlockPos(0, 65, 4), Blocks.STONE)
        // Yaw 0 and pitch 0 look straight along +z, where Other stands between the player and the
        // stone.
        player.yRot = 0f
        player.xRot = 0f
        player.inventory.setItem(0, ItemStack(Items.NETHERITE_PICKAXE))
        val other = AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Other"))
        other.setPos(0.5, 64.0, 2.5)
        level.addEntity(other)
        try {
            // Without the module, the render picks Other, which proves Other is in the line of
            // sight.
            mc.gameRenderer.render(mc.deltaTracker, true)
            assertTrue(mc.hitResult is EntityHitResult)
            module<NoEntityTraceModule>()
            // The pickaxe is in slot 0, the selected slot, which is what lets the pick pass
            // through the player.
            mc.gameRenderer.render(mc.deltaTracker, true)
            assertEquals(BlockPos(0, 65, 4), (mc.hitResult as BlockHitResult).blockPos)
        } finally {
            // Removed in finally, so a failed assertion does not leave the extra player in the
            // level.
            level.removeEntity(other.id)
        }
    }

    @Test
    fun `VeinMiner queues the vein of an ore broken by hand, and mines it once the key is let go`() {
        val ore = BlockPos(1, 64, 0)
        block(ore, Blocks.COAL_ORE)
        block(BlockPos(1, 65, 0), Blocks.COAL_ORE)
        player.inventory.setItem(0, ItemStack(Items.NETHERITE_PICKAXE))
        module<VeinMiner>()
        // 14 ticks with a netherite pickaxe are enough to break the coal ore by hand.
        dig(ore, 14)
        assertTrue(level.getBlockState(ore).isAir)
        // The vein is mined only after the key is released; five ticks give the queued ore time to
        // start.
        repeat(5) { mc.tick() }
        // The last start-dig packet is for the ore above, the rest of the vein.
        assertEquals(BlockPos(1, 65, 0), actions(Action.START_DESTROY_BLOCK).last().pos)
    }

    @Test
    fun `AutoWither sees its placement acknowledged and goes on`() {
        // A 7 x 7 stone floor at y 63 gives the build solid ground to place on.
        for (x in -3..3) for (z in -3..3) block(BlockPos(x, 63, z), Blocks.STONE)
        // Four soul sand and three skulls, the blocks a wither is built from.
        player.inventory.setItem(0, ItemStack(Items.SOUL_SAND, 4))
        player.inventory.setItem(1, ItemStack(Items.WITHER_SKELETON_SKULL, 3))
        // A world change ends a session; the first tick of a fresh client is one.
        mc.tick()
        module<AutoWither>()
        fun placements() = sent().filterIsInstance<ServerboundUseItemOnPacket>()
        // Ticks until the first placement packet appears, for at most 20 ticks.
        repeat(20) { if (placements().isEmpty()) mc.tick() }
        val first = placements().single()
        // Unanswered, the placement holds the build up.
        repeat(5) { mc.tick() }
        assertEquals(1, placements().size)
        // Acknowledges that placement's sequence as the server would; the level never received the
        // block.
        mc.connection!!.connection.channelRead0(null, ClientboundBlockChangedAckPacket(first.sequence()))
        // Answered with the spot still empty, the block was refused, so it goes on again.
        repeat(20) { if (placements().size < 2) mc.tick() }
        // The second placement targets the same spot, so the refused block is placed again.
        assertEquals(first.hitResult().blockPos, placements()[1].hitResult().blockPos)
    }

    @Test
    fun `SpeedMine in Packet mode digs a clicked block with the best tool and draws its box`() {
        val pos = BlockPos(1, 64, 0)
        block(pos, Blocks.STONE)
        player.inventory.setItem(4, ItemStack(Items.NETHERITE_PICKAXE))
        // Mode 1 is Packet, and Rotate is off.
        module<SpeedMineModule>("Mode" to 1, "Rotate" to false)
        dig(pos, 1)
        // A single click sends exactly one start-dig packet, for this block.
        assertEquals(pos, actions(Action.START_DESTROY_BLOCK).single().pos)

        // With the camera at 0, 64, 0, the block at 1, 64, 0 spans 1..2, 0..1 and 0..1 in
        // camera-relative space, so its far corner is 2, 1, 1.
        mc.gameRenderer.mainCamera().setPosition(Vec3(0.0, 64.0, 0.0))
        val storage = SubmitNodeStorage()
        // Runs every registered collect-submits listener against the fresh storage.
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(levelContext(storage))
        val points = mutableListOf<FloatArray>()
        // Records vertex positions only; colours are ignored.
        val recorder = object : VertexConsumer {
            override fun addVertex(x: Float, y: Float, z: Float): VertexConsumer = apply { points += floatArrayOf(x, y, z) }
            override fun setColor(argb: Int): VertexConsumer = this
        }
        // Each custom geometry entry in order 0 is drawn with its pose into the recorder.
        storage.order(0).customGeometry.forEach { it.renderer.render(it.pose, recorder) }
        assertTrue(points.any { abs(it[0] - 2f) < 0.05f && abs(it[1] - 1f) < 0.05f && abs(it[2] - 1f) < 0.05f }) { "the block's far corner is drawn" }

        // Eight ticks let the packet dig finish.
        repeat(8) { mc.tick() }
        val stop = sent().indexOfFirst { it is ServerboundPlayerActionPacket && it.action == Action.STOP_DESTROY_BLOCK && it.pos == pos }
        val tool = sent().indexOfFirst { it is ServerboundSetCarriedItemPacket && it.slot == 4 }
        // Both packets must have been sent, and the switch to slot 4 must come before the stop-dig
        // packet.
        assertTrue(tool in 0 until stop) { sent().toString() }
        // Silent: the hotbar stays where it was.
        assertEquals(0, player.inventory.selectedSlot)
    }
}
