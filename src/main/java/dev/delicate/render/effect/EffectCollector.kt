/*
 * Outer collector that attach points at a parent and settings and that detach cuts off. order(n)
 * hands out a cached Layer that forwards to the parent's own order(n) view. The outer collector
 * and all its layers share colors and the parent reference. colors is lateinit and must be set
 * before the first model submission.
 */
package dev.delicate.render.effect

import net.minecraft.client.renderer.OrderedSubmitNodeCollector
import net.minecraft.client.renderer.SubmitNodeCollector

class EffectCollector : BaseEffectCollector(), SubmitNodeCollector {

    lateinit var colors: ChamsColors

    private var delegate: SubmitNodeCollector? = null

    /**
     * One Layer per order value, kept across detach and attach.
     */
    private val layers: MutableMap<Int, Layer> = HashMap()

    override fun getParentCollector(): OrderedSubmitNodeCollector? {
        return delegate
    }

    override fun getPassState(): ChamsColors = colors

    fun attach(parent: SubmitNodeCollector, settings: EffectSettings) {
        delegate = parent
        updateEffect(settings)
        // Without this, existing layers would keep the packed keys from the previous settings.
        for (layer in layers.values) {
            layer.updateEffect(settings)
        }
    }

    fun detach() {
        // Layers stay cached, but while this is null their parent lookup returns null, so they
        // drop submissions.
        delegate = null
    }

    override fun order(order: Int): OrderedSubmitNodeCollector {
        val layer = layers.getOrPut(order) { Layer(order) }
        // Repacks this layer's keys from the outer collector's current settings each time the
        // layer is handed out.
        layer.updateEffect(effect)
        return layer
    }

    private inner class Layer(private val order: Int) : BaseEffectCollector() {
        override fun getParentCollector(): OrderedSubmitNodeCollector? {
            // The parent's order view is fetched for each submission, not cached.
            return this@EffectCollector.delegate?.order(order)
        }

        override fun getPassState(): ChamsColors = this@EffectCollector.colors
    }
}
