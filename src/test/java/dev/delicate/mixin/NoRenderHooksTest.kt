package dev.delicate.mixin

import dev.delicate.module.modules.render.NoRenderModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the NoRender hooks ask before cancelling a beam, sign text, toast or overlay. */
class NoRenderHooksTest {
    @Test
    fun `a hook cancels only while the module is on and its own toggle is set`() {
        Main.startForTests()
        val m = NoRenderModule.instance!!
        try {
            m.beaconBeams.value = true
            assertFalse(m.isActive(m.beaconBeams))
            m.enable()
            assertTrue(m.isActive(m.beaconBeams))
            assertTrue(m.isActive(m.toasts))
            assertFalse(m.isActive(m.signText))
        } finally {
            m.resetSettings(); m.disable()
        }
    }
}
