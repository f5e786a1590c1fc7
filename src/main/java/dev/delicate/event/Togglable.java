package dev.delicate.event;

public interface Togglable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
