package dev.delicate.event;

import org.jetbrains.annotations.NotNull;

public interface EventListener {
    void onEvent(@NotNull GameEventType event);
}
