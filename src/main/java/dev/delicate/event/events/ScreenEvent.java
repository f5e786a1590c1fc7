package dev.delicate.event.events;

public final class ScreenEvent {

    public ScreenEvent() {
    }
}
