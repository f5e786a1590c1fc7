package dev.delicate.module.modules.render

import dev.delicate.module.Module
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.movement.ElytraBoostModule
import dev.delicate.module.setting.Setting
import net.minecraft.client.CameraType
import net.minecraft.client.main.Main
import net.minecraft.client.particle.CritParticle
import net.minecraft.client.particle.TotemParticle
import net.minecraft.core.BlockPos
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** What the game shows of the world (particles, the day time and weather, the camera) once the view modules' hooks are joined. */
class ViewHooksTest {
    /**
     * One client is shared by every test here, so cleanUp must undo each flight, motion and camera
     * change.
     */
    private val mc = Main.startForTests()
    private val level = mc.level!!
    private val player = mc.player!!
    private val enabled = mutableListOf<Module>()
    private val placed = mutableListOf<BlockPos>()

    private inline fun <reified T : Module> module(vararg values: Pair<String, Any>): T {
        val m = ModuleRegistry.findModuleByClass(T::class.java)!!
        @Suppress("UNCHECKED_CAST")
        for ((name, v) in values) (m.settings.first { it.name == name } as Setting<Any>).value = v
        m.enable(); enabled += m
        return m
    }

    private fun stone(x: Int, y: Int, z: Int) = BlockPos(x, y, z).also { level.setBlock(it, Blocks.STONE.defaultBlockState(), 3); placed += it }

    @AfterEach
    fun cleanUp() {
        enabled.forEach { it.resetSettings(); it.disable() }
        placed.forEach { level.setBlock(it, Blocks.AIR.defaultBlockState(), 3) }
        player.setFallFlying(false)
        player.deltaMovement = Vec3.ZERO
        mc.options.cameraType = CameraType.FIRST_PERSON
    }

    @Test
    fun `NoRender keeps a hidden kind of particle out of the particle engine`() {
        // Particles off with Totem Pops on drops the totem particle and keeps the crit, so the
        // count grows by exactly one.
        module<NoRenderModule>("Particles" to false, "Totem Pops" to true)
        val before = mc.particleEngine.countParticles()
        mc.particleEngine.add(TotemParticle())
        mc.particleEngine.add(CritParticle())
        assertEquals(before + 1, mc.particleEngine.countParticles())
    }

    @Test
    fun `TimeChanger replaces the client's day time, keeping the day count, and its weather until switched off`() {
        // 50,000 is two full days of 24,000 plus 2,000.
        level.setOverworldClockTime(50_000)
        val changer = module<TimeChanger>("Time" to 18_000, "Weather" to 3)
        // The day count is kept and the time of day replaced: 48,000 + 18,000 = 66,000.
        assertEquals(66_000, level.overworldClockTime)
        mc.tick()
        // Weather 3 gives full thunder once a tick has run.
        assertEquals(1f, level.getThunderLevel(1f))
        changer.disable()
        // Switching off takes the client's weather back to no rain.
        assertEquals(0f, level.getRainLevel(1f))
    }

    @Test
    fun `ViewClip moves the third-person camera to its distance, through blocks with Clip on`() {
        mc.options.cameraType = CameraType.THIRD_PERSON_BACK
        fun distance(): Double {
            mc.gameRenderer.render(mc.deltaTracker, true)
            return mc.gameRenderer.mainCamera().position().distanceTo(player.getEyePosition(1f))
        }
        // Current and previous rotations are both zeroed, so the interpolated view faces south and
        // level.
        player.setYRot(0f); player.yRotO = 0f; player.setXRot(0f); player.xRotO = 0f
        // With nothing in the way, the third-person camera sits 4 blocks from the eyes.
        assertEquals(4.0, distance(), 1e-3)
        stone(0, 65, -2)
        // The stone behind the player stops the camera 1.4 blocks from the eyes.
        assertEquals(1.4, distance(), 1e-3)
        val viewClip = module<ViewClipModule>("Distance" to 10f, "Clip" to false)
        // With Clip off, the block still limits the camera despite a Distance of 10.
        assertEquals(1.4, distance(), 1e-3)
        (viewClip.settings.first { it.name == "Clip" } as Setting<Any>).value = true
        assertEquals(10.0, distance(), 1e-3)
    }

    @Test
    fun `a player shown in the elytra pose sees from that pose's eye height`() {
        module<ElytraBoostModule>()
        stone(0, 63, 0)
        player.setFallFlying(true)
        player.deltaMovement = Vec3(0.5, 0.0, 0.0)
        mc.gameRenderer.render(mc.deltaTracker, true)
        // In the elytra pose the camera sits 0.4 above the feet.
        assertEquals(player.y + 0.4, mc.gameRenderer.mainCamera().position().y, 1e-3)
    }
}
