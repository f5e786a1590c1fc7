package dev.delicate.mixin

import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.SkyboxModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the sky hook reads from Skybox before it overrides the vanilla sky state or end sky. */
class SkyHooksTest {
    @Test
    fun `a painted sky replaces the flat colour and draws only while the module is on`() {
        Main.startForTests()
        val m = ModuleRegistry.findModuleByClass(SkyboxModule::class.java)!!
        try {
            assertNull(m.getSkyboxId())
            assertNull(m.getStarAlpha())
            assertEquals(0xFF783CC8.toInt(), m.getSkyColorArgb())
            m.skybox.value = 4 // Synthwave
            m.stars.value = 2 // Never
            assertEquals(4, m.getSkyboxId())
            assertNull(m.getSkyColorArgb())
            assertEquals(0f, m.getStarAlpha())
            assertFalse(m.isSynthwaveActive())
            m.enable()
            assertTrue(m.isSynthwaveActive())
            assertFalse(m.isGradientActive() || m.isTexturedSky())
        } finally {
            m.resetSettings(); m.disable()
        }
    }
}
