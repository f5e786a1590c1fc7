package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.VertexConsumer
import com.mojang.authlib.GameProfile
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.render.ViewState
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.renderer.state.level.CameraRenderState
import org.joml.Matrix4f
import dev.delicate.event.events.PacketSendEvent
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback
import net.minecraft.client.model.geom.ModelLayers
import net.minecraft.client.model.geom.ModelPart
import net.minecraft.client.player.AbstractClientPlayer
import net.minecraft.core.Direction
import net.minecraft.core.component.DataComponents
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.monster.Monster
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl
import net.minecraft.world.food.FoodProperties
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.block.entity.ChestBlockEntity
import net.minecraft.world.phys.BlockHitResult
import java.util.UUID
import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import dev.delicate.render.RenderPhase
import dev.delicate.render.levelContext
import dev.delicate.util.waypoint.WaypointManager
import net.minecraft.client.CameraType
import net.minecraft.client.main.Main
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.resources.sounds.SimpleSoundInstance
import net.minecraft.client.resources.sounds.SoundInstance
import net.minecraft.core.BlockPos
import net.minecraft.resources.Identifier
import net.minecraft.sounds.SoundSource
import net.minecraft.util.RandomSource
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.abs

/** Render modules N..Z: what each computes before anything is drawn. */
class RenderModulesBTest {
    /**
     * One client is shared by every test here, so off() must undo each block, entity, setting and
     * camera change or the next test inherits it.
     */
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    private val enabled = mutableListOf<Module>()
    private val placed = mutableListOf<BlockPos>()
    private val added = mutableListOf<Entity>()

    /**
     * Setting xo/yo/zo to the new position leaves nothing to interpolate, so the entity renders at
     * exactly (x, y, z) at any partial tick.
     */
    private fun <E : Entity> add(entity: E, x: Double, y: Double, z: Double): E =
        entity.also { it.setPos(x, y, z); it.xo = x; it.yo = y; it.zo = z; level.addEntity(it); added += it }

    private inline fun <reified T : Module> module(vararg values: Pair<String, Any>): T {
        val m = ModuleRegistry.findModuleByClass(T::class.java)!!
        @Suppress("UNCHECKED_CAST")
        for ((name, v) in values) (m.settings.first { it.name == name } as Setting<Any>).value = v
        m.enable(); enabled += m
        return m
    }

    private fun place(x: Int, y: Int, z: Int, block: net.minecraft.world.level.block.Block = Blocks.BEDROCK) {
        BlockPos(x, y, z).also { placed += it; level.setBlock(it, block.defaultBlockState(), 3) }
    }

    @AfterEach
    fun off() {
        // Settings go back to defaults before the module is switched off, so no test sees another
        // test's settings.
        enabled.forEach { it.resetSettings(); it.disable() }
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        added.forEach { level.removeEntity(it.id) }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        player.xRot = 0f
        // The player returns to (0.5, 64, 0.5), the spot the expected points below assume.
        player.setPos(0.5, 64.0, 0.5)
        mc.options.setCameraType(CameraType.FIRST_PERSON)
    }

    /** Posts a world-render event of [phase] and returns the camera-relative points submitted. */
    private fun render(phase: RenderPhase): List<FloatArray> {
        // With the camera at (0, 64, 0), a world point (x, 64 + y, z) is recorded as (x, y, z);
        // e.g. the top far corner of a block at (1, 64, 0) is (2, 1, 1).
        mc.gameRenderer.mainCamera().setPosition(Vec3(0.0, 64.0, 0.0))
        val storage = SubmitNodeStorage()
        EventBus.post(WorldRenderEvent(levelContext(storage), phase))
        val points = mutableListOf<FloatArray>()
        val recorder = object : VertexConsumer {
            override fun addVertex(x: Float, y: Float, z: Float): VertexConsumer = apply { points += floatArrayOf(x, y, z) }
            override fun setColor(argb: Int): VertexConsumer = this
        }
        // Only order 0's custom geometry is replayed, and colour is dropped, so the tests compare
        // positions alone.
        storage.order(0).customGeometry.forEach { it.renderer.render(it.pose, recorder) }
        return points
    }

    /**
     * Each axis must be within the tolerance on its own, 0.05 unless a test passes a looser one.
     */
    private fun List<FloatArray>.has(x: Float, y: Float, z: Float, tolerance: Float = 0.05f) =
        any { abs(it[0] - x) <= tolerance && abs(it[1] - y) <= tolerance && abs(it[2] - z) <= tolerance }

    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner) as T

    private fun chat() = mc.gui.hud.chat.shownLines.first()

    private fun tick() = mc.tick()

    @Test
    fun `phase esp colours the sides beside you, leaving open ones out when asked`() {
        module<PhaseEspModule>("Only Phased" to false, "Show Open" to false)
        place(1, 64, 0)
        val points = render(RenderPhase.AFTER_ENTITIES)
        // (2, 0, 1) is the far bottom corner of the bedrock at (1, 64, 0), the closed side.
        assertTrue(points.has(2f, 0f, 1f))
        // (-1, 0, 0) would lie on the open west side, which Show Open off leaves out.
        assertFalse(points.has(-1f, 0f, 0f))
    }

    @Test
    fun `sound esp marks a heard sound that passes the filter`() {
        val esp = module<SoundEspModule>("Sounds" to "chest")
        fun sound(id: String, x: Double) = SimpleSoundInstance(Identifier.withDefaultNamespace(id), SoundSource.BLOCKS, 1f, 1f,
            RandomSource.create(), false, 0, SoundInstance.Attenuation.LINEAR, x, 64.0, 0.0, false)
        // The stone step fails the "chest" filter, so only the chest sound is marked.
        esp.onSound(sound("block.stone.step", -5.0))
        esp.onSound(sound("block.chest.open", 5.0))
        val points = render(RenderPhase.END_MAIN)
        // The mark's corner sits 0.25 off the sound's position (5, 64, 0) on every axis.
        assertTrue(points.has(5.25f, 0.25f, 0.25f))
        assertFalse(points.has(-5.25f, 0.25f, 0.25f))
    }

    @Test
    fun `view clip scrolls the third-person camera in`() {
        val clip = module<ViewClipModule>()
        // In first person the scroll is not taken, so it goes on to the game.
        assertFalse(clip.scrollCamera(1.0))
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK)
        assertTrue(clip.scrollCamera(1.0))
        // One scroll in takes a base distance of 4 down to 3.5.
        assertEquals(3.5f, clip.thirdPersonDistance(4f))
    }

    @Test
    fun `view model keeps the hands up with the view`() {
        val model = module<ViewModelModule>("No Sway" to true, "Swing" to 0.5f)
        player.xRotO = 10f; player.xRot = 30f
        model.applyNoSway(player, 0.5f)
        // 20 is the pitch midway between xRotO 10 and xRot 30 at partial tick 0.5.
        assertEquals(20f, player.xBob)
        // xBobO equal to xBob leaves no lag for the hand to sway through.
        assertEquals(player.xBob, player.xBobO)
        assertEquals(0.5f, model.scaleSwing(1f))
    }

    @Test
    fun `void esp finds columns open at the bottom of the world`() {
        val esp = module<VoidEsp>("Range" to 16)
        tick()
        // The list is read once, so the check after re-enabling only passes if that same list is
        // cleared and refilled in place.
        val found = field<it.unimi.dsi.fastutil.longs.LongArrayList>(esp, "voidPositions")
        assertTrue(BlockPos.asLong(0, -60, 0) in found)
        place(0, -62, 0)
        // Re-enabling makes the next tick scan again with the bedrock now at y -62.
        esp.disable(); esp.enable(); tick()
        assertFalse(BlockPos.asLong(0, -60, 0) in found)
    }

    @Test
    fun `waypoints save a death and clear it on the way back`() {
        module<WaypointsModule>()
        // A health of 0 counts as a death on the next tick.
        player.health = 0f
        tick()
        assertTrue(chat().contains("Death waypoint"))
        assertTrue(WaypointManager.waypoints.any { it.death })
        player.health = 20f
        tick()
        assertTrue(chat().contains("death waypoint cleared"))
        assertFalse(WaypointManager.waypoints.any { it.death })
    }

    @Test
    fun `zoom divides the view, scrolls further in and slows the mouse`() {
        val zoom = module<ZoomModule>("Smooth" to false, "Level" to 2f)
        assertTrue(zoom.onScroll(1.0))
        // One scroll from Level 2 gives 2.3, a step of 0.3.
        assertEquals(2.3f, zoom.level.value, 1e-4f)
        // The field of view is divided by the level: 70 / 2.3 ≈ 30.43.
        assertEquals(70f / 2.3f, zoom.apply(70f), 1e-3f)
        assertEquals(1.0 / 2.3, zoom.fovScale, 1e-4)
    }

    @Test
    fun `pop chams leave a ghost where a crystal vanished and where a player popped a totem`() {
        val chams = module<PopChamsModule>()
        fun part(vararg kids: String) = ModelPart(emptyList(), kids.associateWith { ModelPart(emptyList(), emptyMap()) })
        // The crystal's ghost takes this layer's named parts, so they are registered empty before
        // any crystal is seen.
        mc.entityModels.addLayer(ModelLayers.END_CRYSTAL, part("base", "outer_glass", "inner_glass", "cube"))
        val crystal = add(EndCrystal(level, 2.0, 64.0, 2.0), 2.0, 64.0, 2.0)
        tick()
        // The crystal is removed between two ticks, which the module reads as it vanishing.
        level.removeEntity(crystal.id)
        tick()
        assertEquals(1, field<List<Any>>(chams, "pops").size)
        // The packet goes straight into the connection, so the pop is recorded at once without a
        // tick.
        mc.connection!!.connection.channelRead0(null, ClientboundEntityEventPacket(player, 35))
        assertEquals(2, field<List<Any>>(chams, "pops").size)
    }

    @Test
    fun `storage esp boxes a chest until it is opened with Opened on hide`() {
        module<StorageEsp>("Opened" to 2)
        place(3, 64, 0, Blocks.CHEST)
        level.setBlockEntity(ChestBlockEntity(BlockPos(3, 64, 0)))
        tick()
        // The box grows in from the chest's centre.
        assertTrue(render(RenderPhase.AFTER_ENTITIES).has(3.5f, 0.5f, 0.5f, 0.5f))
        // The click on the chest and the screen that opens after it together mark it opened.
        EventBus.post(PacketReplaceEvent(ServerboundUseItemOnPacket(InteractionHand.MAIN_HAND,
            BlockHitResult(Vec3(3.5, 65.0, 0.5), Direction.UP, BlockPos(3, 64, 0), false), 1)))
        EventBus.post(PacketSendEvent(ClientboundOpenScreenPacket(1)))
        tick()
        assertFalse(render(RenderPhase.AFTER_ENTITIES).has(3.5f, 0.5f, 0.5f, 0.5f))
    }

    @Test
    fun `throw tracker names who threw a pearl and where it lands`() {
        module<ThrowTrackerModule>("Notify" to true)
        place(3, 64, 0)
        val thrower = add(AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Thrower")), 9.0, 64.0, 0.0)
        // The pearl falls from y 67 onto the bedrock at (3, 64, 0) and lands near (3.5, 65, 0.5).
        add(ThrownEnderpearl(level), 3.5, 67.0, 0.5).apply { owner = thrower; setDeltaMovement(0.0, -1.0, 0.0) }
        tick()
        assertTrue(chat().contains("Thrower threw an ender pearl"))
        // The landing (3.5, 65, 0.5) is reported rounded as 4, 65, 1.
        assertTrue(chat().contains("4, 65, 1"))
    }

    @Test
    fun `tooltips add a food's values to its lines`() {
        module<TooltipModule>()
        val stack = ItemStack(Items.GOLDEN_APPLE).apply { set(DataComponents.FOOD, FoodProperties(4, 2.4f, false)) }
        val lines = mutableListOf<Component>()
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, Item.TooltipContext.EMPTY, TooltipFlag.NORMAL, lines)
        // Nutrition 4 and saturation 2.4 become a single line; any other line would fail single().
        assertEquals("+4 hunger, +2.4 saturation", lines.single().string)
    }

    @Test
    fun `tracers run to hostile mobs only while mobs are traced`() {
        val tracers = module<TracersModule>()
        add(Monster(level), 10.0, 64.0, 0.0)
        // The tracer ends 0.9 above the mob's feet at (10, 64, 0).
        assertTrue(render(RenderPhase.END_MAIN).has(10f, 0.9f, 0f, 0.1f))
        tracers.traceMobs.value = false
        assertFalse(render(RenderPhase.END_MAIN).has(10f, 0.9f, 0f, 0.1f))
    }

    @Test
    fun `trajectories mark where a held pearl lands`() {
        module<Trajectories>()
        place(0, 63, 0)
        // A pitch of 90 looks straight down, so the pearl's path ends on the top of (0, 63, 0),
        // camera-relative y 0.
        player.xRot = 90f
        tick()
        // Nothing is marked while no pearl is held.
        assertFalse(render(RenderPhase.END_MAIN).has(1f, 0f, 1f, 0.1f))
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.ENDER_PEARL))
        tick()
        assertTrue(render(RenderPhase.END_MAIN).has(1f, 0f, 1f, 0.1f))
    }

    @Test
    fun `tunnels marks a dug 1x2 tunnel`() {
        module<TunnelMarker>("Min Length" to 5)
        for (x in 2..6) {
            // Floor at y 59, ceiling at y 62 and walls at z 2 and 4 leave an open 1×2 tunnel at z
            // 3, y 60..61, five blocks long to meet Min Length.
            for ((y, z) in listOf(59 to 3, 62 to 3, 60 to 2, 60 to 4, 61 to 2, 61 to 4)) place(x, y, z)
        }
        repeat(3) { tick() }
        // (7, -2, 4) is the tunnel's far upper corner, world (7, 62, 4).
        assertTrue(render(RenderPhase.AFTER_ENTITIES).has(7f, -2f, 4f, 0.1f))
    }

    @Test
    fun `nametags tag the players in range`() {
        val tags = module<NametagsModule>("Range" to 16)
        val near = add(AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Near")), 0.5, 64.0, -5.0)
        add(AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Far")), 0.5, 64.0, -50.0)
        // Nametags project through ViewState, so it is given a camera at (0, 64, 0) and reset in
        // the finally block so no other test sees it.
        ViewState.update(CameraRenderState().apply { pos = Vec3(0.0, 64.0, 0.0); projectionMatrix.setPerspective(1.2f, 1.8f, 0.05f, 500f) }, Matrix4f())
        try {
            EventBus.post(HudRenderEvent(GuiGraphicsExtractor(), mc.deltaTracker))
            // With Range 16, the player 5 blocks away is kept and the one 50 blocks away is left
            // out.
            assertEquals(listOf(near), field<List<Any>>(tags, "players"))
        } finally { ViewState.reset() }
    }
}
