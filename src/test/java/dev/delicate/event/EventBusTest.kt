/*
 * Checks the event bus's dispatch order and its stop rules, using small event types declared in
 * the test class. Every listener is registered under one owner object and removed together after
 * each test, so no registration leaks into the next test. A posted event reaches listeners for its
 * own class, its superclasses and its interfaces, merged into a single run ordered by priority.
 */
package dev.delicate.event

import net.minecraft.client.main.Main
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class EventBusTest {
    private val mc = Main.startForTests()
    private val owner = Any()
    private val seen = mutableListOf<String>()

    interface Marker
    open class BaseEvent
    class ChildEvent : BaseEvent(), Marker
    /**
     * StopEvent is cancelled through Togglable's getter and setter pair, while DropEvent is
     * cancelled through Cancellable's property. Both forms are expected to stop later listeners.
     */
    class StopEvent : Togglable {
        private var cancelled = false
        override fun isCancelled() = cancelled
        override fun setCancelled(value: Boolean) { cancelled = value }
    }
    class DropEvent(override var cancelled: Boolean = false) : Cancellable

    @AfterEach
    fun cleanUp() = EventBus.unregister(owner)

    @Test
    fun `listeners run highest priority first, and supertype and interface listeners get the event`() {
        EventBus.register<ChildEvent>(owner) { seen += "normal" }
        EventBus.register<ChildEvent>(owner, EventBus.Priority.LOW) { seen += "low" }
        EventBus.register<ChildEvent>(owner, EventBus.Priority.HIGH) { seen += "high" }
        EventBus.register<BaseEvent>(owner, EventBus.Priority.LOWEST) { seen += "base" }
        EventBus.register<Marker>(owner, EventBus.Priority.HIGHEST) { seen += "marker" }
        EventBus.post(ChildEvent())
        // Priority orders the run across types: the Marker listener at HIGHEST comes before
        // ChildEvent's own, and the BaseEvent listener at LOWEST comes last.
        assertEquals(listOf("marker", "high", "normal", "low", "base"), seen)
        seen.clear()
        EventBus.post(BaseEvent())
        // A plain BaseEvent reaches only BaseEvent listeners, not those registered for its
        // subtypes.
        assertEquals(listOf("base"), seen)
    }

    @Test
    fun `a cancelled event stops, and a throwing listener is contained so the rest still run`() {
        EventBus.register<StopEvent>(owner, EventBus.Priority.HIGH) { seen += "first"; it.isCancelled = true }
        EventBus.register<StopEvent>(owner) { seen += "second" }
        EventBus.register<DropEvent>(owner, EventBus.Priority.HIGH) { seen += "drop"; it.cancelled = true }
        EventBus.register<DropEvent>(owner) { seen += "after drop" }
        EventBus.register<ChildEvent>(owner, EventBus.Priority.HIGH) { error("listener failed") }
        EventBus.register<ChildEvent>(owner) { seen += "after failure" }
        EventBus.post(StopEvent())
        EventBus.post(DropEvent())
        EventBus.post(ChildEvent())
        // second and after drop are absent because a higher-priority listener cancelled the event.
        // after failure is present because the exception thrown by the HIGH listener does not end
        // the post.
        assertEquals(listOf("first", "drop", "after failure"), seen)
    }
}
