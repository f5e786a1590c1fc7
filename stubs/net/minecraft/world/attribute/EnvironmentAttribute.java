// Stand-in for Minecraft's EnvironmentAttribute (a per-dimension setting with a default value).
package net.minecraft.world.attribute;

public final class EnvironmentAttribute<T> {
    private final T defaultValue;

    public EnvironmentAttribute(T defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T defaultValue() { return defaultValue; }
}
