// Stand-in for Minecraft's MobEffect (a status effect kind): its name and its colour.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final String name;
    private final int color;

    public MobEffect(String name, int color) {
        this.name = name;
        this.color = color;
    }

    public Component getDisplayName() { return Component.literal(name); }

    public int getColor() { return color; }
}
