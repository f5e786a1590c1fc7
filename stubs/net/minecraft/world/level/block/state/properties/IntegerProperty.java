// Stand-in for Minecraft's IntegerProperty (a block-state number within a range).
package net.minecraft.world.level.block.state.properties;

public final class IntegerProperty extends Property<Integer> {
    private final int min;
    private final int max;

    private IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        this.min = min;
        this.max = max;
    }

    /**
     * Takes any range, unlike Minecraft, which throws when min is below 0 or max is not above min.
     */
    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    public int getMin() { return min; }

    public int getMax() { return max; }

    @Override
    public Integer defaultValue() { return min; }
}
