package dev.delicate.util

import dev.delicate.event.GameEventType
import dev.delicate.module.ProbeModule
import net.minecraft.client.main.Main
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Actions modules defer to a later tick, as ClientEvents runs them in its start tick. */
class ActionSchedulerTest {
    private val mc = Main.startForTests()

    @AfterEach
    fun reset() = ActionScheduler.onEvent(GameEventType.DISCONNECT)

    @Test
    fun `queued actions run in order on the next tick and a module's are dropped when it turns off`() {
        val ran = mutableListOf<String>()
        val kept = ProbeModule("ProbeKept").apply { enable() }
        val dropped = ProbeModule("ProbeDropped").apply { enable() }
        ActionScheduler.schedule(kept) { ran += "a" }
        ActionScheduler.schedule(dropped) { ran += "x" }
        ActionScheduler.schedule(kept) {
            ran += "b"
            ActionScheduler.schedule(kept) { ran += "c" }
        }
        dropped.disable()
        assertFalse(ActionScheduler.isScheduled(dropped))
        ActionScheduler.tick()
        assertEquals(listOf("a", "b"), ran)
        // Queued while the batch ran, so it waits for the following tick.
        assertTrue(ActionScheduler.isScheduled(kept))
        ActionScheduler.tick()
        assertEquals(listOf("a", "b", "c"), ran)
        kept.disable()
    }

    @Test
    fun `an action that leaves the server ends its batch, and the rest is dropped`() {
        val ran = mutableListOf<String>()
        ActionScheduler.schedule(this) { ran += "a"; ActionScheduler.onEvent(GameEventType.DISCONNECT) }
        ActionScheduler.schedule(this) { ran += "b" }
        ActionScheduler.tick()
        assertEquals(listOf("a"), ran)
        assertFalse(ActionScheduler.isScheduled(this))
    }

    @Test
    fun `a failing action is logged and the rest of its batch still runs`() {
        val ran = mutableListOf<String>()
        ActionScheduler.schedule(this) { error("broken") }
        ActionScheduler.schedule(this) { ran += "after" }
        ActionScheduler.tick()
        assertEquals(listOf("after"), ran)
    }

    @Test
    fun `a condition is polled each tick until it holds, and given up after forty polls`() {
        var polls = 0
        val ready = Any()
        ActionScheduler.scheduleWhen(ready) { ++polls == 3 }
        repeat(3) { ActionScheduler.tick() }
        assertEquals(3, polls)
        assertFalse(ActionScheduler.isScheduled(ready))

        val never = Any()
        ActionScheduler.scheduleWhen(never) { false }
        repeat(39) { ActionScheduler.tick() }
        assertTrue(ActionScheduler.isScheduled(never))
        ActionScheduler.tick()
        assertFalse(ActionScheduler.isScheduled(never))
    }
}
