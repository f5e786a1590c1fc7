// Stand-in for Minecraft's Attributes (the entity stats the project reads).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> ATTACK_SPEED = Holder.direct(new Attribute("attack_speed", 4.0));
    public static final Holder<Attribute> FRICTION_MODIFIER = Holder.direct(new Attribute("friction_modifier", 1.0));
    public static final Holder<Attribute> JUMP_STRENGTH = Holder.direct(new Attribute("jump_strength", 0.42));
    public static final Holder<Attribute> STEP_HEIGHT = Holder.direct(new Attribute("step_height", 0.6));
    /**
     * The default is 0.1 here, the player's base; Minecraft's attribute default is 0.7.
     */
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("movement_speed", 0.1));
    public static final Holder<Attribute> ARMOR = Holder.direct(new Attribute("armor", 0.0));
    public static final Holder<Attribute> MAX_ABSORPTION = Holder.direct(new Attribute("max_absorption", 0.0));
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = Holder.direct(new Attribute("block_interaction_range", 4.5));
    public static final Holder<Attribute> ARMOR_TOUGHNESS = Holder.direct(new Attribute("armor_toughness", 0.0));
    /**
     * The default is 1.0 here, the player's base; Minecraft's default is 2.0.
     */
    public static final Holder<Attribute> ATTACK_DAMAGE = Holder.direct(new Attribute("attack_damage", 1.0));
    public static final Holder<Attribute> MINING_EFFICIENCY = Holder.direct(new Attribute("mining_efficiency", 0.0));
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = Holder.direct(new Attribute("block_break_speed", 1.0));
    public static final Holder<Attribute> SUBMERGED_MINING_SPEED = Holder.direct(new Attribute("submerged_mining_speed", 0.2));
}
