/*
 * Connects Fabric client callbacks for the HUD, chunks, connections, client shutdown and ticks to
 * the mod's EventBus and helper singletons. registerHooks attaches every handler, and each handler
 * then posts an event, forwards to LifecycleTracker, or both. The start of each tick runs the
 * per-tick player and combat helpers, then the ActionScheduler and a MinecraftUpdateEvent. That
 * update step may run with the player's yaw and pitch temporarily replaced by RotationManager's
 * aim values. The end of each tick reports level or player changes, posts the tick events, then
 * updates modules and autosaves the config.
 */
package dev.delicate.event

import dev.delicate.config.ConfigManager
import dev.delicate.event.events.ChunkLoadEvent
import dev.delicate.event.events.ChunkUnloadEvent
import dev.delicate.event.events.HudRenderEvent
import dev.delicate.event.events.InputEvent
import dev.delicate.event.events.MinecraftStopEvent
import dev.delicate.event.events.MinecraftTickEvent
import dev.delicate.event.events.MinecraftUpdateEvent
import dev.delicate.event.events.PlayerEvent
import dev.delicate.event.events.RenderEvent
import dev.delicate.event.events.TickEvent
import dev.delicate.module.ModuleRegistry
import dev.delicate.render.RenderColors
import dev.delicate.util.ActionScheduler
import dev.delicate.util.BaritoneBridge
import dev.delicate.util.combat.CombatLatencyTracker
import dev.delicate.util.combat.ExplosionCalculator
import dev.delicate.util.combat.LastAttacker
import dev.delicate.util.combat.crystal.CrystalTracker2
import dev.delicate.util.entity.MotionPredictor
import dev.delicate.util.player.HotbarSwitcher
import dev.delicate.util.player.InventoryGuard
import dev.delicate.util.player.OffhandTotemSwapper
import dev.delicate.util.rotation.RotationManager

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.minecraft.client.DeltaTracker
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphicsExtractor
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.client.multiplayer.ClientPacketListener
import net.minecraft.resources.Identifier
import net.minecraft.world.level.chunk.LevelChunk

object ClientEvents {
    /**
     * Fabric events add a new callback on every register, so calling this twice would deliver
     * every event twice.
     */
    fun registerHooks() {
        val hudId = Identifier.fromNamespaceAndPath("delicate", "hud")
        // The HUD layer is registered under the id delicate:hud and placed after the HUD elements
        // already in the registry.
        HudElementRegistry.addLast(hudId, ::onHudRender)

        ClientChunkEvents.CHUNK_LOAD.register(ClientChunkEvents.Load(::onChunkLoad))
        ClientChunkEvents.CHUNK_UNLOAD.register(ClientChunkEvents.Unload(::onChunkUnload))

        ClientPlayConnectionEvents.JOIN.register(ClientPlayConnectionEvents.Join(::onJoin))
        ClientPlayConnectionEvents.DISCONNECT.register(ClientPlayConnectionEvents.Disconnect(::onDisconnect))
        ClientLifecycleEvents.CLIENT_STOPPING.register(ClientLifecycleEvents.ClientStopping(::onClientStopping))

        ClientTickEvents.START_CLIENT_TICK.register(ClientTickEvents.StartTick(::onStartTick))
        ClientTickEvents.END_CLIENT_TICK.register(ClientTickEvents.EndTick(::onEndTick))
    }

    private fun onHudRender(extractor: GuiGraphicsExtractor, tracker: DeltaTracker) {
        // The clock advances once per HUD frame, before any HudRenderEvent listener reads the
        // colors.
        RenderColors.tickClock()
        EventBus.post(HudRenderEvent(extractor, tracker))
    }

    private fun onChunkLoad(level: ClientLevel, chunk: LevelChunk) {
        EventBus.post(ChunkLoadEvent(chunk))
    }

    private fun onChunkUnload(level: ClientLevel, chunk: LevelChunk) {
        EventBus.post(ChunkUnloadEvent(chunk))
    }

    private fun onJoin(listener: ClientPacketListener, sender: PacketSender, minecraft: Minecraft) {
        // A disconnect still pending from the previous session fires here, so its DISCONNECT reset
        // happens before the new connection's event; with nothing pending this call does nothing.
        LifecycleTracker.fireDisconnect()

        EventBus.post(InputEvent())
    }

    private fun onDisconnect(listener: ClientPacketListener, minecraft: Minecraft) {
        // This callback may run off the client thread, so LifecycleTracker decides whether to fire
        // now or queue the work.
        LifecycleTracker.scheduleDisconnect(minecraft)
    }

    private fun onClientStopping(minecraft: Minecraft) {
        // The event is posted while config and Baritone are still running; the final DISCONNECT
        // from LifecycleTracker follows after config shutdown.
        EventBus.post(PlayerEvent())
        ConfigManager.shutdown()
        LifecycleTracker.onClientStopping(minecraft)
        BaritoneBridge.stopBaritoneThreads()
    }

    private fun onStartTick(minecraft: Minecraft) {
        val player = minecraft.player
        // Outside a world, no helper ticks, scheduler actions or MinecraftUpdateEvent run.
        if (player == null || minecraft.level == null) {
            return
        }

        HotbarSwitcher.tick()
        InventoryGuard.resyncCarried()
        OffhandTotemSwapper.tick()
        CombatLatencyTracker.recoverSpeed()
        CrystalTracker2.tick()
        LastAttacker.tick()
        ExplosionCalculator.tick()

        val mc = Minecraft.getInstance()
        val spoofPlayer = mc.player

        // hasSpoof stops a nested tick from stacking a second swap, and canSpoof lets
        // RotationManager veto the swap.
        if (spoofPlayer != null && !RotationManager.hasSpoof && RotationManager.canSpoof()) {
            val actualYaw = spoofPlayer.yRot
            val actualPitch = spoofPlayer.xRot

            // open frame
            RotationManager.setSpoofYaw(actualYaw)
            RotationManager.setSpoofPitch(actualPitch)

            RotationManager.hasSpoof = true

            // apply spoof rotation
            spoofPlayer.yRot = RotationManager.aimX
            spoofPlayer.xRot = RotationManager.aimY

            // The outer finally restores the real yaw and pitch and clears hasSpoof even if the
            // scheduler or a listener throws. The inner finally clears the running flag before
            // that happens.
            try {
                ActionScheduler.setRunning(true)
                try {
                    ActionScheduler.tick()
                    EventBus.post(MinecraftUpdateEvent(minecraft))
                } finally {
                    ActionScheduler.setRunning(false)
                }
            } finally {
                // restore the real rotation
                spoofPlayer.yRot = actualYaw
                spoofPlayer.xRot = actualPitch
                RotationManager.hasSpoof = false
            }
        } else {
            // no spoof: normal behavior
            ActionScheduler.setRunning(true)
            try {
                ActionScheduler.tick()
                EventBus.post(MinecraftUpdateEvent(minecraft))
            } finally {
                ActionScheduler.setRunning(false)
            }
        }
    }

    private fun onEndTick(minecraft: Minecraft) {
        // Runs first, so WORLD_CHANGE, RESPAWN or a pending DISCONNECT reach listeners before this
        // tick's events.
        LifecycleTracker.onLevelOrPlayerChange(minecraft)

        EventBus.post(MinecraftTickEvent(minecraft))
        val player = minecraft.player
        if (player != null) {
            if (minecraft.level != null) {
                MotionPredictor.sampleWorld()
                // updateSlot and RenderEvent run only while the player is riding something.
                if (player.isPassenger) {
                    HotbarSwitcher.updateSlot()
                    EventBus.post(RenderEvent())
                }
                EventBus.post(TickEvent())

                EventBus.post(MinecraftStopEvent(minecraft))
            }
        }

        // These run on every end tick, even with no player or level.
        ModuleRegistry.updateActive(minecraft)
        ConfigManager.autoSave()
    }
}
