package dev.delicate.util

import net.minecraft.client.main.Main
import net.minecraft.client.renderer.texture.DynamicTexture
import net.minecraft.core.ClientAsset
import net.minecraft.resources.Identifier
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Capes read from config/delicate/capes, registered as textures once and cached. */
class CapeManagerTest {
    private val mc = Main.startForTests()

    @Test
    fun `a cape PNG is listed, loaded into a texture once and released`() {
        CapeManager.capesDir.mkdirs()
        val image = BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB).apply { setRGB(3, 4, 0xFF102030.toInt()) }
        ImageIO.write(image, "png", File(CapeManager.capesDir, "My Cape.png"))
        File(CapeManager.capesDir, "broken.PNG").writeText("not an image")
        assertEquals(listOf("My Cape", "broken"), CapeManager.listCapeNames())

        val texture = CapeManager.getCapeTexture("My Cape") as ClientAsset.ResourceTexture
        val id = Identifier.fromNamespaceAndPath("delicate", "capes/my_cape")
        assertEquals(id, texture.texturePath())
        val registered = mc.textureManager.getTexture(id) as DynamicTexture
        assertEquals(0xFF102030.toInt(), registered.pixels.getPixel(3, 4))
        assertSame(texture, CapeManager.getCapeTexture("My Cape")) // cached

        assertNull(CapeManager.getCapeTexture("broken"))
        assertNull(CapeManager.getCapeTexture(CapeManager.NONE_OPTION))
        CapeManager.clearTextures()
        assertNull(mc.textureManager.getTexture(id))
    }
}
