// Stand-in for Minecraft's EnvironmentAttributeSystem (a level's environment attribute values; the same at every position here).
package net.minecraft.world.attribute;

public final class EnvironmentAttributeSystem {
    private final java.util.Map<EnvironmentAttribute<?>, Object> values = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getValue(EnvironmentAttribute<T> attribute, net.minecraft.core.BlockPos pos) {
        return values.containsKey(attribute) ? (T) values.get(attribute) : attribute.defaultValue();
    }

    /** The dimension-wide value of [attribute]. */
    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) { return getValue(attribute, null); }

    /** Sets [attribute] for the whole level (a test or host sets the dimension's rules). */
    public <T> void set(EnvironmentAttribute<T> attribute, T value) { values.put(attribute, value); }
}
