package dev.delicate.module.modules.misc

import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.ModuleCategory as Category
import dev.delicate.module.Module

/**
 * Lowers the frame rate while the Minecraft window is not in front, by editing the vanilla frame
 * rate limit, then puts the limit back when the window has focus again.
 */
class UnfocusedFPS : Module(
    name = "UnfocusedFPS",
    description = "Lowers the frame rate while Minecraft is in the background, to save power and heat",
    category = Category.MISC
) {
    private val fps = intSetting("FPS", "Frame rate cap while the window does not have focus", 15, 1, 60)

    /** The limit we found before touching it, so we put back exactly what was there. */
    private var saved: Int? = null

    override fun onEnable() {
        onEvent<MinecraftTickEvent> { event ->
            when {
                // Runs every tick. Restore does nothing unless a cap was applied.
                event.client.isWindowActive -> restore()
                else -> cap()
            }
        }
    }

    override fun onDisable() = restore()

    private fun cap() {
        // Already capped: saving again would store our own cap as the original.
        if (saved != null) return

        val option = mc.options.framerateLimit()
        // Only ever lower it, if it is already at or below our cap leave it alone
        if (option.get() <= fps.value) return

        // With a limit of 120 and a cap of 15, 120 is saved and 15 set. When focus returns, 120 is
        // put back.
        saved = option.get()
        option.set(fps.value)
    }

    private fun restore() {
        saved?.let {
            saved = null
            mc.options.framerateLimit().set(it)
        }
    }
}
