package dev.delicate.event.events;

public final class TickEvent {

    public TickEvent() {
    }
}
