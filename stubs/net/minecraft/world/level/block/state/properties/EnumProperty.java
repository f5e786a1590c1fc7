// Stand-in for Minecraft's EnumProperty: a block-state property holding an enum value.
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final T defaultValue;

    public EnumProperty(String name, Class<T> valueClass, T defaultValue) {
        super(name, valueClass);
        this.defaultValue = defaultValue;
    }

    @Override
    public T defaultValue() {
        return defaultValue;
    }
}
