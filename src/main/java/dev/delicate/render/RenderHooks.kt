package dev.delicate.render

import dev.delicate.event.EventBus
import dev.delicate.event.events.WorldRenderEvent
import dev.delicate.render.gpu.EspPipelines
import dev.delicate.render.gpu.PostProcessor
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents

object RenderHooks {

    /**
     * Pipelines are created up front rather than during the first frame that needs them.
     */
    fun init() {
        // warm up the delicate pipelines
        EspPipelines.initAll()

        // warm up the over-shaders sky pipeline
        SkyOverShaders.initPipeline()

        // collect delicate's world geometry through Fabric's submit event
        LevelRenderEvents.COLLECT_SUBMITS.register(LevelRenderEvents.CollectSubmits(::onCollectSubmits))

        // compile the registered pipelines once the client has started and its renderer is up
        ClientLifecycleEvents.CLIENT_STARTED.register(ClientLifecycleEvents.ClientStarted { PostProcessor.enableAndCompileAll() })
    }

    /**
     * Posts the world render events for each frame's submit collection,
     * with the context wrapped for drawing over a shader pack.
     */
    private fun onCollectSubmits(context: LevelRenderContext) {
        // Reset at the start of each frame's collection, before any event handler can draw.
        ShapeBatch.reset()

        // Both phases share one wrapped context, so both go to the same collector.
        val wrappedContext = SkyOverShaders.wrapContext(context)
        // AFTER_ENTITIES is always posted before END_MAIN.
        EventBus.post(WorldRenderEvent(wrappedContext, RenderPhase.AFTER_ENTITIES))
        EventBus.post(WorldRenderEvent(wrappedContext, RenderPhase.END_MAIN))
    }
}
