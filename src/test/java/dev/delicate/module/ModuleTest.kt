package dev.delicate.module

import dev.delicate.event.EventBus
import dev.delicate.event.events.ModuleToggleEvent
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ModuleTest {
    private val mc = Main.startForTests()

    private fun <R> recordingToggles(block: (MutableList<String>) -> R): R {
        val seen = mutableListOf<String>()
        val owner = Any()
        EventBus.register<ModuleToggleEvent>(owner) { seen += "${it.module.name} ${it.enabled}" }
        try {
            return block(seen)
        } finally {
            EventBus.unregister(owner)
        }
    }

    @Test
    fun `enable and disable post the toggle event and disable drops the module's listeners`() = recordingToggles { seen ->
        val probe = ProbeModule("ProbeToggleEvent")
        probe.enable()
        EventBus.post(Ping())
        probe.disable()
        EventBus.post(Ping())
        assertEquals(1, probe.pings)
        assertEquals(listOf("ProbeToggleEvent true", "ProbeToggleEvent false"), seen)
    }

    @Test
    fun `a module whose onEnable throws stays off, keeps no listener and says so`() = recordingToggles { seen ->
        val probe = ProbeModule("ProbeBroken").apply { failOnEnable = true }
        probe.enable()
        EventBus.post(Ping())
        assertFalse(probe.isEnabled)
        assertEquals(0, probe.pings)
        assertTrue(seen.isEmpty())
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("ProbeBroken could not be switched on (IllegalStateException: enable failed)"))
    }
}
