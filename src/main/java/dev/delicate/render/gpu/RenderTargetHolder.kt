/*
 * Owns one offscreen color target, optionally with a 32-bit float depth attachment, sized to the
 * main game target divided by scaleDivisor. getOrCreateTarget creates it lazily on the render
 * thread and resizes it whenever the main target's size changes. clear empties it to transparent
 * black, and destroy frees its buffers so the next access rebuilds it.
 */
package dev.delicate.render.gpu

import com.mojang.blaze3d.pipeline.RenderTarget
import com.mojang.blaze3d.pipeline.TextureTarget
import com.mojang.blaze3d.systems.RenderSystem
import com.mojang.renderpearl.api.GpuFormat
import net.minecraft.client.Minecraft
import org.joml.Vector4f
import org.joml.Vector4fc

class RenderTargetHolder(
    private val label: String,
    private val depthEnabled: Boolean = false,
    private val scaleDivisor: Int = 1,
) {
    private var target: RenderTarget? = null

    fun getOrCreateTarget(): RenderTarget {
        RenderSystem.assertOnRenderThread()
        val mc = Minecraft.getInstance()
        val mainTarget = mc.gameRenderer.mainRenderTarget()
        // Integer division floors, and the minimum is 1: a 1921-wide main target with divisor 2
        // gives 960, and a divisor above the width gives 1.
        val width = (mainTarget.width / scaleDivisor).coerceAtLeast(1)
        val height = (mainTarget.height / scaleDivisor).coerceAtLeast(1)

        val existing = target
        if (existing == null) {
            target = TextureTarget(label, width, height, GpuFormat.RGBA8_UNORM, if (depthEnabled) GpuFormat.D32_FLOAT else null)
            return target!!
        }

        if (existing.width != width || existing.height != height) {
            existing.resize(width, height)
        }

        return existing
    }

    fun clear() {
        val t = getOrCreateTarget()
        val colorTexture = t.colorTexture ?: return
        val encoder = RenderSystem.getDevice().createCommandEncoder()
        val depthTexture = t.depthTexture
        if (depthTexture != null) {
            // Depth is cleared to 0.0 together with the color whenever a depth texture exists.
            encoder.clearColorAndDepthTextures(colorTexture, clearColor, depthTexture, 0.0)
        } else {
            encoder.clearColorTexture(colorTexture, clearColor)
        }
    }

    fun destroy() {
        target?.destroyBuffers()
        target = null
    }

    companion object {
        /** Transparent black used to clear render targets. */
        val clearColor: Vector4fc = Vector4f(0f, 0f, 0f, 0f)
    }
}
