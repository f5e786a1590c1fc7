package dev.delicate.module.modules.client

import dev.delicate.event.EventBus
import dev.delicate.event.events.PacketReceiveEvent
import dev.delicate.event.events.PacketReplaceEvent
import dev.delicate.event.events.StashFoundEvent
import dev.delicate.module.ModuleRegistry
import dev.delicate.util.webhook.WebhookDispatcher
import net.minecraft.client.main.Main
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket
import net.minecraft.world.entity.PositionMoveRotation
import net.minecraft.world.phys.Vec3
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The client modules, switched on in the stand-in client. */
class ClientModulesTest {
    private val mc = Main.startForTests()

    private fun tick() = mc.tick()

    @Test
    fun `NetStats warns of a position correction from the server`() {
        val stats = ModuleRegistry.findModuleByClass(NetStats::class.java)!!
        stats.warnChat.value = true
        stats.ignoreJoin.value = 0
        val out = ByteArrayOutputStream()
        val previous = System.out
        try {
            stats.enable()
            System.setOut(PrintStream(out, true))
            EventBus.post(PacketReceiveEvent(ClientboundPlayerPositionPacket(1, PositionMoveRotation(Vec3(0.5, 64.0, 0.5), Vec3.ZERO, 0f, 0f), emptySet())))
            tick()
        } finally {
            System.setOut(previous)
            stats.disable()
            stats.resetSettings()
        }
        assertTrue(out.toString().contains("NetStats: correction #1"))
    }

    @Test
    fun `PacketLogger writes each movement packet sent to its log file`() {
        val logger = ModuleRegistry.findModuleByClass(PacketLogger::class.java)!!
        val before = mc.gameDirectory.listFiles().orEmpty().toSet()
        logger.enable()
        EventBus.post(PacketReplaceEvent(ServerboundMovePlayerPacket.Pos(1.0, 64.0, 2.0, true, false)))
        tick()
        logger.disable()
        val log = mc.gameDirectory.listFiles().orEmpty().single { it !in before && it.name.startsWith("delicate-packets-") }
        assertTrue(log.readText().contains("C2S Pos x=1.000 y=64.000 z=2.000 ground=true"), log.readText())
        log.delete()
    }

    @Test
    fun `WebhookAlerts sends a found stash to the Discord webhook`() {
        val bodies = LinkedBlockingQueue<String>()
        val previous = WebhookDispatcher.transport
        WebhookDispatcher.transport = object : WebhookDispatcher.Transport {
            override fun post(endpoint: String, body: String) = WebhookDispatcher.SendResult(204).also { bodies += "$endpoint $body" }
        }
        WebhookDispatcher.delayMs = 0
        val alerts = ModuleRegistry.findModuleByClass(WebhookAlerts::class.java)!!
        val url = "https://discord.com/api/webhooks/123456/abcdefghijklmnopqrstuvwxyz"
        alerts.settings.first { it.name == "Discord URL" }.applyText(url)
        try {
            alerts.enable()
            EventBus.post(StashFoundEvent(100, 64, -200, "minecraft:overworld", 12, "12 chests"))
            val sent = bodies.poll(5, TimeUnit.SECONDS)!!
            assertTrue(sent.startsWith(url) && sent.contains("Stash found") && sent.contains("Score 12: 12 chests"), sent)
        } finally {
            alerts.disable()
            alerts.resetSettings()
            WebhookDispatcher.transport = previous
        }
    }
}
