package dev.delicate.event.events;

public final class PlayerEvent {

    public PlayerEvent() {
    }
}
