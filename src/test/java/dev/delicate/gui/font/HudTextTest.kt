package dev.delicate.gui.font

import dev.delicate.event.EventBus
import dev.delicate.event.events.HudRenderEvent
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.main.Main
import net.minecraft.network.chat.Style
import net.minecraft.util.FormattedCharSequence
import org.joml.Matrix3x2f
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

/** HUD text is measured in the configured font and passed through the font scaler when drawn scaled. */
class HudTextTest {
    private val mc = Main.startForTests()
    /**
     * Listeners are registered under this key and dropped after each test.
     */
    private val owner = Any()

    @AfterEach
    fun cleanUp() = EventBus.unregister(owner)

    @Test
    fun `HUD text is measured in the mod's font and keeps its characters and font when drawn at twice the size`() {
        // -1 stays if the listener never ran, so the assertion at 511 fails.
        var width = -1
        EventBus.register<HudRenderEvent>(owner) { event ->
            width = getTextWidth(mc.font, "Delicate")
            drawGuiText(event.graphics, mc.font, "Delicate", 2, 2, -1)
        }
        // Renders the HUD elements, which posts the HudRenderEvent.
        HudElementRegistry.renderAll(GuiGraphicsExtractor(), mc.deltaTracker)
        // The stand-in font is 6 pixels a character.
        assertEquals(48, width)

        val styled = DelicateFontCache.getStyledComponent("Delicate")
        val text = FormattedCharSequence.forward(styled.string, styled.style)
        // Near-identity poses draw the text as it is.
        assertSame(text, GuiFontScaler.scaleSequence(Matrix3x2f().scale(1.1f), text))
        val scaled = GuiFontScaler.scaleSequence(Matrix3x2f().scale(2f), text)
        // At twice the size a new sequence is returned.
        assertNotSame(text, scaled)
        val out = StringBuilder()
        val fonts = mutableSetOf<Any>()
        // Returning true visits every character.
        scaled.accept { _, style: Style, cp -> out.appendCodePoint(cp); fonts += style.font; true }
        assertEquals("Delicate", out.toString())
        // No sized font set is loaded in the stand-in, so the configured font is kept.
        assertEquals(setOf<Any>(styled.style.font), fonts)
    }
}
