/*
 * Holds fixed layout data for the intro atlas: its texture id, its pixel size and a set of Sprite
 * records that each pair an atlas pixel rectangle with four float coordinates and a scale. Every
 * sprite's atlas rectangle fits inside the 2048x1024 bounds declared here, so a change to the
 * image size must keep these values in step.
 */
package dev.delicate.ui.menu

import net.minecraft.resources.Identifier

/**
 * Layout of the intro atlas `assets/delicate/textures/ui/intro.png` (2048x1024).
 */
object IntroLayout {

    /** One sprite: atlas rect, on-screen rect and scale. */
    class Sprite(
        val x: Int, val y: Int, val width: Int, val height: Int,
        val u0: Float, val v0: Float, val u1: Float, val v1: Float,
        val scale: Float
    )

    val introTexture: Identifier = Identifier.fromNamespaceAndPath("delicate", "textures/ui/intro.png")
    const val textureWidth = 2048
    const val textureHeight = 1024

    const val titleWidth = 185.295f
    const val titleHeight = 55.207f
    const val subtitleHeight = 37.405f
    const val subtitleWidth = 9.003f
    const val buttonHeight = 7.944f
    const val buttonSpacing = 3.0006f
    const val buttonSpacingY = 2.9907f

    /**
     * The two panels share every value except atlas x (101 versus 607), so they differ only in
     * which atlas region is drawn.
     */
    val LEFT_PANEL = Sprite(101, 0, 313, 352, 0.4f, 2.805f, 16.577f, 20.405f, 10f)
    val RIGHT_PANEL = Sprite(607, 0, 313, 352, 0.4f, 2.805f, 16.577f, 20.405f, 10f)
    val sideSprites = listOf(
        Sprite(579, 657, 189, 84, 0.400f, 2.805f, 11.125f, 7.002f, 10f),
        Sprite(1316, 380, 166, 166, 15.075f, 2.805f, 22.323f, 12.160f, 10f),
        Sprite(1788, 380, 84, 104, 23.285f, 15.228f, 27.481f, 20.405f, 10f),
        Sprite(1486, 380, 166, 166, 15.075f, 21.403f, 22.323f, 28.651f, 10f),
        Sprite(772, 657, 189, 84, 0.400f, 29.613f, 11.125f, 33.809f, 10f),
        Sprite(418, 0, 94, 352, 0.400f, 2.805f, 5.087f, 20.405f, 10f)
    )
    val sunSprite = Sprite(965, 657, 77, 77, 27.535f, 0.844f, 31.404f, 4.713f, 10f)
    val CLOUD_SPRITES = listOf(
        Sprite(264, 380, 263, 272, 32.723f, 11.547f, 45.890f, 25.149f, 10f),
        Sprite(516, 0, 87, 352, 61.625f, 2.805f, 65.968f, 20.405f, 10f),
        Sprite(0, 0, 97, 376, 73.942f, 0.400f, 78.794f, 19.203f, 10f),
        Sprite(0, 380, 260, 273, 85.889f, 11.496f, 98.880f, 25.127f, 10f),
        Sprite(531, 380, 254, 272, 112.624f, 11.547f, 125.333f, 25.152f, 10f),
        Sprite(924, 0, 179, 330, 139.392f, 5.750f, 148.357f, 22.253f, 10f),
        Sprite(789, 380, 263, 272, 158.561f, 11.547f, 171.728f, 25.149f, 10f)
    )
    val titleSprite = Sprite(0, 657, 575, 102, 127.419f, 44.805f, 156.157f, 49.911f, 10f)

    /**
     * Unlike the other positioned sprites, which use scale 10, the banner uses scale 4 and has
     * negative starting float coordinates (-8, -8).
     */
    val bannerSprite = Sprite(1107, 0, 805, 285, -8f, -8f, 92.647f, 27.604f, 4f)
    /**
     * This sprite and the halo and bar sprites below have all-zero float coordinates and scale 1,
     * so only their atlas rectangles carry layout data.
     */
    val GLOW_SPRITE = Sprite(1656, 380, 128, 128, 0f, 0f, 0f, 0f, 1f)

    val haloSprite = Sprite(1056, 380, 256, 256, 0f, 0f, 0f, 0f, 1f)
    val barSprite = Sprite(1046, 657, 256, 8, 0f, 0f, 0f, 0f, 1f)
}
