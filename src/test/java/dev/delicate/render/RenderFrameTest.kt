/*
 * Draws frames with another player five blocks ahead and checks what the render modules produce.
 * ESP and Bone ESP are checked through the vertices their custom geometry emits. Chams and item
 * glow are checked through data attached to entity render states and through the effect's state.
 * frame replays the submitted geometry into a recorder and returns camera-relative points with
 * colours. scene and cleanUp set up and undo the player, entities, modules and friends around each
 * test.
 */
package dev.delicate.render

import com.mojang.authlib.GameProfile
import com.mojang.blaze3d.vertex.VertexConsumer
import dev.delicate.friend.FriendRegistry
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.BoneEsp
import dev.delicate.module.modules.render.ChamsModule
import dev.delicate.module.modules.render.EspModule
import dev.delicate.module.modules.render.ItemGlowModule
import dev.delicate.module.setting.Setting
import dev.delicate.render.effect.ChamsEffect
import dev.delicate.render.effect.RenderEffects
import net.minecraft.client.main.Main
import net.minecraft.client.player.RemotePlayer
import net.minecraft.client.renderer.entity.state.EntityRenderState
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.util.UUID
import kotlin.math.abs

/**
 * Frames drawn through the stand-in's game renderer, with another player in view: the render mixins
 * carry each frame to ESP, Chams, Bone ESP and the effect masks.
 */
class RenderFrameTest {
    private val mc = Main.startForTests()
    private val enabled = mutableListOf<Module>()
    private val added = mutableListOf<Entity>()
    /**
     * Set anew by scene before each test and removed by cleanUp.
     */
    private lateinit var other: RemotePlayer

    /**
     * Settings are applied before enable. A setting name that matches nothing makes first throw.
     */
    private inline fun <reified T : Module> module(vararg values: Pair<String, Any>): T {
        val m = ModuleRegistry.findModuleByClass(T::class.java)!!
        @Suppress("UNCHECKED_CAST")
        for ((name, v) in values) (m.settings.first { it.name == name } as Setting<Any>).value = v
        m.enable(); enabled += m
        return m
    }

    /**
     * Current and previous positions match, so the entity renders exactly at (x, y, z).
     */
    private fun <E : Entity> add(entity: E, x: Double, y: Double, z: Double): E {
        entity.setPos(x, y, z)
        entity.xo = x; entity.yo = y; entity.zo = z
        mc.level!!.addEntity(entity); added += entity
        return entity
    }

    @BeforeEach
    fun scene() {
        // The frame puts the camera at the player's eyes: 0 64 0, looking down -Z; the other player is five blocks ahead.
        mc.player!!.apply { setPos(0.0, 64.0 - eyeHeight, 0.0); xo = x; yo = y; zo = z; yRot = 180f; yRotO = 180f; yBob = 180f; yBobO = 180f }
        other = add(RemotePlayer(mc.level!!, GameProfile(UUID.randomUUID(), "Other")), 3.0, 64.0, -5.0)
    }

    @AfterEach
    fun cleanUp() {
        mc.player!!.apply { setPos(0.5, 64.0, 0.5); xo = x; yo = y; zo = z; yRot = 0f; yRotO = 0f; yBob = 0f; yBobO = 0f }
        enabled.forEach { it.resetSettings(); it.disable() }
        added.forEach { mc.level!!.removeEntity(it.id) }
        // Friends are cleared because the ESP test adds the other player as one.
        FriendRegistry.clear()
    }

    /** Draws one frame; gives the camera-relative vertices the frame submitted, with their colours. */
    private fun frame(): List<Pair<Vec3, Int>> {
        mc.gameRenderer.render(mc.deltaTracker, true)
        val points = mutableListOf<Pair<Vec3, Int>>()
        var color = 0
        // Each vertex is paired with the colour last set before it, so the colour call must come
        // before the vertex it belongs to.
        val recorder = object : VertexConsumer {
            override fun addVertex(x: Float, y: Float, z: Float): VertexConsumer = apply { points += Vec3(x.toDouble(), y.toDouble(), z.toDouble()) to color }
            override fun setColor(argb: Int): VertexConsumer = apply { color = argb }
        }
        // Every custom geometry submit is replayed with its own pose, whatever its order bucket.
        mc.gameRenderer.submitNodeStorage.getSubmitsPerOrder().values.forEach { c -> c.customGeometry.forEach { it.renderer.render(it.pose, recorder) } }
        return points
    }

    /**
     * A state matches an entity by x and z within 1e-6, and null means the entity got no state
     * this frame.
     */
    private fun stateOf(entity: Entity): EntityRenderState? =
        mc.gameRenderer.gameRenderState().levelRenderState.entityRenderStates.firstOrNull { abs(it.x - entity.x) < 1e-6 && abs(it.z - entity.z) < 1e-6 }

    @Test
    fun `esp boxes the other player, in the friend colour for a friend, and skips players when Players is off`() {
        val esp = module<EspModule>("Mode" to 1)
        // The box grows in over its first frames; then the colours of its drawn vertices.
        fun box(): List<Pair<Vec3, Int>> {
            // Twenty frames let the box finish growing. The filter keeps points within 0.4 of the
            // player's x = 3 and z = -5. The camera sits at the player's feet height, so y runs 0
            // to 1.8.
            repeat(20) { frame() }
            return frame().filter { (p, _) -> p.x in 2.6..3.4 && p.z in -5.4..-4.6 && p.y in -0.1..1.9 }
        }
        // Drops fully transparent vertices (alpha byte 0), strips alpha and keeps each distinct
        // RGB.
        fun colors(points: List<Pair<Vec3, Int>>) = points.map { it.second }.filter { it ushr 24 != 0 }.map { it and 0xFFFFFF }.toSet()

        val seen = box()
        assertTrue(seen.any { (p, _) -> abs(p.y - 1.8) < 0.05 }, "the box reaches the top of the player")
        assertEquals(setOf(esp.playerColor.computeColor().rgb), colors(seen))

        FriendRegistry.addFriend(other.uuid, "Other")
        assertEquals(setOf(esp.friendColor.computeColor().rgb), colors(box()))

        esp.playersSetting.value = false
        // With Players off no vertex lands at the player.
        assertTrue(box().isEmpty())
    }

    @Test
    fun `chams marks the other player with its look, and a totem pop leaves a ghost in the pop look`() {
        module<ChamsModule>("Render" to 1, "Pop" to 1)
        frame()
        // Chams stores its look on the entity's render state under its data key.
        val look = stateOf(other)!!.getData(ChamsEffect.dataKey)
        assertNotNull(look)
        assertEquals(0xFF5050, look!!.fillArgb and 0xFFFFFF)
        assertTrue(look.hasFill)

        // Feeds the entity event straight to the connection's handler as if the server sent it.
        mc.connection!!.connection.channelRead0(null, ClientboundEntityEventPacket(other, 35))
        frame()
        val ghost = ChamsEffect.instances.single()
        assertEquals(0xFFFFFF, ghost.look.fillArgb and 0xFFFFFF)
        // The ghost copies the player's render state at the pop, so it stands at the player's x.
        assertEquals(other.x, ghost.state.x)
        // One pop leaves one ghost: the next frame adds none.
        frame()
        assertEquals(1, ChamsEffect.instances.size)
    }

    @Test
    fun `bone esp bends the legs of a walking player and keeps a standing one straight`() {
        module<BoneEsp>()
        // The two lowest points the frame drew are the feet.
        fun feet() = frame().map { it.first }.filter { it.x in 2.0..4.0 }.sortedBy { it.y }.take(2)

        val standing = feet()
        assertEquals(2, standing.size)
        assertTrue(abs(standing[0].z - standing[1].z) < 0.01, "standing feet side by side")

        repeat(6) {
            // Each step sets the previous position to the current one before moving 0.2 towards
            // -Z, so the walk animation sees motion.
            other.xo = other.x; other.zo = other.z
            other.setPos(other.x, other.y, other.z - 0.2)
            other.calculateEntityAnimation(false)
        }
        val walking = feet()
        assertTrue(abs(walking[0].z - walking[1].z) > 0.1, "one foot ahead of the other")
    }

    @Test
    fun `item glow marks a dropped item drawn in the frame and fills its mask around it`() {
        module<ItemGlowModule>()
        // The item lies to the left and ahead of the camera, the placement the region check below
        // depends on.
        val item = add(ItemEntity(mc.level!!, -2.0, 64.0, -6.0, ItemStack(Items.OBSIDIAN)), -2.0, 64.0, -6.0)
        frame()
        assertNotNull(stateOf(item)!!.getData(RenderEffects.GLOW.key()))
        val region = RenderEffects.GLOW.region()!!
        val main = mc.gameRenderer.mainRenderTarget()
        // The item lies left of the middle of the screen, its top above the middle.
        assertTrue(region[0] < region[2] && region[2] < main.width / 2 && region[1] < main.height / 2)
        // Only the item is marked; the player's state carries no glow data.
        assertNull(stateOf(other)!!.getData(RenderEffects.GLOW.key()))

        ModuleRegistry.findModuleByClass(ItemGlowModule::class.java)!!.disable()
        frame()
        // After disabling, one frame is enough for the glow effect to stop being active.
        assertTrue(!RenderEffects.GLOW.isActive())
    }
}
