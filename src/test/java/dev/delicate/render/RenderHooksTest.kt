/*
 * Drives the level-render hook by invoking Fabric's collect-submits event with a hand-built
 * context, then checks the WorldRenderEvents it posts. The order must be AFTER_ENTITIES then
 * END_MAIN. The first event carries the same context object, and both see the frame's camera and
 * pose stack. levelContext builds the context around the test client's game renderer.
 */
package dev.delicate.render

import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents
import net.minecraft.client.main.Main
import net.minecraft.client.renderer.LevelRenderer
import net.minecraft.client.renderer.SubmitNodeStorage
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender
import net.minecraft.client.renderer.state.level.LevelRenderState
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** The level-render hook the start registers posts the world-render phases to listeners. */
class RenderHooksTest {
    private val mc = Main.startForTests()
    /**
     * The registration key: cleanUp unregisters only this test's listener.
     */
    private val owner = Any()

    @AfterEach
    fun cleanUp() = EventBus.unregister(owner)

    @Test
    fun `a frame's submit collection posts both phases with the camera and pose of the frame`() {
        // The camera is moved before posting so the events can be checked to carry that position.
        mc.gameRenderer.mainCamera().setPosition(Vec3(10.0, 70.0, -4.0))
        val poses = PoseStack()
        val context = levelContext(SubmitNodeStorage(), poses)
        val seen = mutableListOf<WorldRenderEvent>()
        EventBus.register<WorldRenderEvent>(owner) { seen += it }

        // Invokes every listener registered for this event, the hook included, with the hand-built
        // context.
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(context)

        assertEquals(listOf(RenderPhase.AFTER_ENTITIES, RenderPhase.END_MAIN), seen.map { it.pipeline })
        // Without a shader pack the context is handed on as it came.
        assertSame(context, seen[0].context)
        assertEquals(Vec3(10.0, 70.0, -4.0), seen[0].context.gameRenderer().mainCamera().position())
        assertSame(poses, seen[1].context.poseStack())
    }
}

/** A level-render context over the stand-in client's game renderer, as Fabric hands one to listeners. */
internal fun levelContext(storage: SubmitNodeStorage, poses: PoseStack = PoseStack()): LevelRenderContext =
    object : LevelRenderContext {
        // Each call returns the shared test client's renderer; the other getters build a new,
        // empty object on every call.
        override fun gameRenderer() = Main.startForTests().gameRenderer
        override fun submitNodeCollector() = storage
        override fun poseStack() = poses
        override fun sectionsToRender() = ChunkSectionsToRender()
        override fun levelRenderer() = LevelRenderer()
        override fun levelState() = LevelRenderState()
    }
