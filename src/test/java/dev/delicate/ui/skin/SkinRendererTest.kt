package dev.delicate.ui.skin

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.DelicateFontCache
import net.minecraft.client.main.Main
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** Widget text (set through StringWidget's hook) is wrapped in the mod's font once, and left alone under Minecraft's. */
class SkinRendererTest {
    init { Main.startForTests() }

    @Test
    fun `widget text takes the mod font once and stays plain under the Minecraft choice`() {
        val before = GlobalSettings.font
        try {
            GlobalSettings.font = GlobalSettings.FontChoice.GOOGLE_SANS
            val text = Component.literal("Play")
            val styled = SkinRenderer.styleComponent(text)
            assertEquals("Play", styled.string)
            assertEquals(DelicateFontCache.fontDescription, styled.style.font)
            // Setting the styled message again (the constructor hook does) wraps nothing twice.
            assertSame(styled, SkinRenderer.styleComponent(styled))
            assertSame(styled, SkinRenderer.styleComponent(text))

            GlobalSettings.font = GlobalSettings.FontChoice.MINECRAFT
            assertSame(text, SkinRenderer.styleComponent(text))
        } finally {
            GlobalSettings.font = before
        }
    }
}
