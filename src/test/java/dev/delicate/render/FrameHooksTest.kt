/*
 * Draws whole frames with the test client's game renderer and checks what each render module
 * changes: render states, submitted item poses, the hands' projection, light, fog and clouds.
 * scene places the camera before each test. The module helper sets named settings before enabling
 * and records each module. add records spawned entities, and cleanUp uses both lists to reset
 * settings, disable modules and remove entities. Helpers read results from the submit storage and
 * render states the last frame left behind. Nothing is read until frame has run.
 */
package dev.delicate.render

import com.mojang.authlib.GameProfile
import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.client.CapeModule
import dev.delicate.module.modules.render.AnimationsModule
import dev.delicate.module.modules.render.ItemPhysicsModule
import dev.delicate.module.modules.render.SkyboxModule
import dev.delicate.module.modules.render.ViewModelModule
import dev.delicate.module.setting.Setting
import dev.delicate.util.CapeManager
import net.minecraft.client.CloudStatus
import net.minecraft.client.main.Main
import net.minecraft.client.player.RemotePlayer
import net.minecraft.client.renderer.SubmitNodeCollection
import net.minecraft.client.renderer.entity.state.AvatarRenderState
import net.minecraft.world.InteractionHand
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.boss.enderdragon.EndCrystal
import net.minecraft.world.entity.item.ItemEntity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import org.joml.Vector4f
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.math.abs

/** Frames drawn through the stand-in's game renderer, with the render modules' hooks joined to the entities, hands, light, fog and clouds. */
class FrameHooksTest {
    /**
     * One client is shared by every test, so each test must undo what it changes; cleanUp does
     * that.
     */
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    private val enabled = mutableListOf<Module>()
    private val added = mutableListOf<Entity>()

    /**
     * Settings are applied before enable so the module starts with them. A name with no matching
     * setting makes first throw, ending the test.
     */
    private inline fun <reified T : Module> module(vararg values: Pair<String, Any>): T {
        val m = ModuleRegistry.findModuleByClass(T::class.java)!!
        set(m, *values)
        m.enable(); enabled += m
        return m
    }

    private fun set(m: Module, vararg values: Pair<String, Any>) {
        // The unchecked cast lets a value of any type be assigned; a wrong type is not caught by
        // the compiler here.
        @Suppress("UNCHECKED_CAST")
        for ((name, v) in values) (m.settings.first { it.name == name } as Setting<Any>).value = v
    }

    /**
     * Setting the previous position equal to the current one makes the interpolated render
     * position exactly (x, y, z) whatever the partial tick.
     */
    private fun <E : Entity> add(entity: E, x: Double, y: Double, z: Double): E {
        entity.setPos(x, y, z)
        entity.xo = x; entity.yo = y; entity.zo = z
        level.addEntity(entity); added += entity
        return entity
    }

    @BeforeEach
    fun scene() {
        // The frame puts the camera at the player's eyes: 0 64 0, looking down -Z.
        mc.player!!.apply { setPos(0.0, 64.0 - eyeHeight, 0.0); xo = x; yo = y; zo = z; yRot = 180f; yRotO = 180f; yBob = 180f; yBobO = 180f }
    }

    @AfterEach
    fun cleanUp() {
        // Returns the player to its resting place and facing, clears the held item and pitch, and
        // resets each enabled module's settings before disabling it.
        mc.player!!.apply { setPos(0.5, 64.0, 0.5); xo = x; yo = y; zo = z; yRot = 0f; yRotO = 0f; yBob = 0f; yBobO = 0f }
        enabled.forEach { it.resetSettings(); it.disable() }
        added.forEach { level.removeEntity(it.id) }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY)
        player.setXRot(0f); player.xRotO = 0f
    }

    /**
     * Each call renders one frame and refills the renderer's submit storage and render states that
     * the helpers read.
     */
    private fun frame() = mc.gameRenderer.render(mc.deltaTracker, true)

    /** The items and model parts the last frame submitted. */
    private fun models(): List<SubmitNodeCollection.ModelSubmit> =
        mc.gameRenderer.submitNodeStorage.getSubmitsPerOrder().values.flatMap { it.models }

    /** The pose of the one item submitted about [z] blocks ahead of the camera. */
    private fun itemAt(z: Double): Matrix4f =
        models().single { it.part == null && abs(it.pose.pose().m32() - z) < 1.0 }.pose.pose()

    @Test
    fun `Cape puts the chosen cape on every player's render state`() {
        // A blank 64 by 32 PNG in the capes folder gives the cape setting a "frame-test" option to
        // pick; finally deletes the file even if an assertion fails.
        val dir = CapeManager.capesDir.apply { mkdirs() }
        val png = File(dir, "frame-test.png")
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png)
        try {
            // Facing south (yaw 0): the player five blocks south is in view, the one five blocks north is not.
            player.apply { yRot = 0f; yRotO = 0f }
            val other = add(RemotePlayer(level, GameProfile(UUID.randomUUID(), "Other")), 3.0, 64.0, 5.0)
            add(RemotePlayer(level, GameProfile(UUID.randomUUID(), "Behind")), 3.0, 64.0, -5.0)
            val cape = module<CapeModule>("Apply To" to 1)
            cape.capeSetting.value = cape.capeSetting.options.indexOf("frame-test")
            frame()
            val states = mc.gameRenderer.gameRenderState().levelRenderState.entityRenderStates
            // The player behind the camera gets no render state at all, so it was culled before
            // the cape could apply.
            assertTrue(states.none { abs(it.z + 5.0) < 1e-6 })
            // single fails if no state, or more than one state, sits at the visible player's x and
            // z.
            val state = states.single { abs(it.x - other.x) < 1e-6 && abs(it.z - other.z) < 1e-6 } as AvatarRenderState
            assertTrue(state.showCape)
            // The state must hold the very texture object the cape manager hands out, not an equal
            // copy.
            assertSame(CapeManager.getCapeTexture("frame-test"), state.skin.cape())
        } finally {
            png.delete()
        }
    }

    @Test
    fun `ItemPhysics lays a dropped item flat where the game stands it upright`() {
        // The item lies on the ground five blocks ahead, so itemAt(-5.0) finds it.
        add(ItemEntity(level, 0.0, 64.0, -5.0, ItemStack(Items.DIAMOND_SWORD)), 0.0, 64.0, -5.0).setOnGround(true)
        frame()
        // Without the module the model's up axis still points up (y = 1).
        assertEquals(1f, itemAt(-5.0).transformDirection(Vector3f(0f, 1f, 0f)).y, 1e-4f)
        module<ItemPhysicsModule>()
        frame()
        // With ItemPhysics the up axis turns horizontal (y = 0), so the item lies flat.
        assertEquals(0f, itemAt(-5.0).transformDirection(Vector3f(0f, 1f, 0f)).y, 1e-4f)
    }

    @Test
    fun `Animations draws end crystals at its Crystal Scale`() {
        // The crystal is the only entity here whose submits carry a model part, which is what the
        // check below selects.
        add(EndCrystal(level, 0.0, 64.0, -5.0), 0.0, 64.0, -5.0)
        module<AnimationsModule>("Crystal Scale" to 0.5f)
        frame()
        assertEquals(1f, models().single { it.part != null }.pose.pose().getScale(Vector3f()).x, 1e-4f)
    }

    @Test
    fun `ViewModel moves the held item, sets the hands' field of view and times and scales the swing`() {
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack(Items.DIAMOND_SWORD))
        frame()
        // The resting pose of the held item, about 0.7 blocks ahead, is the reference for the
        // offsets below.
        val rest = itemAt(-0.7)
        // Copied because the renderer reuses its projection matrix, which the next frame would
        // overwrite.
        val vanillaProjection = Matrix4f(mc.gameRenderer.handsRenderState().projectionMatrix)
        val viewModel = module<ViewModelModule>("X" to 0.5f, "Hand FOV" to 100)
        frame()
        // X of 0.5 moves the item's x translation (m30) by exactly 0.5.
        assertEquals(rest.m30() + 0.5f, itemAt(-0.7).m30(), 1e-4f)
        assertNotEquals(vanillaProjection, mc.gameRenderer.handsRenderState().projectionMatrix)

        // Mid-swing, just after the item came into hand, looking down: Swing 0, no equip dip and
        // No Sway keep the hand where it rests; Custom Speed sets how long a swing lasts.
        set(viewModel, "Swing" to 0f, "Equip Animation" to false, "No Sway" to true, "Custom Speed" to true, "Swing Speed" to 12)
        // Previous and current pitch match, so the frame has no pitch interpolation.
        player.setXRot(30f); player.xRotO = 30f
        player.swing(InteractionHand.MAIN_HAND, ItemStack(Items.DIAMOND_SWORD).getAttackAnimation(), false)
        // Three ticks advance the swing part way, so the frame is drawn mid-swing.
        repeat(3) { mc.tick() }
        frame()
        // Both translations equal the shifted rest pose: swing, equip dip and sway add nothing.
        assertEquals(rest.m30() + 0.5f, itemAt(-0.7).m30(), 1e-4f)
        assertEquals(rest.m31(), itemAt(-0.7).m31(), 1e-4f)
        assertEquals(12, player.getCurrentSwingDuration())
    }

    @Test
    fun `Skybox tints the light, recolours the fog and the clouds, and hides the clouds`() {
        frame()
        // Copied for the same reason as the projection: the light state vector is reused by the
        // next frame.
        val light = Vector3f(mc.gameRenderer.gameRenderState().lightmapRenderState.skyLightColor)
        val skybox = module<SkyboxModule>("Fog" to true, "Clouds" to true)
        frame()
        assertNotEquals(light, mc.gameRenderer.gameRenderState().lightmapRenderState.skyLightColor)
        assertEquals(Vector4f(60 / 255f, 30 / 255f, 120 / 255f, 1f), mc.gameRenderer.fogRenderer().computeFogColor(mc.gameRenderer.mainCamera(), 1f, level))
        // The clouds take the module's cloud colour as packed ARGB.
        assertEquals(skybox.cloudColor.computeColor().argb, level.getCloudColor(1f))
        assertEquals(CloudStatus.FANCY, mc.options.cloudsType)
        set(skybox, "Hide Clouds" to true)
        // Changing the setting alone switches the game's cloud option off; no frame is needed.
        assertEquals(CloudStatus.OFF, mc.options.cloudsType)
    }
}
