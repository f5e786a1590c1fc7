package dev.delicate.event.events;

public final class InputEvent {

    public InputEvent() {
    }
}
