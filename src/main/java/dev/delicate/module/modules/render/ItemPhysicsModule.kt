/*
 * Re-poses a dropped item's model so it rests, drifts or tumbles instead of floating. renderItem
 * reads two Boolean flags from the render state through the companion's data keys and picks one of
 * three branches: on ground, in water or airborne. It stacks translations and rotations on the
 * pose stack and passes the result to ItemEntityRenderer.submitMultipleFromCount. All transforms
 * sit between pushPose and popPose, so the caller's stack is left unchanged.
 */
package dev.delicate.module.modules.render

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis
import dev.delicate.module.Module
import dev.delicate.module.ModuleCategory
import kotlin.jvm.JvmField
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.entity.ItemEntityRenderer
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState
import net.minecraft.util.RandomSource

class ItemPhysicsModule : Module(
    name = "ItemPhysics",
    description = "Adds realistic 3D physics to dropped items lying on surfaces or falling",
    category = ModuleCategory.RENDER,
    0
) {
    val rotateSpeed = floatSetting("Rotate Speed", "Speed of item tumbling while falling", 1.0f, 0.1f, 3.0f)
    val flatBlocks = boolSetting("Flat Blocks", "Force 3D block items to lay flat instead of upright", false)
    val disableBobbing = boolSetting("Disable Bobbing", "Disable vanilla floating bobbing animation", true)

    fun renderItem(state: ItemEntityRenderState, stack: PoseStack, collector: SubmitNodeCollector, source: RandomSource) {
        // Paired with the popPose after submission; without it the item's transforms would leak
        // into whatever the caller draws next.
        stack.pushPose()
        val aabb = state.item.modelBoundingBox
        // Models deeper than one pixel are treated as 3D blocks
        val is3dBlock = aabb.zsize > 0.0625
        // A missing flag reads as null and so counts as false, which sends an item with neither
        // flag into the airborne branch.
        val onGround = state.getData(itemOnGroundKey) == true
        val inWater = state.getData(itemInWaterKey) == true

        if (onGround) {
            // Subtracting minY lifts the model so its lowest point sits 0.02 above the entity
            // origin.
            stack.translate(0f, -aabb.minY.toFloat() + 0.02f, 0f)
            if (is3dBlock && !flatBlocks.value) {
                // Gives quarter turns from the seed: seed 7 gives 3 * 90 = 270 degrees, and a
                // negative seed such as -5 gives -90, which is still a quarter turn.
                val yRot = (state.seed % 4 * 90).toFloat()
                stack.rotateAround(Axis.YP.rotationDegrees(yRot), 0f, 0f, 0f)
            } else {
                stack.rotateAround(Axis.XP.rotationDegrees(90f), 0f, 0f, 0f)
                // Adding 360 before the second modulo keeps the angle in 0..359 for negative
                // seeds: seed -10 gives 350.
                val randomZ = ((state.seed % 360 + 360) % 360).toFloat()
                stack.rotateAround(Axis.ZP.rotationDegrees(randomZ), 0f, 0f, 0f)
            }
        } else {
            if (inWater) {
                // Bob height here ranges from 0 to 0.1, half of the airborne range.
                val bobbing = if (disableBobbing.value) 0f else (Math.sin(state.ageInTicks / 10.0 + state.bobOffset) * 0.05 + 0.05).toFloat()
                stack.translate(0f, -aabb.minY.toFloat() + 0.05f + bobbing, 0f)
                
                // Sways up to 12 degrees either side, with one full swing roughly every 63 ticks
                // (2π / 0.1).
                val tiltZ = (Math.sin(state.ageInTicks * 0.1) * 12.0).toFloat()
                stack.rotateAround(Axis.ZP.rotationDegrees(tiltZ), 0f, 0f, 0f)
                
                if (is3dBlock && !flatBlocks.value) {
                    val spin = state.ageInTicks * 2.0f
                    stack.rotateAround(Axis.YP.rotationDegrees(spin), 0f, 0f, 0f)
                } else {
                    stack.rotateAround(Axis.XP.rotationDegrees(90f), 0f, 0f, 0f)
                    val randomZ = ((state.seed % 360 + 360) % 360).toFloat()
                    stack.rotateAround(Axis.ZP.rotationDegrees(randomZ), 0f, 0f, 0f)
                }
            } else {
                val bobbing = if (disableBobbing.value) 0f else (Math.sin(state.ageInTicks / 10.0 + state.bobOffset) * 0.1 + 0.1).toFloat()
                stack.translate(0f, -aabb.minY.toFloat() + 0.0625f + bobbing, 0f)
                
                // At speed 1.0 and age 20 ticks this gives 240 degrees about X, 168 about Y and
                // 120 about Z, so the three axes turn at different rates.
                val angle = state.ageInTicks * rotateSpeed.value.toFloat() * 12f
                stack.rotateAround(Axis.XP.rotationDegrees(angle), 0f, 0f, 0f)
                stack.rotateAround(Axis.YP.rotationDegrees(angle * 0.7f), 0f, 0f, 0f)
                stack.rotateAround(Axis.ZP.rotationDegrees(angle * 0.5f), 0f, 0f, 0f)
            }
        }
        ItemEntityRenderer.submitMultipleFromCount(stack, collector, state.lightCoords, state, source, aabb)
        stack.popPose()
    }

    companion object {
        private fun getOnGroundKeyName(): String {
            return "delicate:item_on_ground"
        }
        private fun getInWaterKeyName(): String {
            return "delicate:item_in_water"
        }

        @JvmField
        val itemOnGroundKey: RenderStateDataKey<Boolean> = RenderStateDataKey.create(::getOnGroundKeyName)

        @JvmField
        val itemInWaterKey: RenderStateDataKey<Boolean> = RenderStateDataKey.create(::getInWaterKeyName)
    }
}
