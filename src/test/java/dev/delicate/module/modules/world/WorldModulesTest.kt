package dev.delicate.module.modules.world

import dev.delicate.event.EventBus
import dev.delicate.event.GameEventType
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.util.rotation.RotationManager
import net.minecraft.client.main.Main
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket.Action
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity
import net.minecraft.world.level.chunk.LevelChunk
import net.minecraft.world.phys.shapes.EntityCollisionContext
import net.minecraft.world.phys.shapes.Shapes
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The world modules, each switched on in the stand-in client and run through its ticks. */
class WorldModulesTest {
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    private val placed = mutableListOf<BlockPos>()

    /**
     * Unlike the render tests' helper, this only looks a module up; each test enables it itself.
     */
    private inline fun <reified T : Module> module(): T = ModuleRegistry.findModuleByClass(T::class.java)!!

    /** Sets a module's setting by name; the digging modules' No Cooldown would cast to an accessor. */
    private fun Module.set(name: String, value: Any) {
        @Suppress("UNCHECKED_CAST")
        (settings.first { it.name == name } as dev.delicate.module.setting.Setting<Any>).value = value
    }

    private fun basalt(vararg positions: BlockPos) = positions.forEach {
        level.setBlock(it, Blocks.BASALT.defaultBlockState(), 3); placed += it
    }

    private fun ticks(n: Int) = repeat(n) { mc.tick() }

    /** Ticks enough to wait out the dig delay a previous block leaves. */
    private fun digTicks(n: Int) = ticks(n)

    private fun chat() = mc.gui.hud.chat.shownLines.joinToString("\n").replace(Regex("§."), "")

    @AfterEach
    fun cleanUp() {
        // Only modules from this package that are still on are switched off here.
        ModuleRegistry.modules.filter { it.isEnabled && it.javaClass.packageName == javaClass.packageName }.forEach { it.disable() }
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        player.inventory.setItem(0, ItemStack.EMPTY)
        player.inventory.setItem(Inventory.SLOT_OFFHAND, ItemStack.EMPTY)
        // The disconnect signal clears any rotation a module left set.
        RotationManager.onEvent(GameEventType.DISCONNECT)
    }

    @Test
    fun `Nuker in Down mode digs the block under the feet`() {
        basalt(BlockPos(0, 63, 0))
        module<Nuker>().apply { set("No Cooldown", false) }.enable()
        digTicks(9)
        assertTrue(level.getBlockState(BlockPos(0, 63, 0)).isAir)
    }

    @Test
    fun `VeinMiner queues the rest of a vein, diagonals included, but not the block it started from`() {
        val vein = module<VeinMiner>()
        vein.set("Blocks", "basalt")
        basalt(BlockPos(1, 64, 0), BlockPos(1, 65, 0), BlockPos(2, 66, 0), BlockPos(5, 64, 0))
        vein.enable()
        vein.collectVein(BlockPos(1, 64, 0))
        // The queue is read directly: digging it stops at the breaker's accessor cast (No Cooldown) in the stand-in.
        val queued = VeinMiner::class.java.getDeclaredField("targets").apply { isAccessible = true }.get(vein)
        // The starting block is left out, the diagonal (2, 66, 0) is included, and (5, 64, 0),
        // touching nothing, is not.
        assertEquals(listOf(BlockPos(1, 65, 0), BlockPos(2, 66, 0)), (queued as Collection<*>).toList())
    }

    @Test
    fun `AutoTunnel clears the corridor in the direction faced`() {
        // Yaw 0 faces south (+z); the default corridor is one wide and two high.
        player.yRot = 0f
        // Facing south, these are the two corridor blocks directly ahead.
        basalt(BlockPos(0, 64, 1), BlockPos(0, 65, 1))
        module<AutoTunnelModule>().apply { set("No Cooldown", false) }.enable()
        // The second block waits out the dig delay the first one leaves.
        digTicks(16)
        assertTrue(level.getBlockState(BlockPos(0, 64, 1)).isAir && level.getBlockState(BlockPos(0, 65, 1)).isAir)
    }

    @Test
    fun `Excavator clears the room around the feet`() {
        basalt(BlockPos(1, 64, 1))
        module<Excavator>().apply { set("No Cooldown", false) }.enable()
        digTicks(9)
        assertTrue(level.getBlockState(BlockPos(1, 64, 1)).isAir)
    }

    @Test
    fun `Collisions makes a listed block solid for the player only`() {
        val bush = Blocks.SWEET_BERRY_BUSH.defaultBlockState()
        module<CollisionsModule>().enable()
        // For the player's context a listed bush collides as a full block.
        assertEquals(Shapes.block(), CollisionsModule.getCollisionShape(bush, level, BlockPos(5, 64, 5), EntityCollisionContext(player)))
        // A context without an entity gets null back.
        assertNull(CollisionsModule.getCollisionShape(bush, level, BlockPos(5, 64, 5), EntityCollisionContext(null)))
    }

    @Test
    fun `NoGlitchBlocks holds placements and plays breaks only inside suppress`() {
        val noGlitch = module<NoGlitchBlocks>()
        noGlitch.enable()
        // Inside suppress the placement is held and the break effect runs.
        assertTrue(NoGlitchBlocks.suppress { noGlitch.shouldHoldPlacement() && noGlitch.spawnBreakEffect(BlockPos(0, 63, 0)) })
        // Once suppress returns, placements are no longer held.
        assertFalse(noGlitch.shouldHoldPlacement())
    }

    @Test
    fun `InfinityMiner switches itself off without Baritone`() {
        val miner = module<InfinityMiner>()
        miner.enable()
        // Without Baritone the module switches itself off within enable().
        assertFalse(miner.isEnabled)
        assertTrue("InfinityMiner needs Baritone installed" in chat())
    }

    @Test
    fun `Scaffold in Packet mode clicks the block under the feet at once`() {
        val scaffold = module<ScaffoldModule>()
        // Mode 1 is Packet mode; with Delay 0 the click goes out on the first tick.
        scaffold.set("Mode", 1)
        scaffold.set("Delay", 0)
        basalt(BlockPos(0, 62, 0))
        player.inventory.setItem(0, ItemStack(Items.NETHERRACK, 64))
        scaffold.enable()
        ticks(1)
        val click = mc.connection!!.sentPackets.filterIsInstance<ServerboundUseItemOnPacket>().last().hitResult
        // The click lands on the top face of the block under the feet.
        assertEquals(BlockPos(0, 62, 0) to Direction.UP, click.blockPos to click.direction)
    }

    @Test
    fun `StashFinder reports a chunk full of shulkers as a stash`() {
        val finder = module<StashFinderModule>()
        finder.enable()
        // Earlier stashes at this spot are removed so the message below comes from this load.
        finder.removeStashesHere()
        // Chunk (10, 10) covers x and z 160..175, so all three shulkers fall inside it.
        for (x in 0 until 3) level.setBlockEntity(ShulkerBoxBlockEntity(BlockPos(160 + x, 70, 160)))
        EventBus.post(ChunkLoadEvent(LevelChunk(level, 10, 10)))
        // Three shulkers score 18 (6 each), reported at the middle box, x 161.
        assertTrue("Stash at 161, 70, 160 — score 18 (3 shulkers)" in chat()) { chat() }
    }

    @Test
    fun `NewChunks marks a chunk whose palette starts with air as new`() {
        val newChunks = module<NewChunksModule>()
        newChunks.enable()
        // Saved chunks are cleared so the count starts at zero.
        newChunks.clearSaved()
        // The first section's first block is air and a stone sits further in: palette id 0 is air.
        level.setBlock(BlockPos(325, -60, 325), Blocks.STONE.defaultBlockState(), 3)
        placed += BlockPos(325, -60, 325)
        EventBus.post(ChunkLoadEvent(LevelChunk(level, 20, 20)))
        assertEquals(1, newChunks.countNewChunks())
    }

    @Test
    fun `HighwayBuilder starts only from the floor, facing where the player looks`() {
        val highway = module<HighwayBuilderModule>()
        player.yRot = 0f
        player.setOnGround(false)
        highway.enable()
        // Off the ground, enable() leaves the module off.
        assertFalse(highway.isEnabled)
        player.setOnGround(true)
        highway.enable()
        // Yaw 0 is reported as building south.
        assertTrue("[HighwayBuilder] Building south from 0, 64, 0." in chat()) { chat() }
    }

    @Test
    fun `SpawnProofer covers the dark floor it finds with a slab`() {
        val proofer = module<SpawnProofer>()
        proofer.set("Delay", 0)
        basalt(BlockPos(2, 63, 0))
        player.inventory.setItem(0, ItemStack(Items.OAK_SLAB, 8))
        proofer.enable()
        // The first update turns toward the floor's top face; once the aim is there the slab is clicked on.
        EventBus.post(MinecraftUpdateEvent(mc))
        // Copying the player's rotation into the spoofed one makes the aim count as reached on the
        // second update.
        RotationManager.setSpoofYaw(player.yRot)
        RotationManager.setSpoofPitch(player.xRot)
        EventBus.post(MinecraftUpdateEvent(mc))
        val click = mc.connection!!.sentPackets.filterIsInstance<ServerboundUseItemOnPacket>().last().hitResult
        assertEquals(BlockPos(2, 63, 0) to Direction.UP, click.blockPos to click.direction)
    }

    @Test
    fun `SourceFill plugs a lava source with netherrack`() {
        val fill = module<SourceFill>()
        fill.set("Delay", 0)
        basalt(BlockPos(-2, 63, 0))
        level.setBlock(BlockPos(-2, 64, 0), Blocks.LAVA.defaultBlockState(), 3)
        placed += BlockPos(-2, 64, 0)
        player.inventory.setItem(0, ItemStack(Items.NETHERRACK, 8))
        fill.enable()
        EventBus.post(MinecraftUpdateEvent(mc))
        RotationManager.setSpoofYaw(player.yRot)
        RotationManager.setSpoofPitch(player.xRot)
        EventBus.post(MinecraftUpdateEvent(mc))
        val click = mc.connection!!.sentPackets.filterIsInstance<ServerboundUseItemOnPacket>().last().hitResult
        assertEquals(BlockPos(-2, 63, 0) to Direction.UP, click.blockPos to click.direction)
    }

    @Test
    fun `AirPlace clicks the free cell at the end of the view ray from the off hand in Swap mode`() {
        val airPlace = module<AirPlaceModule>()
        player.yRot = 0f
        player.xRot = 0f
        player.inventory.setItem(0, ItemStack(Items.NETHERRACK, 8))
        // The stand-in's client does not swap hands itself, and its use with an empty hand sends nothing.
        player.inventory.setItem(Inventory.SLOT_OFFHAND, ItemStack(Items.NETHERRACK, 8))
        // The missed ray's block, (0, 65, 4), is the free cell the click must go to.
        mc.hitResult = BlockHitResult.miss(player.eyePosition, Direction.NORTH, BlockPos(0, 65, 4))
        mc.options.keyUse.setDown(true)
        try {
            airPlace.enable()
            EventBus.post(MinecraftUpdateEvent(mc))
        } finally {
            mc.options.keyUse.setDown(false)
            mc.hitResult = null
        }
        val sent = mc.connection!!.sentPackets.takeLast(3)
        val click = sent[1] as ServerboundUseItemOnPacket
        // The off-hand click is wrapped between two hand swaps, the last three packets sent.
        assertEquals(listOf(Action.SWAP_ITEM_WITH_OFFHAND, Action.SWAP_ITEM_WITH_OFFHAND), listOf(sent[0], sent[2]).map { (it as ServerboundPlayerActionPacket).action })
        assertEquals(InteractionHand.OFF_HAND to BlockPos(0, 65, 4), click.hand to click.hitResult.blockPos)
    }

    @Test
    fun `AutoWither starts only with the four bodies and three skulls of a wither`() {
        val wither = module<AutoWither>()
        player.inventory.setItem(0, ItemStack(Items.SOUL_SAND, 4))
        player.inventory.setItem(1, ItemStack(Items.WITHER_SKELETON_SKULL, 2))
        wither.enable()
        // Four soul sand and only two skulls are refused, and the chat names both counts.
        assertFalse(wither.isEnabled)
        assertTrue("you have 4 soul sand and 2 skulls." in chat()) { chat() }
        player.inventory.setItem(1, ItemStack(Items.WITHER_SKELETON_SKULL, 3))
        wither.enable()
        // Emptying the skulls after enabling shows the check runs only at start.
        player.inventory.setItem(1, ItemStack.EMPTY)
        assertTrue(wither.isEnabled)
    }
}
