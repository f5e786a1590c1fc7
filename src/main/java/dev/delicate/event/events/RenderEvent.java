package dev.delicate.event.events;

public final class RenderEvent {

    public RenderEvent() {
    }
}
