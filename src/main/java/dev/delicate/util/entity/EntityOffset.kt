package dev.delicate.util.entity

import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.AABB

/**
 * One prediction from MotionPredictor.predictInto: the predicted position (offsetX/Y/Z, absolute
 * coordinates despite the name), the last observed step, the mode used and how far to trust it.
 * Callers keep one and reuse it as scratch space.
 */
class EntityOffset {
    var offsetX = 0.0
    var offsetY = 0.0
    var offsetZ = 0.0
    var motionX = 0.0
    var motionY = 0.0
    var motionZ = 0.0
    var tickDelay = 0
    var scale = 1f
    var speed = 0.0
    var mode = MotionMode.HOLD

    /**
     * The entity's current bounding box moved to the predicted position.
     */
    fun offsetBox(entity: Entity): AABB =
        entity.boundingBox.move(offsetX - entity.x, offsetY - entity.y, offsetZ - entity.z)
}
