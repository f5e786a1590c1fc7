package dev.delicate.module.modules.render

import dev.delicate.event.events.HudRenderEvent
import dev.delicate.gui.font.drawGuiText
import dev.delicate.gui.font.getTextWidth
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import dev.delicate.module.setting.ModColor
import dev.delicate.render.ViewState
import net.minecraft.world.entity.OwnableEntity
import java.util.UUID

/**
 * Labels tamed animals with the name of their owner, resolved through the
 * client connection's player list. When the owner is not in that list the
 * label shows the first eight characters of the owner's UUID instead.
 */
internal class MobOwnerModule : Module(
    "MobOwner",
    "Shows the owner's name over tamed animals",
    ModuleCategory.RENDER
) {

    private companion object {
        const val LABEL_HEIGHT_OFFSET = 0.8 // Height above the animal's head
    }

    private val rangeSetting = floatSetting(
        "Range", "How far away to label animals",
        32f, 4f, 128f
    )
    private val colorSetting = colorSetting(
        "Color",
        default = ModColor(255, 220, 120, 255)
    )

    /**
     * Output buffer reused for every projection instead of allocating one per animal.
     */
    private val screenPosition = FloatArray(2)

    override fun onEnable() {
        onEvent<HudRenderEvent> { onRender(it) }
    }

    /** Owner's name from the player list, or the UUID's first eight characters. */
    private fun getPlayerName(uuid: UUID): String {
        val info = mc.connection?.getPlayerInfo(uuid)
        // UUID strings are 36 characters long, so the first eight always exist.
        return info?.profile?.name() ?: uuid.toString().substring(0, 8)
    }

    private fun onRender(event: HudRenderEvent) {
        if (!ViewState.isReady) return
        val player = mc.player ?: return
        val level = mc.level ?: return
        val cam = ViewState.cameraPos
        val width = mc.window.guiScaledWidth
        val height = mc.window.guiScaledHeight
        // A range of 32 gives 1024, compared against squared distances.
        val maxDistSq = rangeSetting.value.toDouble() * rangeSetting.value
        val font = mc.font

        for (entity in level.entitiesForRendering()) {
            val ownable = entity as? OwnableEntity ?: continue
            // Animals with no owner reference are not labelled.
            val owner = ownable.ownerReference ?: continue
            // Compare squared distance to avoid a sqrt per mob per frame
            if (player.distanceToSqr(entity) > maxDistSq) continue

            // Label position relative to the camera, just above the animal
            val dx = (entity.x - cam.x).toFloat()
            // The top of the hitbox plus the offset puts the label above the head.
            val dy = (entity.y + entity.bbHeight + LABEL_HEIGHT_OFFSET - cam.y).toFloat()
            val dz = (entity.z - cam.z).toFloat()
            // The label is drawn only when this returns true, which is when screenPosition is
            // filled.
            if (ViewState.projectStrict(dx, dy, dz, width, height, screenPosition)) {
                val name = getPlayerName(owner.uuid)
                val textWidth = getTextWidth(font, name)
                // Shifting left by half the text width centres the label on the animal.
                val labelX = screenPosition[0] - textWidth / 2f
                drawGuiText(event.graphics, font, name, labelX.toInt(), screenPosition[1].toInt(), colorSetting.computeColor().argb)
            }
        }
    }
}
