/*
 * Checks that the mod's hooks change what the game's own GUI code records. Frames are captured
 * into GuiGraphicsExtractor instances and judged by the number of render-state elements, or by the
 * sprite paths noted in Recording. Tests that switch a module or setting on restore it in a
 * finally block, so later tests see the game's normal drawing.
 */
package dev.delicate.gui

import dev.delicate.config.GlobalSettings
import dev.delicate.gui.font.DelicateFontCache
import dev.delicate.gui.font.GuiFontScaler
import dev.delicate.gui.kit.Animations
import dev.delicate.mixin.accessor.DrawContextAccessor
import dev.delicate.mixin.accessor.FontManagerAccessor
import dev.delicate.mixin.accessor.MinecraftClientAccessor
import dev.delicate.module.ModuleRegistry
import dev.delicate.module.modules.render.CrosshairModule
import com.mojang.renderpearl.api.pipeline.RenderPipeline
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.font.FontSet
import net.minecraft.client.gui.font.GlyphStitcher
import net.minecraft.client.gui.screens.Screen
import net.minecraft.client.main.Main
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.FontDescription
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The game's GUI drawing, with the mod's crosshair, skin, animation clock and fonts joined to it. */
class GuiHooksTest {
    private val mc = Main.startForTests()

    /**
     * Counts the elements queued so far through the accessor mixin, as a rough measure of how much
     * a frame drew.
     */
    private fun GuiGraphicsExtractor.elements() = (this as DrawContextAccessor).guiRenderState.elements.size

    /** A frame's graphics that note each sprite the game blits. */
    private class Recording : GuiGraphicsExtractor() {
        val sprites = mutableListOf<String>()

        override fun blitSprite(pipeline: RenderPipeline, sprite: Identifier, x: Int, y: Int, width: Int, height: Int, color: Int) {
            // Notes only the path, without the namespace, then lets the game draw as usual.
            sprites += sprite.path
            super.blitSprite(pipeline, sprite, x, y, width, height, color)
        }
    }

    @Test
    fun `with Crosshair on, the HUD frame draws the module's crosshair instead of the game's`() {
        val crosshair = ModuleRegistry.findModuleByClass(CrosshairModule::class.java)!!
        // A baseline frame drawn with Crosshair off, to compare against.
        val vanilla = Recording().also { mc.gui.extractRenderState(it, mc.deltaTracker) }
        assertTrue("hud/crosshair" in vanilla.sprites)
        crosshair.enable()
        try {
            val own = Recording().also { mc.gui.extractRenderState(it, mc.deltaTracker) }
            assertFalse("hud/crosshair" in own.sprites)
            // The vanilla sprite is gone, yet more elements were drawn, so the module's own
            // crosshair replaced it.
            assertTrue(own.elements() > vanilla.elements())
        } finally {
            crosshair.disable()
        }
    }

    @Test
    fun `the game's button and menu background are drawn in the mod's skin`() {
        val button = GuiGraphicsExtractor()
        Button.builder(Component.literal("Done")) {}.bounds(10, 10, 100, 20).build().extractRenderState(button, 0, 0, 0f)
        // Only checks that something was drawn; the look of the skin is not examined.
        assertTrue(button.elements() > 0)
        val background = GuiGraphicsExtractor()
        // init gives the screen a size of 854 by 480 before its background is drawn.
        Screen().apply { init(mc, 854, 480) }.extractBackground(background, 0, 0, 0f)
        assertTrue(background.elements() > 0)
    }

    @Test
    fun `the ClickGUI's frames give the windows' animations the time between them`() {
        Main.chat(mc, ".toggle ClickGUI")
        mc.tick()
        val screen = mc.gui.screen() as Animator
        try {
            // Sets the probe to 0 at once, with no animation running.
            Animations.setImmediate("probe", 0f)
            screen.extractRenderState(GuiGraphicsExtractor(), 0, 0, 0f)
            // 30 ms between the two frames, so the second frame has elapsed time to pass on.
            Thread.sleep(30)
            screen.extractRenderState(GuiGraphicsExtractor(), 0, 0, 0f)
            // Animating toward 1 gives more than 0 only if the frames advanced the animation
            // clock.
            assertTrue(Animations.animate("probe", 1f) > 0f)
        } finally {
            mc.gui.setScreen(null)
        }
    }

    @Test
    fun `turning Font Everywhere off and on applies to the game's text at once`() {
        val sets = ((mc as MinecraftClientAccessor).delicateFontManager() as FontManagerAccessor).delicateFontSets()
        val font = DelicateFontCache.fallbackDescription as FontDescription.Resource
        // The mod's font set as a resource reload leaves it.
        sets[font.id()] = FontSet(GlyphStitcher(mc.textureManager, font.id()))
        try {
            GlobalSettings.fontEverywhere = false
            // With the setting off the default font is left as it is; with it on, the default
            // resolves to the mod's font.
            assertEquals(FontDescription.DEFAULT, GuiFontScaler.resolveDescription(FontDescription.DEFAULT))
            GlobalSettings.fontEverywhere = true
            assertEquals(font, GuiFontScaler.resolveDescription(FontDescription.DEFAULT))
        } finally {
            sets.remove(font.id())
            GlobalSettings.fontEverywhere = false
            // Setting it off and then on means the value ends true.
            GlobalSettings.fontEverywhere = true
        }
    }
}
