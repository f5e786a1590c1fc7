/*
 * Checks what the render modules work out before anything is drawn: the geometry they submit
 * during a world render, their edits to entity render states, the colours they pick and the camera
 * mode they set. module enables a module with the given settings and records it so off can reset
 * and disable each after the test. render puts the camera at (0, 64, 0), posts a world-render
 * event into a fresh SubmitNodeStorage and replays the submitted custom geometry into a recorder
 * that keeps only vertex positions. Those positions are relative to the camera, so a test expects
 * a world point minus (0, 64, 0), and has finds them within a tolerance.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.event.EventBus
import dev.delicate.event.events.BlockBreakEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.setting.Setting
import dev.delicate.render.RenderPhase
import dev.delicate.render.levelContext
import com.mojang.authlib.GameProfile
import net.minecraft.client.CameraType
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.main.Main
import net.minecraft.client.multiplayer.PlayerInfo
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.client.renderer.entity.state.EndCrystalRenderState
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.world.level.GameType
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.math.abs

/** Render modules A..M: what each computes before anything is drawn. */
class RenderModulesATest {
    private val mc = Main.startForTests()
    private val enabled = mutableListOf<Module>()

    /**
     * Settings are written before enable, so the module starts with them.
     */
    private inline fun <reified T : Module> module(vararg values: Pair<String, Any>): T {
        val m = ModuleRegistry.findModuleByClass(T::class.java)!!
        @Suppress("UNCHECKED_CAST")
        for ((name, v) in values) (m.settings.first { it.name == name } as Setting<Any>).value = v
        // Recording the module lets off undo only what this test switched on.
        m.enable(); enabled += m
        return m
    }

    @AfterEach
    fun off() { enabled.forEach { it.resetSettings(); it.disable() } }

    /** Posts a world-render event of [phase] and returns the camera-relative points submitted. */
    private fun render(phase: RenderPhase): List<FloatArray> {
        mc.gameRenderer.mainCamera().setPosition(Vec3(0.0, 64.0, 0.0))
        val storage = SubmitNodeStorage()
        // levelContext wraps the storage so whatever the modules submit during this phase lands in
        // it.
        EventBus.post(WorldRenderEvent(levelContext(storage), phase))
        val points = mutableListOf<FloatArray>()
        val recorder = object : VertexConsumer {
            // Only positions are recorded; the colour call is accepted and ignored.
            override fun addVertex(x: Float, y: Float, z: Float): VertexConsumer = apply { points += floatArrayOf(x, y, z) }
            override fun setColor(argb: Int): VertexConsumer = this
        }
        // Only the custom geometry of order 0 is replayed, each piece with its own pose.
        storage.order(0).customGeometry.forEach { it.renderer.render(it.pose, recorder) }
        return points
    }

    /**
     * All three coordinates must lie within the tolerance of one recorded point; 0.05 by default.
     */
    private fun List<FloatArray>.has(x: Float, y: Float, z: Float, tolerance: Float = 0.05f) =
        any { abs(it[0] - x) <= tolerance && abs(it[1] - y) <= tolerance && abs(it[2] - z) <= tolerance }

    @Test
    fun `animations speed up crystals and still and scale players`() {
        // Crystal Speed 2 doubles a crystal's age, Still Limbs stops other players' walk animation
        // and Player Scale 0.5 halves their size.
        module<AnimationsModule>("Crystal Speed" to 2f, "Players" to true, "Still Limbs" to true, "Player Scale" to 0.5f)
            .run {
                val crystal = EndCrystalRenderState().apply { ageInTicks = 10f }
                modifyRenderState(mc.player!!, crystal)
                // An age of 10 ticks doubled gives 20.
                assertEquals(20f, crystal.ageInTicks)
                // The second player is a newly made one, not the local player.
                val other = net.minecraft.client.player.AbstractClientPlayer(mc.level!!, GameProfile(UUID.randomUUID(), "Other"))
                val state = AvatarRenderState().apply { walkAnimationSpeed = 1f }
                modifyRenderState(other, state)
                assertEquals(0f, state.walkAnimationSpeed)
                assertEquals(0.5f, state.scale)
            }
    }

    @Test
    fun `aspect ratio preset replaces the window's ratio`() {
        // Preset index 5 gives 16:9, whatever ratio is passed in; here 1.5 is replaced.
        assertEquals(16f / 9f, module<AspectRatioModule>("Preset" to 5).applyAspectRatio(1.5f))
    }

    @Test
    fun `borders draw the chunk walls around the player`() {
        module<BordersModule>()
        // The player stands at 0.5 64.5 in chunk 0: a wall corner at x 16 runs up to 8 blocks above the feet.
        assertTrue(render(RenderPhase.AFTER_ENTITIES).has(16f, 8f, 0f))
    }

    @Test
    fun `block highlight boxes the block under the crosshair`() {
        module<BlockHighlightModule>("Smooth" to false, "Expand" to 0f, "Break Progress" to false, "Shape" to 2)
        mc.hitResult = BlockHitResult(Vec3(3.5, 64.0, 2.5), Direction.UP, BlockPos(3, 63, 2), false)
        try {
            // The first frame starts the fade; the sleep lets real time pass before the frame that
            // is checked.
            render(RenderPhase.AFTER_ENTITIES) // fades in from nothing over real frame time
            Thread.sleep(200)
            // Block (3, 63, 2) has its upper corner at (4, 64, 3), which is (4, 0, 3) from the
            // camera.
            assertTrue(render(RenderPhase.AFTER_ENTITIES).has(4f, 0f, 3f))
        } finally { mc.hitResult = null }
    }

    @Test
    fun `break esp boxes a block another player is breaking`() {
        module<BreakEsp>()
        // Stage 5 of a break at (2, 60, 1); the box's upper corner (3, 61, 2) sits at (3, -3, 2)
        // from the camera.
        EventBus.post(BlockBreakEvent(4242, BlockPos(2, 60, 1), 5))
        assertTrue(render(RenderPhase.END_MAIN).has(3f, -3f, 2f))
        // Stage 10 ends the break, and nothing is drawn for it.
        EventBus.post(BlockBreakEvent(4242, BlockPos(2, 60, 1), 10))
        assertTrue(render(RenderPhase.END_MAIN).isEmpty())
    }

    @Test
    fun `crosshair is hidden for spectators`() {
        val crosshair = module<CrosshairModule>()
        // Drawing itself goes through a mixin accessor, so only the spectator path runs here.
        mc.gameMode.setLocalMode(GameType.SPECTATOR)
        // The game mode is put back to survival even if the assertion fails.
        try { assertFalse(crosshair.render(GuiGraphicsExtractor())) } finally { mc.gameMode.setLocalMode(GameType.SURVIVAL) }
    }

    @Test
    fun `extra tab colours a friend's name and leaves strangers alone`() {
        val tab = module<ExtraTabModule>()
        val friend = UUID.randomUUID()
        // The friend is removed again in the finally block, whether or not the checks pass.
        FriendRegistry.addFriend(friend, "Pal")
        try {
            val name = tab.decorateName(PlayerInfo(GameProfile(friend, "Pal"), 20), Component.literal("Pal"))!!
            val friendColor = tab.settings.first { it.name == "Friend Color" } as dev.delicate.module.setting.ColorSetting
            // The friend's name takes the colour currently computed by the Friend Color setting.
            assertEquals(friendColor.computeColor().rgb, name.style.color.value)
            // null means the name is left as it was for a player who isn't a friend.
            assertNull(tab.decorateName(PlayerInfo(GameProfile(UUID.randomUUID(), "Stranger"), 20), Component.literal("Stranger")))
        } finally { FriendRegistry.removeFriend(friend) }
    }

    @Test
    fun `free look turns a third-person camera and gives the old view back`() {
        // Starting in first person shows both the switch on enable and the return on disable.
        mc.options.cameraType = CameraType.FIRST_PERSON
        val look = module<FreeLookModule>()
        assertEquals(CameraType.THIRD_PERSON_BACK, mc.options.cameraType)
        val yaw = look.savedYaw
        // true means the module took the mouse movement for itself.
        assertTrue(look.handleMouseDelta(100.0, 100.0))
        // A delta of 100 moves the saved yaw by 15 degrees.
        assertEquals(yaw + 15f, look.savedYaw)
        look.disable()
        assertEquals(CameraType.FIRST_PERSON, mc.options.cameraType)
    }

    @Test
    fun `marker boxes the two corners`() {
        // Corners are given as comma-separated x, y, z.
        module<MarkerModule>("Corner A" to "1,60,1", "Corner B" to "3,62,2")
        val points = render(RenderPhase.AFTER_ENTITIES)
        // Corner A (1, 60, 1) shows at (1, -4, 1); the box reaches one block past corner B (3, 62,
        // 2), to (4, 63, 3), which shows at (4, -1, 3).
        assertTrue(points.has(1f, -4f, 1f) && points.has(4f, -1f, 3f))
    }

    @Test
    fun `glint re-tints the item glint texture from the vanilla image`() {
        val id = net.minecraft.client.renderer.feature.ItemFeatureRenderer.ENCHANTED_GLINT_ITEM
        // The stand-in's placeholder for the vanilla image is flat grey.
        module<GlintModule>("Color" to dev.delicate.module.setting.ModColor(255, 0, 0, 255))
        // The re-tint runs on a tick event.
        EventBus.post(dev.delicate.event.events.MinecraftTickEvent(mc))
        val tinted = mc.textureManager.getTexture(id) as net.minecraft.client.renderer.texture.DynamicTexture
        // With pure red chosen, only the red channel of the flat grey survives and alpha is full.
        assertEquals(0xFF800000.toInt(), tinted.pixels.getPixel(0, 0))
    }

    @Test
    fun `bread crumbs trace the path walked`() {
        module<BreadCrumbsModule>()
        val player = mc.player!!
        try {
            // Each stop event records where the player is; two of them, with a move between, give
            // two crumbs.
            EventBus.post(MinecraftStopEvent(mc))
            player.setPos(3.5, 64.0, 0.5)
            EventBus.post(MinecraftStopEvent(mc))
            val points = render(RenderPhase.END_MAIN)
            // Both crumbs are at feet height 64, which is 0 from the camera.
            assertTrue(points.has(0.5f, 0f, 0.5f) && points.has(3.5f, 0f, 0.5f))
        } finally { player.setPos(0.5, 64.0, 0.5) }
    }

    @Test
    fun `china hat puts a cone over another player's head`() {
        module<ChinaHatModule>()
        val other = net.minecraft.client.player.AbstractClientPlayer(mc.level!!, GameProfile(UUID.randomUUID(), "Hatted"))
        // The previous position is set equal to the new one so any blend between the two lands on
        // the same spot.
        other.setPos(2.5, 64.0, 0.5); other.xo = 2.5; other.yo = 64.0; other.zo = 0.5
        mc.level!!.addEntity(other)
        try {
            // The tip stands Offset + Height above the 1.8-block head.
            assertTrue(render(RenderPhase.END_MAIN).has(2.5f, 2.1f, 0.5f, 0.01f))
        } finally { mc.level!!.removeEntity(other.id, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED) }
    }

    @Test
    fun `city esp marks an enemy's minable surround block`() {
        module<CityEspModule>()
        val level = mc.level!!
        val enemy = net.minecraft.client.player.AbstractClientPlayer(level, GameProfile(UUID.randomUUID(), "Enemy"))
        // The enemy stands in block (10, 64, 0), so (11, 64, 0) is the surround block to the east
        // and (11, 63, 0) the floor under it.
        enemy.setPos(10.5, 64.0, 0.5)
        level.addEntity(enemy)
        level.setBlock(BlockPos(11, 64, 0), Blocks.OBSIDIAN.defaultBlockState(), 3)
        level.setBlock(BlockPos(11, 63, 0), Blocks.OBSIDIAN.defaultBlockState(), 3)
        try {
            // The marked block's upper corner (12, 65, 1) shows at (12, 1, 1) from the camera.
            assertTrue(render(RenderPhase.AFTER_ENTITIES).has(12f, 1f, 1f))
            // With a block above it, no crystal fits there once it is mined.
            level.setBlock(BlockPos(11, 65, 0), Blocks.STONE.defaultBlockState(), 3)
            assertTrue(render(RenderPhase.AFTER_ENTITIES).isEmpty())
        } finally {
            listOf(BlockPos(11, 64, 0), BlockPos(11, 63, 0), BlockPos(11, 65, 0)).forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
            level.removeEntity(enemy.id, net.minecraft.world.entity.Entity.RemovalReason.DISCARDED)
        }
    }

    @Test
    fun `item glow picks the category colour of a dropped item in range`() {
        val glow = module<ItemGlowModule>()
        mc.gameRenderer.mainCamera().setPosition(Vec3(0.0, 64.0, 0.0))
        val totem = net.minecraft.world.entity.item.ItemEntity(mc.level!!, 2.0, 64.0, 0.0, net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.TOTEM_OF_UNDYING))
        // A dropped totem in range gets the totem colour with alpha forced to full.
        assertEquals(0xFF000000.toInt() or glow.totemColor.computeColor().rgb, glow.getGlowColor(totem))
        totem.setPos(200.0, 64.0, 0.0)
        // At x 200 the item is out of range and gets no glow colour.
        assertNull(glow.getGlowColor(totem))
    }

    @Test
    fun `hand chams tints the hands opaque in its colour`() {
        val hands = module<HandChamsModule>("Color" to dev.delicate.module.setting.ModColor(10, 20, 30, 40))
        // Red 10, green 20 and blue 30 become 0A, 14 and 1E, and the alpha of 40 is replaced with
        // FF.
        assertEquals(0xFF0A141E.toInt(), hands.getOutlineArgb())
    }

    @Test
    fun `hole esp boxes a bedrock hole found by its chunk scan`() {
        val level = mc.level!!
        // A bedrock floor at (4, 62, 4) and four bedrock walls around (4, 63, 4) form a one-block
        // hole.
        val blocks = listOf(BlockPos(4, 62, 4), BlockPos(4, 63, 3), BlockPos(4, 63, 5), BlockPos(3, 63, 4), BlockPos(5, 63, 4))
        blocks.forEach { level.setBlock(it, Blocks.BEDROCK.defaultBlockState(), 3) }
        try {
            module<HoleEspModule>("Radius" to 8, "Style" to 1)
            // Twenty stop events give the chunk scan time to find the hole.
            repeat(20) { EventBus.post(MinecraftStopEvent(mc)) }
            // The box grows in over eight frames, then stands 0.3 high on the hole's floor.
            repeat(8) { render(RenderPhase.AFTER_ENTITIES) }
            // The box's corner at (5, 63, 5) shows at (5, -1, 5) from the camera.
            assertTrue(render(RenderPhase.AFTER_ENTITIES).has(5f, -1f, 5f))
        } finally { blocks.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) } }
    }
}
