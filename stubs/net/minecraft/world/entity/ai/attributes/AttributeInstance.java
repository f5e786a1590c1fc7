// Stand-in for Minecraft's AttributeInstance (one entity's stat: its base value and the modifiers on it).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

public class AttributeInstance {
    private final DoubleSupplier base;
    private final DoubleConsumer setBase;
    private final Map<Identifier, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(DoubleSupplier base, DoubleConsumer setBase) {
        this.base = base;
        this.setBase = setBase;
    }

    public double getBaseValue() { return base.getAsDouble(); }

    public void setBaseValue(double value) { setBase.accept(value); }

    /**
     * A modifier with an id already present replaces the old one here; Minecraft throws instead.
     */
    public void addTransientModifier(AttributeModifier modifier) { modifiers.put(modifier.id(), modifier); }

    public boolean removeModifier(Identifier id) { return modifiers.remove(id) != null; }

    public boolean hasModifier(Identifier id) { return modifiers.containsKey(id); }

    public Collection<AttributeModifier> getModifiers() { return modifiers.values(); }

    /** The base with this instance's modifiers: added values, then base multipliers, then total multipliers. */
    public double getValue() {
        double value = getBaseValue(), multipliedBase = 0.0, multipliedTotal = 1.0;
        for (AttributeModifier m : modifiers.values()) {
            switch (m.operation()) {
                case ADD_VALUE -> value += m.amount();
                case ADD_MULTIPLIED_BASE -> multipliedBase += m.amount();
                case ADD_MULTIPLIED_TOTAL -> multipliedTotal *= 1.0 + m.amount();
            }
        }
        // The result is not clamped here; Minecraft clamps it to the attribute's range.
        return (value + value * multipliedBase) * multipliedTotal;
    }
}
