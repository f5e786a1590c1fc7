// Stand-in for Minecraft's BooleanProperty: a block-state property that is true or false (false until set).
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    @Override
    public Boolean defaultValue() {
        return false;
    }
}
