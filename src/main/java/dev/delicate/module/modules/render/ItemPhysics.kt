/*
 * Draws a dropped item in one of three poses (resting on the ground, in water, or airborne) chosen
 * from two boolean flags in the render state, then hands the posed model to the vanilla
 * multi-count item submitter. Every transform is applied inside a pushed pose that is popped at
 * the end, so the caller's matrix stack is left as it was. The three settings control the airborne
 * tumble speed, whether deep block models take the flat-lying path, and whether vertical bobbing
 * is applied.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.delicate.module.Category
import dev.delicate.module.Module
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.ItemEntityRenderer
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState
import net.minecraft.util.RandomSource
import net.minecraft.world.phys.AABB
import kotlin.math.sin

class ItemPhysics : Module(
    name = "ItemPhysics",
    description = "Adds realistic 3D physics to dropped items lying on surfaces or falling",
    category = Category.RENDER,
    0
) {
    val rotationSpeed = float("Rotate Speed", "Speed of item tumbling while falling", 1f, 0.1f, 3f)
    val flatBlocks = bool("Flat Blocks", "Force 3D block items to lay flat instead of upright", false)
    val disableBob = bool("Disable Bobbing", "Disable vanilla floating bobbing animation", true)

    fun renderItem(
        state: ItemEntityRenderState,
        poseStack: PoseStack,
        submitNodeCollector: SubmitNodeCollector,
        random: RandomSource
    ) {
        poseStack.pushPose()

        val item = state.item
        val modelBoundingBox: AABB = item.modelBoundingBox
        // Models deeper than 0.0625 along z count as 3D blocks and are kept upright; thinner
        // models take the flat-lying path.
        val isBlock = modelBoundingBox.zsize > 0.0625

        // Comparing with true treats a missing (null) entry as false.
        val onGround = state.getData(ON_GROUND) == true
        val inWater = state.getData(IN_WATER) == true

        if (onGround) {
            // Lifts the model so its lowest point sits 0.02 above the origin; a minY of -0.25
            // gives an offset of 0.27.
            val minOffsetY = -modelBoundingBox.minY.toFloat() + 0.02f
            poseStack.translate(0f, minOffsetY, 0f)

            if (isBlock && !flatBlocks.value) {
                // Gives each entity a fixed quarter turn; a negative seed gives a negative
                // multiple of 90, which is still a quarter turn.
                val angle = (state.seed % 4 * 90).toFloat()
                poseStack.rotateAround(Axis.YP.rotationDegrees(angle), 0f, 0f, 0f)
            } else {
                // Tips the model 90 degrees about X so it lies flat, then spins it about Z by a
                // per-entity angle.
                poseStack.rotateAround(Axis.XP.rotationDegrees(90f), 0f, 0f, 0f)
                // Adding 360 before the second modulo keeps a negative remainder in 0..359, so -7
                // becomes 353.
                val angle = (state.seed % 360 + 360) % 360
                poseStack.rotateAround(Axis.ZP.rotationDegrees(angle.toFloat()), 0f, 0f, 0f)
            }
        } else if (inWater) {
            val minOffsetY = (-modelBoundingBox.minY.toFloat() + 0.05f)
            // When enabled, the bob swings between 0 and 0.1 above the lift, which is half the
            // airborne range.
            val bobY = if (disableBob.value) 0f else (sin(state.ageInTicks / 10.0 + state.bobOffset) * 0.05 + 0.05).toFloat()
            poseStack.translate(0f, minOffsetY + bobY, 0f)

            // Rolls back and forth by up to 12 degrees either way as the entity ages.
            val bobRoll = (sin(state.ageInTicks * 0.1) * 12.0).toFloat()
            poseStack.rotateAround(Axis.ZP.rotationDegrees(bobRoll), 0f, 0f, 0f)

            if (isBlock && !flatBlocks.value) {
                // Upright blocks in water turn 2 degrees per tick about the vertical axis.
                poseStack.rotateAround(Axis.YP.rotationDegrees(state.ageInTicks * 2.0f), 0f, 0f, 0f)
            } else {
                poseStack.rotateAround(Axis.XP.rotationDegrees(90f), 0f, 0f, 0f)
                val angle = (state.seed % 360 + 360) % 360
                poseStack.rotateAround(Axis.ZP.rotationDegrees(angle.toFloat()), 0f, 0f, 0f)
            }
        } else {
            val baseOffsetY = -modelBoundingBox.minY.toFloat() + 0.0625f
            val yBob = if (disableBob.value) 0f else (sin(state.ageInTicks / 10.0 + state.bobOffset) * 0.1 + 0.1).toFloat()
            poseStack.translate(0f, baseOffsetY + yBob, 0f)

            // At speed 1 and 10 ticks this is 120 degrees about X, 84 about Y and 60 about Z, so
            // the three axes drift apart.
            val rotSpeed = state.ageInTicks * rotationSpeed.value * 12f
            poseStack.rotateAround(Axis.XP.rotationDegrees(rotSpeed), 0f, 0f, 0f)
            poseStack.rotateAround(Axis.YP.rotationDegrees(rotSpeed * 0.7f), 0f, 0f, 0f)
            poseStack.rotateAround(Axis.ZP.rotationDegrees(rotSpeed * 0.5f), 0f, 0f, 0f)
        }

        ItemEntityRenderer.submitMultipleFromCount(
            poseStack, submitNodeCollector, state.lightCoords, state, random, modelBoundingBox
        )

        // Must match the push at the top so later entities are not drawn with this item's
        // transform.
        poseStack.popPose()
    }

    companion object {
        @JvmField val ON_GROUND: RenderStateDataKey<Boolean> = RenderStateDataKey.create { "delicate:item_on_ground" }
        @JvmField val IN_WATER: RenderStateDataKey<Boolean> = RenderStateDataKey.create { "delicate:item_in_water" }
    }
}
