// Stand-in for Minecraft's MobEffect (a status effect kind): its name and its colour.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String name;
    private final int color;

    private final MobEffectCategory category;

    public MobEffect(String name, int color) {
        this(name, color, MobEffectCategory.NEUTRAL);
    }

    public MobEffect(String name, int color, MobEffectCategory category) {
        this.name = name;
        this.color = color;
        this.category = category;
    }

    /** Whether the effect helps or harms whoever has it. */
    public MobEffectCategory getCategory() { return category; }

    /**
     * This gives the bare name as literal text, unlike Minecraft, which returns text translated
     * from the description id.
     */
    public Component getDisplayName() { return Component.literal(name); }

    public int getColor() { return color; }

    /** The translation key: "effect.minecraft." and the name in lower case with underscores. */
    public String getDescriptionId() { return "effect.minecraft." + name.toLowerCase(java.util.Locale.ROOT).replace(' ', '_'); }
}
