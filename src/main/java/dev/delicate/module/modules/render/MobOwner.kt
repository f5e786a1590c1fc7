package dev.delicate.module.modules.render

import dev.delicate.event.events.RenderHudEvent
import dev.delicate.gui.font.drawFontShadow
import dev.delicate.gui.font.fontWidth
import dev.delicate.module.Category
import dev.delicate.module.Module
import dev.delicate.module.setting.ModColor
import dev.delicate.render.CameraState
import java.util.UUID
import net.minecraft.world.entity.OwnableEntity

/** Labels tamed animals with the name of whoever owns them. */
public class MobOwner : Module(
    name = "MobOwner",
    description = "Shows the owner's name over tamed animals",
    category = Category.RENDER,
) {

    private companion object {
        /** Labels float above the animal rather than sit in its face. */
        const val LABEL_LIFT = 0.8
    }

    private val range = float("Range", "How far away to label animals", 32f, 4f, 128f)
    private val color = color("Color", default = ModColor(255, 220, 120, 255))

    /** Reused projection out-parameter: two floats overwritten per animal, so no allocation. */
    private val projected = FloatArray(2)

    override fun onEnable() {
        onEvent<RenderHudEvent> {
            if (!CameraState.valid) return@onEvent
            val self = mc.player ?: return@onEvent
            val level = mc.level ?: return@onEvent
            val cam = CameraState.cameraPos
            val screenW = mc.window.guiScaledWidth
            val screenH = mc.window.guiScaledHeight
            val rangeSq = range.value.toDouble() * range.value
            val font = mc.font

            for (entity in level.entitiesForRendering()) {
                if (entity !is OwnableEntity) continue
                // Entities with no owner reference get no label.
                val owner = entity.ownerReference ?: continue
                // Squared distances skip the square root: a range of 32 compares against 1024.
                if (self.distanceToSqr(entity) > rangeSq) continue

                // Camera-relative offsets stay small, so converting them to Float loses little
                // precision.
                val x = (entity.x - cam.x).toFloat()
                val y = (entity.y + entity.bbHeight + LABEL_LIFT - cam.y).toFloat()
                val z = (entity.z - cam.z).toFloat()
                // When projection fails there is no screen point, so the label is skipped.
                if (!CameraState.project(x, y, z, screenW, screenH, projected)) continue

                val label = nameOf(owner.uuid)
                // Shifting by half the text width centres the label over the animal.
                drawFontShadow(it.context, font, label,
                    (projected[0] - fontWidth(font, label) / 2f).toInt(),
                    projected[1].toInt(),
                    color.value.argb)
            }
        }
    }

    /**
     * The owner's name when they are in the tab list, otherwise the front of their UUID.
     */
    private fun nameOf(id: UUID): String {
        val connection = mc.connection?.getPlayerInfo(id)
        val name = connection?.profile?.name()
        // The first eight characters are the UUID's first hex group, shown for owners not in the
        // tab list.
        return name ?: id.toString().substring(0, 8)
    }
}
