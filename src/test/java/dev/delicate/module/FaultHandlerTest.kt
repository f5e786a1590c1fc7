package dev.delicate.module

import dev.delicate.event.EventBus
import dev.delicate.module.LogThrottle.LogLevel
import net.minecraft.client.main.Main
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FaultHandlerTest {
    private val mc = Main.startForTests()

    @Test
    fun `a listener that keeps throwing is contained, and its module is switched off on the fifth fault`() {
        val probe = ProbeModule("ProbeFaulty").apply { failOnPing = true }
        probe.enable()
        repeat(4) { EventBus.post(Ping()) }
        assertTrue(probe.isEnabled)
        EventBus.post(Ping())
        assertFalse(probe.isEnabled)
        assertTrue(mc.gui.hud.chat.shownLines.first().contains("ProbeFaulty kept failing and was switched off (IllegalStateException: ping failed)"))
    }

    @Test
    fun `the throttle logs a trace once, then counts quietly and sums up after the quiet time`() {
        val throttle = LogThrottle()
        val levels = (0L..4L).map { throttle.check("key", "trace", it) }
        assertEquals(listOf(LogLevel.TRACE, LogLevel.QUIET, LogLevel.QUIET, LogLevel.QUIET, LogLevel.QUIET), levels.map { it.level })
        assertEquals(listOf(false, false, false, false, true), levels.map { it.limitReached })
        // After the quiet time a repeat is summed up with the count it kept quiet; the window
        // has restarted, so no limit.
        val summary = throttle.check("key", "trace", 10_000)
        assertEquals(LogLevel.SUMMARY, summary.level)
        assertEquals(4, summary.suppressedCount)
        assertFalse(summary.limitReached)
        assertEquals(LogLevel.TRACE, throttle.check("key", "new trace", 10_001).level)
        assertEquals(LogLevel.TRACE, throttle.check("other key", "trace", 16_001).level)
    }
}
