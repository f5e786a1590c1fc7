/*
 * Packs per-draw uniform data into std140 blocks inside a per-frame GPU storage and returns the
 * slice each block was written to. The constructor measures the block size once from the layout
 * callback and registers the instance with FrameTicker. upload creates the mapped storage on its
 * first call, so an endFrame that comes before any upload does nothing.
 */
package dev.delicate.render.gpu

import com.mojang.blaze3d.buffers.Std140Builder
import com.mojang.blaze3d.buffers.Std140SizeCalculator
import com.mojang.renderpearl.api.buffers.GpuBufferSlice
import java.nio.ByteBuffer
import net.minecraft.client.renderer.DynamicGpuDataStorage
import net.minecraft.client.renderer.DynamicGpuDataStorageMapped

class UniformBuffer(
    private val label: String,
    layout: (Std140SizeCalculator) -> Unit,
) {
    private val bufferSize: Int
    private var storage: DynamicGpuDataStorageMapped<UniformWriter>? = null

    init {
        val size = Std140SizeCalculator()
        layout(size)
        // Every upload reserves this many bytes, so the writer given to upload has to emit the
        // same fields that the layout callback declared.
        bufferSize = size.get()
        FrameTicker.addListener(this)
    }

    fun upload(writer: (Std140Builder) -> Unit): GpuBufferSlice {
        val storage = storage ?: DynamicGpuDataStorageMapped<UniformWriter>(label, bufferSize, 128, ALIGNMENT).also { storage = it }
        return storage.writeData(UniformWriter(writer))
    }

    fun endFrame() {
        storage?.endFrame()
    }

    private class UniformWriter(
        private val writer: (Std140Builder) -> Unit,
    ) : DynamicGpuDataStorage.DynamicGpuData {
        override fun write(buffer: ByteBuffer) {
            val builder = Std140Builder.intoBuffer(buffer)
            writer(builder)
        }
    }

    private companion object {
        /** Offset of each block: 256 meets the uniform offset alignment that any device asks. */
        const val ALIGNMENT = 256
    }
}
