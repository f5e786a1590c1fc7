package dev.delicate.module.modules.misc

import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.module.ModuleCategory as Category
import dev.delicate.module.Module
import kotlin.random.Random
import net.minecraft.world.entity.player.PlayerModelPart

/**
 * Flickers the visibility of player model layers (jacket, sleeves, cape...) so a player's skin
 * seems to blink.
 *
 * It writes the vanilla options in memory and then broadcasts them, so every change is sent to the
 * server. The cape is left alone unless asked otherwise.
 */
class SkinBlink : Module(
    name = "SkinBlink",
    description = "Flickers your skin layers on and off",
    category = Category.MISC
) {
    /**
     * Mode values are used as indices: 0 is All, 1 is Random, anything else is Wave.
     */
    private val mode = enumSetting("Mode", listOf("All", "Random", "Wave"), 0,
        "All blinks every layer together; Random picks layers at random; Wave runs through them in turn")
    private val delay = intSetting("Delay",
        "Ticks between changes. The server sees every change, so keep it above a few", 10, 2, 40)
    private val cape = boolSetting("Cape", "Include the cape", false)

    private var saved: Set<PlayerModelPart>? = null
    private var ticks = 0
    private var step = 0

    override fun onEnable() {
        // Clear the snapshot so it is taken fresh on the first tick with a player after each
        // enable.
        saved = null
        ticks = 0
        step = 0

        onEvent<MinecraftTickEvent> { event ->
            if (event.mc.player == null) return@onEvent
            // Remember the layers as they were, so they can be put back on disable
            if (saved == null) {
                saved = PlayerModelPart.entries
                    .filter { event.mc.options.isModelPartEnabled(it) }
                    .toSet()
            }

            ticks++
            if (ticks < delay.value) return@onEvent
            ticks = 0
            // Step rises before it is used, so All mode first turns every layer off, then back on.
            step++

            val parts = PlayerModelPart.entries.filter { cape.value || it != PlayerModelPart.CAPE }
            // In Wave mode exactly one layer is on per change, moving one index on each time and
            // wrapping at parts.size.
            parts.forEachIndexed { i, part ->
                val on = when (mode.value) {
                    0 -> step % 2 == 0
                    1 -> Random.nextBoolean()
                    else -> i == step % parts.size
                }
                event.mc.options.setModelPart(part, on)
            }
            event.mc.options.broadcastOptions()
        }
    }

    override fun onDisable() {
        // Nothing was saved if no tick ran with a player, so there is nothing to restore.
        val previous = saved ?: return
        saved = null

        val options = mc.options
        for (part in PlayerModelPart.entries) {
            options.setModelPart(part, previous.contains(part))
        }
        // The options are written either way, but only sent while a player exists.
        if (mc.player != null) options.broadcastOptions()
    }
}

/** The client the tick belongs to. */
private val MinecraftTickEvent.mc get() = client
