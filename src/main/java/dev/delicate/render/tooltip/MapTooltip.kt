/*
 * Shows a map's contents in a tooltip at a given scale, or a gray placeholder line when no level
 * is loaded or the client has no saved data for the map id. Each size and draw method queries the
 * saved data again, so width, height and content switch together once the data arrives.
 * extractImage first blits the background at the scaled size. It then fills the reused render
 * state from the client's map renderer and draws it under a pushed pose that translates, scales
 * and offsets by the padding.
 */
package dev.delicate.render.tooltip

import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent
import net.minecraft.client.renderer.RenderPipelines
import net.minecraft.client.renderer.state.MapRenderState
import net.minecraft.resources.Identifier
import net.minecraft.world.inventory.tooltip.TooltipComponent
import net.minecraft.world.item.MapItem
import net.minecraft.world.level.saveddata.maps.MapId
import org.joml.Matrix3x2fStack
import kotlin.math.roundToInt

class MapTooltip(private val mapId: MapId, private val scale: Float) : ClientTooltipComponent,
    TooltipComponent {

    private val renderState = MapRenderState()
    /**
     * This is recomputed on each read, so with scale 0.5 it gives 144 * 0.5 = 72 pixels.
     */
    private val scaledSize get() = (MAP_SIZE * scale).roundToInt()

    private fun isMapLoaded(): Boolean {
        // A missing level counts as not loaded, the same as missing saved data.
        return MapItem.getSavedData(mapId, Minecraft.getInstance().level ?: return false) != null
    }

    override fun getHeight(font: Font): Int {
        // BORDER adds 2 pixels of height in both the loaded and placeholder cases.
        return if (isMapLoaded()) scaledSize + BORDER else font.lineHeight + BORDER
    }

    override fun getWidth(font: Font): Int {
        return if (isMapLoaded()) scaledSize else font.width(NOT_LOADED_TEXT)
    }

    override fun extractText(
        extractor: GuiGraphicsExtractor,
        font: Font,
        x: Int,
        y: Int
    ) {
        if (!isMapLoaded()) {
            extractor.text(
                font,
                NOT_LOADED_TEXT, x, y, GRAY_TEXT_COLOR
            )
        }
    }

    override fun extractImage(
        font: Font,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        extractor: GuiGraphicsExtractor
    ) {
        val client = Minecraft.getInstance()
        // Without a level or data nothing is drawn here, which leaves the placeholder from
        // extractText as the only output.
        val data = MapItem.getSavedData(mapId, client.level ?: return) ?: return

        extractor.blit(
            RenderPipelines.GUI_TEXTURED,
            backgroundTexture,
            x, y,
            0.0f, 0.0f,
            scaledSize, scaledSize,
            scaledSize, scaledSize
        )

        client.mapRenderer.extractRenderState(mapId, data, renderState)
        val stack: Matrix3x2fStack = extractor.pose()
        // Pushing and popping limits the translate and scale to this map draw, so later tooltip
        // elements keep the original pose.
        stack.pushMatrix()
        stack.translate(x.toFloat(), y.toFloat())
        stack.scale(scale, scale)
        // The padding is applied after scaling, so it is in map units: 8 at scale 0.5 shifts the
        // map by 4 pixels.
        stack.translate(MAP_PADDING, MAP_PADDING)

        extractor.map(renderState)
        stack.popMatrix()
    }

    private companion object {
        const val MAP_SIZE = 144f
        const val MAP_PADDING = 8f
        const val BORDER = 2

        const val NOT_LOADED_TEXT = "Map not loaded yet"
        const val GRAY_TEXT_COLOR = 0xFFAAAAAA.toInt()

        val backgroundTexture: Identifier =
            Identifier.withDefaultNamespace("textures/map/map_background.png")
    }

}
