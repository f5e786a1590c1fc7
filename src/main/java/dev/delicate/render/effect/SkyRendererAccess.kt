/*
 * Reads SkyRenderer's declared endSkyBuffer field by reflection. The field is looked up once, and
 * getEndSkyBuffer returns null if that lookup failed or the value is not a GpuBuffer.
 */
package dev.delicate.render.effect

import com.mojang.renderpearl.api.buffers.GpuBuffer
import net.minecraft.client.renderer.SkyRenderer
import java.lang.reflect.Field

internal object SkyRendererAccess {
    private val endSkyBufferField: Field? =
        findField("endSkyBuffer")

    fun getEndSkyBuffer(skyRenderer: Any): GpuBuffer? =
        endSkyBufferField?.get(skyRenderer) as? GpuBuffer

    private fun findField(name: String): Field? =
        runCatching { SkyRenderer::class.java.getDeclaredField(name).apply { isAccessible = true } }.getOrNull()
}
