package dev.delicate.render.effect

import com.mojang.blaze3d.vertex.PoseStack
import dev.delicate.render.gpu.PostProcessor
import net.minecraft.client.main.Main
import net.minecraft.client.model.Model
import net.minecraft.client.renderer.OrderedSubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeCollector
import net.minecraft.client.renderer.rendertype.RenderType
import net.minecraft.client.renderer.rendertype.RenderTypes
import net.minecraft.client.renderer.texture.UvMapping
import net.minecraft.resources.Identifier
import net.minecraft.world.entity.LivingEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Chams passes reach the frame at their layer in the look's colours; hit effects end with their lifetime. */
class ChamsEffectsTest {
    private val mc = Main.startForTests()

    /** The frame's collector: records each model submit as order, render type, light and tint. */
    private class Frame : SubmitNodeCollector {
        val models = mutableListOf<List<Any>>()
        override fun order(order: Int): OrderedSubmitNodeCollector = object : OrderedSubmitNodeCollector {
            override fun submitCustomGeometry(poseStack: PoseStack, renderType: RenderType, renderer: SubmitNodeCollector.CustomGeometryRenderer) {}
            override fun <S> submitModel(model: Model<in S>, state: S, poseStack: PoseStack, renderType: RenderType, lightCoords: Int,
                                         overlayCoords: Int, tintedColor: Int, uvMapping: UvMapping?, outlineColor: Int) {
                models += listOf(order, renderType.toString().substringBefore("_entity"), lightCoords, tintedColor)
            }
        }
        override fun submitCustomGeometry(poseStack: PoseStack, renderType: RenderType, renderer: SubmitNodeCollector.CustomGeometryRenderer) {}
    }

    @Test
    fun `a model goes out hidden then visible, fill then line, at its layer in the look's colours`() {
        PostProcessor.enableAndCompileAll()
        val frame = Frame()
        val settings = EffectSettings()
        val light = settings.packLighting()
        val glow = light or 0x40000000
        val collector = EffectCollector()
        collector.colors = ChamsColors(0x11111111, 0x22222222, 0x33333333, 0x44444444, hasFill = true, hasLine = true)
        collector.attach(frame, settings)
        val base = RenderTypes.entityTranslucent(Identifier.withDefaultNamespace("textures/entity/zombie.png"))
        collector.order(3).submitModel(object : Model<Int>() {}, 1, PoseStack(), base, 0, 0, -1, null, 0)
        assertEquals(listOf(
            listOf(3, "delicate_chams_hidden", light, 0x22222222), listOf(3, "delicate_chams_hidden", glow, 0x44444444),
            listOf(3, "delicate_chams_visible", light, 0x11111111), listOf(3, "delicate_chams_visible", glow, 0x33333333),
        ), frame.models)

        // Without a line pass and with the hidden pass off, only the visible fill is drawn.
        frame.models.clear()
        collector.colors = ChamsColors(0x11111111, 0x22222222, hasFill = true)
        collector.attach(frame, settings.apply { hiddenPass = false })
        collector.order(3).submitModel(object : Model<Int>() {}, 1, PoseStack(), base, 0, 0, -1, null, 0)
        assertEquals(listOf(listOf(3, "delicate_chams_visible", settings.packLighting(), 0x11111111)), frame.models)
    }

    @Test
    fun `a small hit ends at 0·45 of the duration while a full hit lives on`() {
        val target = LivingEntity(mc.level)
        val full = PlayerHitEffects().apply { settings.duration = 1f }
        val small = PlayerHitEffects().apply { settings.duration = 1f }
        full.spawnHit(target, 3.0, 0.0)
        full.spawnSparks(target)
        small.spawnSparks(target)
        Thread.sleep(600)
        full.render(Frame(), PoseStack(), 0.0, 64.0, 0.0)
        small.render(Frame(), PoseStack(), 0.0, 64.0, 0.0)
        assertFalse(full.isIdle)
        assertTrue(small.isIdle)
    }
}
