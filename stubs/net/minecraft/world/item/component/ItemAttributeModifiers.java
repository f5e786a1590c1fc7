// Stand-in for Minecraft's ItemAttributeModifiers (the stat changes an item gives in the slot it's worn or held in).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlot slot) {}

    /** base changed by every modifier of attribute that applies in slot: additions first, then the base multiples, then the total multiples. */
    public double compute(Holder<Attribute> attribute, double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) {
            // Slots must match exactly here. Minecraft's entries hold slot groups, such as any
            // hand, that cover several slots.
            if (e.slot() != slot || !e.attribute().equals(attribute)) continue;
            switch (e.modifier().operation()) {
                case ADD_VALUE -> value += e.modifier().amount();
                case ADD_MULTIPLIED_BASE -> value += e.modifier().amount() * base;
                case ADD_MULTIPLIED_TOTAL -> value *= 1.0 + e.modifier().amount();
            }
        }
        return value;
    }
}
